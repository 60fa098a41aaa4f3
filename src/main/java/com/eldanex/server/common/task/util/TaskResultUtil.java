package com.eldanex.server.common.task.util;

import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.server.common.task.TaskResult;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers only.
 */
public final class TaskResultUtil 
{
	//==========================================================================
	//                            CONSTANTS
	//==========================================================================


	private static final Log log =
		LogFactory.getLog(TaskResultUtil.class);


	//==========================================================================
	//                           PUBLIC METHODS
	//==========================================================================


	//======================== UTILITY METHODS =================================
	/**
	 * <p>Attempts to extract all error messages from a TaskResult and
	 * return them as a new-line-delimited list in a String.</p>
	 */
	public static final String getExceptionMessageFromTaskResult(String messagePrefix, TaskResult result)
	{
		log.debug(">>getExceptionMessageFromTaskResult()");
		
		// A non-null prefix is written first, so the "unknown error" fallback appears only when
		// the prefix is null or empty and no error text was found.
		StringBuffer buf = new StringBuffer(255);
		
		if (messagePrefix != null)
		{
			buf.append(messagePrefix);
		}

		try
		{
			// A null result or null details raises NullPointerException here, which the catch
			// below logs; the text gathered so far is still returned.
			BulkProcessingResult bulkResult = result.getResultDetails();
			if (bulkResult.getAggregateException() != null)
			{
				buf.append(bulkResult.getAggregateException());
			}

			// append bulk detail messages if present
			Map exceptionMap = bulkResult.getFailedObjectToExceptionMap();
			if (exceptionMap != null && !exceptionMap.isEmpty())
			{
				Exception exception;
				for (Iterator exceptions = exceptionMap.values().iterator(); 
								exceptions.hasNext();)
				{
					exception = (Exception)exceptions.next();
					// Each failed object adds one line; the order follows the map's own iteration
					// order, and a null message prints as "null".
					buf.append("\n").append(exception.getMessage());
				}
			}
		}
		catch (Exception e)
		// no need for specific code blocks - just leave if there's a problem 
		{
			log.warn("An error occurred building the exception message: " + e, e);
		}

		// Returns a non-empty string in every case.
		if (buf.length() == 0)
		{
			buf.append("An unknown error occurred.");
		}

		
		log.debug("<<getExceptionMessageFromTaskResult()");

		return (buf.toString());
	}

	
}
