package com.eldanex.test;

/**
 * Remote face of {@link LocalCallerBean}: the tests' stand-in for a caller inside the server (a web layer in the
 * same server) of a bean that has only a local view.
 */
public interface LocalCaller
{
	/** Calls the method (by name and parameter type names) of the local view bound at jndiName with the arguments. */
	Object call(String jndiName, String method, String[] parameterTypes, Object[] args) throws Exception;
}
