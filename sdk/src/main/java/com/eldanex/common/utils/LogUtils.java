package com.eldanex.common.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;

/**
 * Logging helpers: logs exceptions once with their message id, and keeps the caller's session
 * (session id, login name, client type) in the log4j mapped diagnostic context of the thread so
 * that every line logged for a request can carry it (%X{sessionId} %X{loginName} %X{clientType}).
 */
public class LogUtils
{
	private static final Log log = LogFactory.getLog(LogUtils.class);

	/** MDC key of the session id. */
	public static final String MDC_SESSION_ID = "sessionId";
	/** MDC key of the login name. */
	public static final String MDC_LOGIN_NAME = "loginName";
	/** MDC key of the client type (SERVER, ASYNC-SERVER, ...). */
	public static final String MDC_CLIENT_TYPE = "clientType";

	/**
	 * Whether session data is put in the logging context; on unless the system property
	 * teams.session.logging is "false".
	 */
	public static final boolean IS_SESSION_LOGGING_ENABLED =
		!"false".equalsIgnoreCase(System.getProperty("teams.session.logging", "true"));

	/** Thread-name suffix separator used by {@link #renameThread(String, Thread)}. */
	private static final String THREAD_NAME_SEPARATOR = " :: ";

	private LogUtils()
	{
	}

	/**
	 * Logs the exception with its stack trace at error level and returns it, so that callers can
	 * write {@code throw LogUtils.logException(new BaseTeamsException(...))}.
	 */
	public static <T extends Throwable> T logException(T e)
	{
		return logException(e, null, true);
	}

	/**
	 * Logs the exception at error level, after the given message when there is one; the stack
	 * trace is logged only when asked for.
	 * @return the exception given
	 */
	public static <T extends Throwable> T logException(T e, String message, boolean logStackTrace)
	{
		if (e == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (message != null)
		{
			sb.append(message).append(": ");
		}
		if (e instanceof BaseTeamsException)
		{
			BaseTeamsException bte = (BaseTeamsException) e;
			sb.append('[').append(bte.getMessageId()).append("] ").append(bte.getDebugMessage());
		}
		else
		{
			sb.append(e.toString());
		}
		if (logStackTrace)
		{
			log.error(sb.toString(), e);
		}
		else
		{
			log.error(sb.toString());
		}
		return e;
	}

	/**
	 * Puts the session's id and login name, and the client type, in the logging context of this thread.
	 */
	public static void setSessionLogData(SecuritySession session, String clientType)
	{
		if (session == null)
		{
			setSessionLogData(0, null, clientType);
		}
		else
		{
			setSessionLogData(session.getId(), session.getLoginName(), clientType);
		}
	}

	/**
	 * Puts the session's id and login name in the logging context of this thread, with no client type.
	 */
	public static void setSessionLogData(SecuritySession session)
	{
		setSessionLogData(session, null);
	}

	public static void setSessionLogData(int sessionId, String loginName, String clientType)
	{
		MDC.put(MDC_SESSION_ID, String.valueOf(sessionId));
		putOrRemove(MDC_LOGIN_NAME, loginName);
		putOrRemove(MDC_CLIENT_TYPE, clientType);
	}

	/**
	 * Removes the session data from the logging context of this thread.
	 */
	public static void clearSessionLogData(String clientType)
	{
		clearSessionLogData();
	}

	public static void clearSessionLogData()
	{
		MDC.remove(MDC_SESSION_ID);
		MDC.remove(MDC_LOGIN_NAME);
		MDC.remove(MDC_CLIENT_TYPE);
	}

	/**
	 * Appends the given name to the thread's name (so log lines show the job being run); undone by
	 * {@link #revertTheadName(Thread)}.
	 */
	public static void renameThread(String name, Thread thread)
	{
		String current = thread.getName();
		int i = current.indexOf(THREAD_NAME_SEPARATOR);
		String base = i < 0 ? current : current.substring(0, i);
		thread.setName(base + THREAD_NAME_SEPARATOR + name);
	}

	/**
	 * Gives the thread back the name it had before {@link #renameThread(String, Thread)}.
	 */
	public static void revertTheadName(Thread thread)
	{
		String current = thread.getName();
		int i = current.indexOf(THREAD_NAME_SEPARATOR);
		if (i >= 0)
		{
			thread.setName(current.substring(0, i));
		}
	}

	private static void putOrRemove(String key, String value)
	{
		if (value == null)
		{
			MDC.remove(key);
		}
		else
		{
			MDC.put(key, value);
		}
	}
}
