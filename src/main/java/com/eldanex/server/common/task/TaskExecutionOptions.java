package com.eldanex.server.common.task;

import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.util.CommonToStringStyle;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Holds one layer of per-request execution settings; TaskRequest keeps these in a stack and reads
 * or writes only the top one, so every field here has a default that applies until changed.
 */
public class TaskExecutionOptions 
{
	//==========================================================================
	//                                MEMBERS
	//==========================================================================

	/**
	 * <p>Determines how bulk service methods handle errors when they occur.</p>
	 *
	 */
	private BulkProcessingConstants.ErrorHandlingActions _bulkErrorHandlingAction = BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING;
	
	
	/**
	 * <p>Determines whether permissions checks will be performed.
	 * Default is <code>false</code> (permissions will be checked).</p>
	 */
	private boolean _permissionsCheckingSuppressed = false;
	
	
	/**
	 * <p>Determines whether event sending should be disabled.
	 * Default is <code>false</code> (events will be sent).</p>
	 */
	private boolean _eventSendingSuppressed = false;


	//==========================================================================
	//                           PUBLIC METHODS
	//==========================================================================
	

	//======================== CONSTRUCTORS ====================================
	/**
	 * <p>Creates a TaskExecutionOptions with default settings.</p>
	 */
	public TaskExecutionOptions() {}

	
	/**
	 * <p>Creates a TaskExecutionOptions with specific settings.</p>
	 */
	public TaskExecutionOptions(BulkProcessingConstants.ErrorHandlingActions bulkErrorAction, 
			boolean permissionsCheckingSuppressed, boolean eventSendingSuppressed) 
	{
		// Goes through the setters rather than the fields, so a subclass that overrides them also
		// sees constructor values.
		setBulkErrorHandlingAction(bulkErrorAction);
		setPermissionsCheckingSuppressed(permissionsCheckingSuppressed);
		setEventSendingSuppressed(eventSendingSuppressed);
	}

	
	//======================== ACCESSORS =======================================
	/**
	 * <p>Determines how bulk processing tasks will handle errors.</p> 
	 */
	protected BulkProcessingConstants.ErrorHandlingActions getBulkErrorHandlingAction() {
		// Never null unless a caller passes null; the field starts at DEFAULT_HANDLING.
		return _bulkErrorHandlingAction;
	}
	/**
	 * <p>Determines how bulk processing tasks will handle errors.</p> 
	 */
	protected void setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions bulkErrorHandlingAction) {
		this._bulkErrorHandlingAction = bulkErrorHandlingAction;
	}

	/** 
	 * <p>Determines whether event sending is disabled.</p>
	 */
	protected boolean isEventSendingSuppressed() {
		return _eventSendingSuppressed;
	}
	/** 
	 * <p>Determines whether event sending is disabled.</p>
	 */
	protected void setEventSendingSuppressed(boolean eventSendingSuppressed) {
		this._eventSendingSuppressed = eventSendingSuppressed;
	}

	/** 
	 * <p>Determines whether permissions checks will be performed.</p>
	 */
	protected boolean isPermissionsCheckingSuppressed() {
		return _permissionsCheckingSuppressed;
	}
	/** 
	 * <p>Determines whether permissions checks will be performed.</p>
	 */
	protected void setPermissionsCheckingSuppressed(
			boolean permissionsCheckingSuppressed) 
	{
		this._permissionsCheckingSuppressed = permissionsCheckingSuppressed;
	}


	//======================== UTILITY METHODS =================================
	/**
	 * String representation of this class.
	 * 
	 * @return	<code>String</code> containing the 
	 * 			fully-qualified-class-name followed by each member variable 
	 *          and its contents.  
	 */
	@Override
	public String toString ()
	{
		// Reflection-based, so every field, including any added later, appears in the output
		// without editing this method.
		return ToStringBuilder.reflectionToString(this,
				CommonToStringStyle.getStyle());
	}


}
