package com.eldanex.server.security.entity;

import java.sql.SQLException;

import org.hibernate.HibernateException;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * Base of the security storage managers: turns Hibernate and JDBC failures and broken
 * states or parameters into the {@link BaseTeamsException}s that the security beans report.
 */
public abstract class BaseSecurityStorageManager
{
	/**
	 * Throws a Hibernate failure as a BaseTeamsException.
	 */
	protected void throwHibernateException(HibernateException e)
		throws BaseTeamsException
	{
		throwHibernateException(e, "Hibernate Exception.");
	}

	/**
	 * Throws a Hibernate failure as a BaseTeamsException with the given debug message.
	 */
	protected void throwHibernateException(HibernateException e, String debugMsg)
		throws BaseTeamsException
	{
		final BaseTeamsException bte = new BaseTeamsException("message.error.security.hibernate.exception", debugMsg);
		bte.initCause(e);
		throw bte;
	}

	/**
	 * Throws a JDBC failure as a BaseTeamsException.
	 */
	protected void throwSQLException(SQLException e)
		throws BaseTeamsException
	{
		throwSQLException(e, "SQLException");
	}

	/**
	 * Throws a JDBC failure as a BaseTeamsException with the given debug message.
	 */
	protected void throwSQLException(SQLException e, String debugMsg)
		throws BaseTeamsException
	{
		final BaseTeamsException bte = new BaseTeamsException("message.error.security.sql.exception", debugMsg);
		bte.initCause(e);
		throw bte;
	}

	/**
	 * Throws a BaseTeamsException for data found in a state that it should not be in.
	 */
	protected void throwInvalidStateException(String debugMsg)
		throws BaseTeamsException
	{
		throw new BaseTeamsException("message.error.security.invalid.state", debugMsg);
	}

	/**
	 * Throws a BaseTeamsException for a parameter that is missing or wrong.
	 */
	protected void throwInvalidParameterException(String debugMsg)
		throws BaseTeamsException
	{
		throw new BaseTeamsException("message.error.security.invalid.parameter", debugMsg);
	}
}
