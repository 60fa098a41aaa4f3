package com.eldanex.common.bulk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of an operation on many objects: a result code (0 success, 1 partial success,
 * 2 failure), a result object, the objects that succeeded, failed or were ignored, the exception
 * of each failed object, and an exception for the operation as a whole.
 */
public class BulkProcessingResult<ResultType> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Result code: every object processed. */
	public static final int SUCCESS = 0;
	/** Result code: some objects failed. */
	public static final int PARTIAL_SUCCESS = 1;
	/** Result code: the operation failed. */
	public static final int FAILURE = 2;

	private int resultCode = SUCCESS;
	private Object resultObject;
	private List<ResultType> successfulObjects = new ArrayList<ResultType>();
	private List<ResultType> failedObjects = new ArrayList<ResultType>();
	private List<ResultType> ignoredObjects = new ArrayList<ResultType>();
	private HashMap<ResultType, Exception> failedObjectToExceptionMap = new HashMap<ResultType, Exception>();
	private Exception aggregateException;

	public BulkProcessingResult()
	{
	}

	/**
	 * @param resultCode initial result code: {@link #SUCCESS}, {@link #PARTIAL_SUCCESS} or {@link #FAILURE}
	 */
	public BulkProcessingResult(int resultCode)
	{
		setResultCode(resultCode);
	}

	public int getResultCode()
	{
		return resultCode;
	}

	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}

	/**
	 * @return true when the result code is success
	 */
	public boolean isSuccessful()
	{
		return resultCode == SUCCESS;
	}

	public Object getResultObject()
	{
		return resultObject;
	}

	public void setResultObject(Object resultObject)
	{
		this.resultObject = resultObject;
	}

	public List<ResultType> getSuccessfulObjects()
	{
		return successfulObjects;
	}

	@SuppressWarnings("unchecked")
	public void setSuccessfulObjects(List<? extends ResultType> successfulObjects)
	{
		this.successfulObjects = (List<ResultType>) successfulObjects;
	}

	public List<ResultType> getFailedObjects()
	{
		return failedObjects;
	}

	@SuppressWarnings("unchecked")
	public void setFailedObjects(List<? extends ResultType> failedObjects)
	{
		this.failedObjects = (List<ResultType>) failedObjects;
	}

	public List<ResultType> getIgnoredObjects()
	{
		return ignoredObjects;
	}

	@SuppressWarnings("unchecked")
	public void setIgnoredObjects(List<? extends ResultType> ignoredObjects)
	{
		this.ignoredObjects = (List<ResultType>) ignoredObjects;
	}

	public HashMap<ResultType, Exception> getFailedObjectToExceptionMap()
	{
		return failedObjectToExceptionMap;
	}

	@SuppressWarnings("unchecked")
	public void setFailedObjectToExceptionMap(Map<? extends ResultType, ? extends Exception> map)
	{
		if (map == null || map instanceof HashMap)
		{
			this.failedObjectToExceptionMap = (HashMap<ResultType, Exception>) map;
		}
		else
		{
			this.failedObjectToExceptionMap = new HashMap<ResultType, Exception>(map);
		}
	}

	public Exception getAggregateException()
	{
		return aggregateException;
	}

	public void setAggregateException(Exception aggregateException)
	{
		this.aggregateException = aggregateException;
	}

	/**
	 * Records one ignored object.
	 */
	public void setIgnoredObject(ResultType ignoredObject)
	{
		if (ignoredObjects == null)
		{
			ignoredObjects = new ArrayList<ResultType>();
		}
		ignoredObjects.add(ignoredObject);
	}

	/**
	 * Records one failed object (without an exception).
	 */
	public void setFailedObject(ResultType failedObject)
	{
		if (failedObjects == null)
		{
			failedObjects = new ArrayList<ResultType>();
		}
		if (!failedObjects.contains(failedObject))
		{
			failedObjects.add(failedObject);
		}
	}

	/**
	 * Records one failed object with its exception (once, if it was recorded before).
	 */
	public void setFailedObjectAndException(ResultType failedObject, Exception e)
	{
		setFailedObject(failedObject);
		if (failedObjectToExceptionMap == null)
		{
			failedObjectToExceptionMap = new HashMap<ResultType, Exception>();
		}
		failedObjectToExceptionMap.put(failedObject, e);
	}
}
