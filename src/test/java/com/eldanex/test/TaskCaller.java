package com.eldanex.test;

import com.eldanex.security.SecuritySession;

import java.util.Map;

/**
 * Remote face of {@link TaskCallerBean}: the tests' way to run, inside the server, a task that a handler runs after its
 * own login (which the licence check refuses), with the internal session instead.
 */
public interface TaskCaller
{
	/** Runs the task (class name, constructor arguments, then its setters by property name) with the session in a task request of its own; gives its result object (null if it cannot travel). */
	Object execute(String taskClass, Object[] args, Map<String, ?> setters, SecuritySession session) throws Exception;

	/** Runs a handler's own method (class name, method name, its arguments but the task request, the session and an HTTP client) on a new handler with the session; gives its result. */
	Object handle(String handlerClass, String method, Object[] args, SecuritySession session) throws Exception;
}
