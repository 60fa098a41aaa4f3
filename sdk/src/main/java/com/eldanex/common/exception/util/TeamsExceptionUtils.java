package com.eldanex.common.exception.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;

/**
 * Builds exceptions from the outcome of bulk operations.
 */
public final class TeamsExceptionUtils
{
	private TeamsExceptionUtils()
	{
	}

	/**
	 * An exception for a failed bulk operation: its message id and debug message as given, the debug
	 * message followed by the failures' messages, the ids of the failed objects (those that are
	 * identifiers), and as cause the operation's aggregate exception, else its first object failure.
	 */
	public static BaseTeamsException buildExceptionFromBulkResult(String messageId, String debugMessage, BulkProcessingResult<?> result)
	{
		StringBuilder debug = new StringBuilder(debugMessage == null ? "" : debugMessage);
		Throwable cause = null;
		List<TeamsIdentifier> failedIds = new ArrayList<TeamsIdentifier>();
		if (result != null)
		{
			cause = result.getAggregateException();
			if (cause != null)
			{
				debug.append(": ").append(cause.getMessage());
			}
			Map<?, Exception> failures = result.getFailedObjectToExceptionMap();
			if (failures != null)
			{
				for (Map.Entry<?, Exception> failure : failures.entrySet())
				{
					Exception e = failure.getValue();
					debug.append("; ").append(failure.getKey()).append(": ").append(e == null ? null : e.getMessage());
					if (cause == null)
					{
						cause = e;
					}
				}
			}
			if (result.getFailedObjects() != null)
			{
				for (Object failed : result.getFailedObjects())
				{
					if (failed instanceof TeamsIdentifier)
					{
						failedIds.add((TeamsIdentifier) failed);
					}
				}
			}
		}
		BaseTeamsException exception = new BaseTeamsException(messageId, debug.toString(), cause);
		if (!failedIds.isEmpty())
		{
			exception.setIdsOfFailedUnits(failedIds.toArray(new TeamsIdentifier[failedIds.size()]));
		}
		return exception;
	}
}
