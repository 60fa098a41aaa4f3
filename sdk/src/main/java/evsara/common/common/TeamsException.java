package evsara.common.common;

import com.eldanex.common.exception.BaseTeamsException;

import java.sql.SQLException;

/**
 * The checked exception of the older (evsara) server code: a message, an optional debug message and cause.
 */
public class TeamsException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String debugMessage;

	private int errorCode;

	public TeamsException()
	{
		super();
	}

	public TeamsException(String message)
	{
		super(message);
	}

	public TeamsException(Throwable cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
		this.errorCode = errorCodeOf(cause);
	}

	public TeamsException(String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCodeOf(cause);
	}

	private static int errorCodeOf(Throwable cause)
	{
		return cause instanceof SQLException ? ((SQLException) cause).getErrorCode() : 0;
	}

	/**
	 * @return this exception as a BaseTeamsException: its cause when that is one, else a new one
	 *         carrying the debug message with this exception as cause
	 */
	public BaseTeamsException getBaseTeamsException()
	{
		if (getCause() instanceof BaseTeamsException)
		{
			return (BaseTeamsException) getCause();
		}
		return new BaseTeamsException("message.error.common.unexpected", getDebugMessage(), this);
	}

	/**
	 * @return the vendor error code of the database error that caused this exception, else 0
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * @return the debug message, else the message
	 */
	public String getDebugMessage()
	{
		return debugMessage != null ? debugMessage : getMessage();
	}
}
