package com.eldanex.test;

import com.eldanex.security.SecuritySession;

/**
 * Remote face of {@link TaskCallerBean}: the tests' way to run, inside the server, a task that a handler runs after its
 * own login (which the licence check refuses), with the internal session instead.
 */
public interface TaskCaller
{
	/** Runs the task (class name, constructor arguments) with the session in a task request of its own; gives its result object. */
	Object execute(String taskClass, Object[] args, SecuritySession session) throws Exception;
}
