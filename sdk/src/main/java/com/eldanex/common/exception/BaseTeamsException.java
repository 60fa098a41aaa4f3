package com.eldanex.common.exception;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The checked exception that every server call and SDK facade throws: a message id (a key of the
 * localized message catalogue, or an {@link ErrorCode}), a debug message for the log, and
 * optionally the ids of the units that failed and a map of data describing the failure.
 */
public class BaseTeamsException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String messageId;
	private String debugMessage;
	private ErrorCode errorCode;
	private TeamsIdentifier[] idsOfFailedUnits;
	private Collection<? extends TeamsIdentifier> failedUnitIdCol;
	private Map data;
	private String stackTraceString;

	public BaseTeamsException(String messageId, String debugMessage)
	{
		super(debugMessage);
		this.messageId = messageId;
		this.debugMessage = debugMessage;
	}

	public BaseTeamsException(String messageId, String debugMessage, Throwable cause)
	{
		super(debugMessage, cause);
		this.messageId = messageId;
		this.debugMessage = debugMessage;
	}

	/**
	 * An exception about one failed unit, whose id is kept as the ids of failed units.
	 */
	public BaseTeamsException(String messageId, String debugMessage, TeamsIdentifier failedUnitId)
	{
		this(messageId, debugMessage);
		if (failedUnitId != null)
		{
			this.idsOfFailedUnits = new TeamsIdentifier[] { failedUnitId };
		}
	}

	public BaseTeamsException(String messageId, String debugMessage, Throwable cause, TeamsIdentifier failedUnitId)
	{
		this(messageId, debugMessage, cause);
		if (failedUnitId != null)
		{
			this.idsOfFailedUnits = new TeamsIdentifier[] { failedUnitId };
		}
	}

	/**
	 * An exception carrying a map of data (names and values) that describes the failure.
	 */
	public BaseTeamsException(String messageId, String debugMessage, Map data)
	{
		this(messageId, debugMessage);
		this.data = data;
	}

	public BaseTeamsException(String messageId, String debugMessage, Map data, Throwable cause)
	{
		this(messageId, debugMessage, cause);
		this.data = data;
	}

	/**
	 * An exception identified by an error code; the code's name is its message id.
	 */
	public BaseTeamsException(ErrorCode errorCode, String debugMessage)
	{
		this(errorCode == null ? null : errorCode.getCode(), debugMessage);
		this.errorCode = errorCode;
	}

	/**
	 * An exception identified by an error code alone; the code also serves as its debug message.
	 */
	public BaseTeamsException(ErrorCode errorCode)
	{
		this(errorCode, errorCode == null ? null : errorCode.getCode());
	}

	public BaseTeamsException(ErrorCode errorCode, String debugMessage, Throwable cause)
	{
		this(errorCode == null ? null : errorCode.getCode(), debugMessage, cause);
		this.errorCode = errorCode;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	public String getDebugMessage()
	{
		return debugMessage;
	}

	public void setDebugMessage(String debugMessage)
	{
		this.debugMessage = debugMessage;
	}

	/**
	 * The debug message, or the message id when there is none.
	 */
	@Override
	public String getMessage()
	{
		return debugMessage != null ? debugMessage : messageId;
	}

	public ErrorCode getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode)
	{
		this.errorCode = errorCode;
	}

	public TeamsIdentifier[] getIdsOfFailedUnits()
	{
		return idsOfFailedUnits;
	}

	public void setIdsOfFailedUnits(TeamsIdentifier[] idsOfFailedUnits)
	{
		this.idsOfFailedUnits = idsOfFailedUnits;
	}

	/**
	 * The ids of the failed units as a collection; built from the array of failed ids when none was set.
	 */
	public Collection<? extends TeamsIdentifier> getFailedUnitIdCol()
	{
		if (failedUnitIdCol == null && idsOfFailedUnits != null)
		{
			Collection<TeamsIdentifier> col = new ArrayList<TeamsIdentifier>();
			for (TeamsIdentifier id : idsOfFailedUnits)
			{
				col.add(id);
			}
			return col;
		}
		return failedUnitIdCol;
	}

	public void setFailedUnitIdCol(Collection<? extends TeamsIdentifier> failedUnitIdCol)
	{
		this.failedUnitIdCol = failedUnitIdCol;
	}

	public Map getData()
	{
		return data;
	}

	public void setData(Map data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		return getClass().getName() + ": [" + messageId + "] " + debugMessage;
	}

	/**
	 * @return the server-side stack trace in text form, carried to the client with the exception (null once cleared)
	 */
	public String getStackTraceString()
	{
		return stackTraceString;
	}

	public void setStackTraceString(String stackTraceString)
	{
		this.stackTraceString = stackTraceString;
	}
}
