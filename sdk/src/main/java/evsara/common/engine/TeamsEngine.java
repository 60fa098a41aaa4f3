package evsara.common.engine;

import java.io.Serializable;

/**
 * Base of the persistent classes that wrap one value object of the engine (e.g. a security
 * policy's asset assignment, a user group's import template or branding); Hibernate keeps the
 * subclasses, which are serializable so that they can serve as their own composite keys.
 */
public abstract class TeamsEngine implements Serializable
{
	private static final long serialVersionUID = 1L;
}
