package com.eldanex.server.common.task;

import com.eldanex.common.bulk.BulkProcessingResult;

/**
 * Wraps a BulkProcessingResult that holds the result object and result code.
 */
public final class TaskResult<ResultType> 
{
	//==========================================================================
	//                                MEMBERS
	//==========================================================================

	/**
	 * The object which contains any information about results.
	 */
	private BulkProcessingResult<ResultType> _resultDetails;
	

	//==========================================================================
	//                           PUBLIC METHODS
	//==========================================================================


	//======================== CONSTRUCTORS ====================================
	/**
	 *  Creates a new, blank <code>TaskResult</code> object.
	 */
	public TaskResult()
	{
		super();
		// Gives a blank result non-null details so setResultObject and isResultSuccessful do not
		// hit a null reference.
		setResultDetails(new BulkProcessingResult<ResultType>());
	}

	
	/**
	 *  Creates a new TaskResult object attached to the specified <code>BulkProcessingResult</code>.
	 */
	public TaskResult(BulkProcessingResult result)
	{
		super();
		// Raw parameter type; a null argument leaves the details null, and then the delegating
		// methods below throw NullPointerException.
		setResultDetails(result);
	}

	
	//======================== ACCESSORS =======================================
	/**
	 * <p>Returns the details of the results from the task.</p>
	 * 
	 */
	public BulkProcessingResult<ResultType> getResultDetails() 
	{
		return _resultDetails;
	}
	public void setResultDetails(BulkProcessingResult<ResultType> result) 
	{
		this._resultDetails = result;
	}
	
	public void setResultObject(ResultType o) { 
	     _resultDetails.setResultObject(o); 
	}

	// a result code of 0 means success
	public boolean isResultSuccessful()
	{
		// Only code 0 counts as success; any other value, negative included, is failure.
		return _resultDetails.getResultCode() == 0;
	}
	
	public ResultType getResultObject() {
	     // Unchecked cast; a stored object of the wrong type fails later, where the caller uses
	     // it.
	     return (ResultType) _resultDetails.getResultObject(); 
	}

	
}
