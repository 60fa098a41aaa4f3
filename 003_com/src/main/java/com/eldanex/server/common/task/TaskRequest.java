package com.eldanex.server.common.task;

import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Carries the storage context, free-form task attributes and a stack of execution options; the top
 * of the stack answers every option getter and setter.
 */
public final class TaskRequest implements Cloneable
{
	//==========================================================================
	//                                MEMBERS
	//==========================================================================

	/**
	 * The property bag coming in to the system from the task caller
	 */
	private StorageContext _storageContext;
	
	
	/**
	 * Additional parameters needed by the task.
	 */
	private Map<String,Object> _taskAttributeMap;
	

	/**
	 * Stack used to store and manage execution options which may be nested or 
	 * combinations of other execution options. The queue is a stack; 
	 * <code>addExecutionOptions()</code> pushes a new execution options object
	 * onto the top/front of the queue/stack, and <code>removeExecutionOptions()</code> 
	 * pops it off the top/front of the queue/stack. 
	 * <p>The top/front of the stack (<code>[0]</code>) is always the "current" execution options.</p>
	 * <p>The bottom of the stack (<code>[size-1]</code>) is an execution options
	 * object automatically created in the constructor. Only the range of <code>[0..size-2]</code>
	 * can be popped off the queue.</p>
	 */
	private LinkedList<TaskExecutionOptions> _executionOptionsQueue;



	//==========================================================================
	//                           PUBLIC METHODS
	//==========================================================================
	
	//======================== CONSTRUCTORS ====================================
	/**
	 *  Creates a TaskRequest.
	 */
	public TaskRequest()
	{
		// The stack is built after the context is set; both constructors must call initStack so
		// the stack is never empty and get(0) cannot fail.
		super();
		// create a storage context with default settings
		setStorageContext(new StorageContext());
		// initialize the execution options queue
		initStack();
	}

	/**
	 *  Creates a TaskRequest with the specified storage context.
	 */
	public TaskRequest(StorageContext context)
	{
		// The context is stored as given, including null; nothing here checks it.
		super();
		
		// set the storage context property
		setStorageContext(context);
		// initialize the execution options queue
		initStack();
	}
	
	
	/**
	 * The bottom entry created here is never removed, because removeExecutionOptions stops at size
	 * 1, so the option accessors always have an element at index 0.
	 */
	private void initStack()
	{
		// create the queue/stack
		_executionOptionsQueue = new LinkedList<TaskExecutionOptions>();

		// create the first (bottom) TaskExecutionOptions object
		_executionOptionsQueue.add(new TaskExecutionOptions());
	}

	
	//======================== ACCESSORS =======================================

	/**
	 * The property bag coming in to the system from the task caller
	 */
	public void setStorageContext(StorageContext context) {
		this._storageContext = context;
	}
	/**
	 * The property bag coming in to the system from the task caller
	 */
	public StorageContext getStorageContext() {
		return _storageContext;
	}


	/**
	 * <p>Determines how a bulk service method should handle any errors which are encountered.</p>
	 */
	 public BulkProcessingConstants.ErrorHandlingActions getBulkErrorHandlingAction() {
		// Reads the top of the stack only; lower layers are not consulted, so a newly pushed
		// options object does not inherit its parent's values.
		return _executionOptionsQueue.get(0).getBulkErrorHandlingAction();
	}
	/**
	 * <p>Determines how a bulk service method should handle any errors which are encountered.</p>
	 */
	public void setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions errorAction) {
		// Changes only the top layer; after removeExecutionOptions the previous value is back in
		// effect.
		_executionOptionsQueue.get(0).setBulkErrorHandlingAction(errorAction);
	}
	
	
	/**
	 * <p>Determines whether permissions checks will be performed.</p>
	 */
	public boolean isPermissionsCheckingSuppressed() {
		return _executionOptionsQueue.get(0).isPermissionsCheckingSuppressed();
	}
	/**
	 * <p>Determines whether permissions checks will be performed.</p>
	 */
	public void setPermissionsCheckingSuppressed(boolean suppressPermissionsChecks) {
		_executionOptionsQueue.get(0).setPermissionsCheckingSuppressed(suppressPermissionsChecks);
	}
	

	/**
	 * <p>Determines whether event generation should be disabled.</p>
	 */
	public boolean isEventSendingSuppressed() {
		return _executionOptionsQueue.get(0).isEventSendingSuppressed();
	}
	/**
	 * <p>Determines whether event generation should be disabled.</p>
	 */
	public void setEventSendingSuppressed(boolean eventSendingSuppressed) {
		_executionOptionsQueue.get(0).setEventSendingSuppressed(eventSendingSuppressed);
	}
	
	
	/**
	 * <p>Adds a TaskExecutionOptions object to the top of the stack,
	 * making a new/different set of options "current."</p>
	 * <p>Values of the newly created (or passed in) execution options can be 
	 * set (or changed) independent of the current execution options object.
	 * And when the execution options object is removed from the stack, 
	 * execution options returns to original/current settings.</p>
	 */
	public void addExecutionOptions(TaskExecutionOptions options)
	{
		// Pushes to the front so index 0 is always the current layer; the object is stored by
		// reference, so later changes made through the caller's own reference also take effect.
		_executionOptionsQueue.add(0, options);
	}
	
	
	/**
	 * <p>Removes the TaskExecutionOptions object currently at the top 
	 * of the stack, reverting to the original/previous settings.</p>
	 * <p>If the "bottom" (primary) execution options object is the only one 
	 * remaining on the stack, no removal occurs.</p>
	 */
	public void removeExecutionOptions()
	{
		// Keeps the bottom entry; on an unbalanced extra call this does nothing instead of
		// emptying the stack.
		if (_executionOptionsQueue.size()>1)
		{
			_executionOptionsQueue.remove(0);
		}
	}
	
	
	//======================== UTILITY METHODS =================================
	@Override
	public String toString ()
	{
		return ToStringBuilder.reflectionToString(this,
				CommonToStringStyle.getStyle());		
	}


	/** 
	 * <p>
	 * This should be called whenever the client requires custom parameters for 
	 * a given task.
	 * </p>
	 * 
	 * <p>
	 * This method takes a string representing the name of the custom parameter
	 * and returns an object representing the contents of the custom parameter.
	 * </p>
	 */
	public Object getTaskAttribute( String attributeName )
	{
		// The map is created lazily, so a request with no attributes returns null for every name.
		if ( _taskAttributeMap == null )
		{
			return null;
		}
		else
		{
			// A null result cannot tell a missing name from one stored with a null value.
			return _taskAttributeMap.get( attributeName );
		}
	}

	
	/** 
	 * <p>
	 * This should be called whenever the client requires custom parameters for 
	 * a given task.
	 * </p>
	 * 
	 * <p>
	 * This method takes two parameters, the 1st being a string representing 
	 * the name of the custom parameter and the 2nd being the custom parameter 
	 * itself. The custom parameter is then associated to the name used to map 
	 * it in a map.
	 * </p>
	 */
	public void setTaskAttribute( String attributeName, Object attribute )
	{
		// First write creates the map; a HashMap accepts a null name and null values, and a
		// repeated name replaces the earlier value.
		if ( _taskAttributeMap == null )
		{
			_taskAttributeMap = new HashMap<String,Object>();
		}
			
		_taskAttributeMap.put(attributeName, attribute);
	}


	/**
	 * <p>Creates a shallow copy of this request using <code>super.clone()</code>.
	 * The storage context, the task attribute map and the execution options
	 * stack are shared with the original request.</p>
	 */
	@Override
	public Object clone() 
	{
		try 
		{
			// Cannot fail because this class implements Cloneable; the wrapper only satisfies the
			// checked exception.
			return super.clone();
		}
		catch (CloneNotSupportedException e) 
		{
			throw new UnsupportedOperationException("Clone failed: " + e, e);
		}
	}

	
}
