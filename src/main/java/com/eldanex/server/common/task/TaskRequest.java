package com.eldanex.server.common.task;

import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Wrapper for task request arguments. Allow different actions to
 * be performed by task.
 */
public final class TaskRequest implements Cloneable
{
	/**
	 * The storage context for this request.
	 */
	private StorageContext _storageContext;

	/**
	 * Used to store any task specific information.  This allows
	 * other systems to add information to a task in order to return
	 * task specific values or messages.
	 */
	private Map<String, Object> _taskAttributeMap;

	/**
	 * A queue of options.
	 */
	private LinkedList<TaskExecutionOptions> _executionOptionsQueue;
		
	/**
	 * Create a request using an internal storage context.
	 */
	public TaskRequest()
	{
		// The no-argument constructor uses the internal StorageContext implementation.
		this.setStorageContext(new com.eldanex.server.storage.internal.StorageContext());
		initStack();
	}

	/**
	 * Create a request using the given context.
	 * @param context The context to use.
	 */
	public TaskRequest(StorageContext context)
	{
		this.setStorageContext(context);
		initStack();
	}

	/**
	 * Initialize the options stack.
	 */
	private void initStack()
	{
		// The list always starts with one default entry, and removeExecutionOptions never drops
		// below one, so get(0) in the accessors always finds an entry.
		_executionOptionsQueue = new LinkedList<TaskExecutionOptions>();
		_executionOptionsQueue.add(new TaskExecutionOptions());
	}
	
	/**
	 * Set the storage context.
	 * @param context The storage context.
	 */
	public void setStorageContext(StorageContext context)
	{
		_storageContext = context;
	}

	/**
	 * Return the storage context in effect for this request.
	 * @return The storage context.
	 */
	public StorageContext getStorageContext()
	{
		return _storageContext;
	}

	/**
	 * Return the value that specifies how errors are handled during bulk processing.
	 * This value can be overridden by using setBulkErrorHandlingAction.
	 * @return The error handling action.
	 */
	public BulkProcessingConstants.ErrorHandlingActions getBulkErrorHandlingAction()
	{
		// Index 0 is the most recently added options, so every getter and setter acts on the top
		// of the stack.
		return _executionOptionsQueue.get(0).getBulkErrorHandlingAction();
	}

	/**
	 * Set value that specifies how errors are handled during bulk processing.
	 * 
	 * @param errorAction The error action to take during bulk processing.
	 */
	public void setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions errorAction)
	{
		// The setting applies only to the top options. It is lost when that entry is removed, and
		// the entry below it is left unchanged.
		_executionOptionsQueue.get(0).setBulkErrorHandlingAction(errorAction);
	}

	/**
	 * Return the value that specifies permissions checks are in effect or suppressed.
	 * @return The suppression value.
	 */
	public boolean isPermissionsCheckingSuppressed()
	{
		return _executionOptionsQueue.get(0).isPermissionsCheckingSuppressed();
	}

	/**
	 * Set value that specifies permission checks  to apply.
	 * @param suppressPermissionsChecks True to suppress permissions checks, otherwise false.
	 */
	public void setPermissionsCheckingSuppressed(boolean suppressPermissionsChecks)
	{
		_executionOptionsQueue.get(0).setPermissionsCheckingSuppressed(suppressPermissionsChecks);
	}

	/**
	 * Get if event sending is suppressed.
	 *
	 * @return Task suppression value.
	 */
	public boolean isEventSendingSuppressed()
	{
		return _executionOptionsQueue.get(0).isEventSendingSuppressed();
	}

	/**
	 * Set if events are sent.  Use this method to suppress sending events.
	 *
	 * @param eventSendingSuppressed True to suppress sending events, otherwise false.
	 */
	public void setEventSendingSuppressed(boolean eventSendingSuppressed)
	{
		_executionOptionsQueue.get(0).setEventSendingSuppressed(eventSendingSuppressed);
	}
	
	/**
	 * Add the given options to the stack.
	 * @param options The options to add.
	 */
	public void addExecutionOptions(TaskExecutionOptions options)
	{
		// Pushing at index 0 makes the new options the current ones until they are removed again.
		_executionOptionsQueue.add(0, options);
	}

	/**
	 * Remove the top set of execution options from the stack.
	 */
	public void removeExecutionOptions()
	{
		// The bottom default entry is never removed; calling this method with only that entry left
		// does nothing.
		if (_executionOptionsQueue.size() > 1)
		{
			//Remove the options, but only if there is more than 1.
			_executionOptionsQueue.remove(0);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Reflection also prints the storage context, the attribute map and the options list.
		return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
	}

	/**
	 * Used to retrieve any task specific information.  This allows
	 * other systems to get information to a task in order to handle task specific values.
	 * 
	 * @param attributeName The name of the task attribute to retrieve
	 * @return The value of the task attribute. This will return null if the attribute name does not exist.
	 */
	public Object getTaskAttribute(String attributeName)
	{
		// The map is created lazily, so an unset name and a request with no attributes both return
		// null.
		if (_taskAttributeMap == null)
		{
			return null;
		}
		else
		{
			return _taskAttributeMap.get(attributeName);
		}
	}
	
	/**
	 * Used to store any task specific information.  This allows
	 * other systems to add information to a task in order to handle task specific values.
	 * 
	 * @param attributeName The name of the task attribute to store
	 * @param attribute The attribute value to add.
	 */
	public void setTaskAttribute(String attributeName, Object attribute)
	{
		if (_taskAttributeMap == null)
		{
			_taskAttributeMap = new HashMap<String, Object>();
		}
		
		// Setting an existing name replaces its value. A null value is stored as given and reads
		// back the same as an absent name.
		_taskAttributeMap.put(attributeName, attribute);
	}

	/**
	 * The permissions a collection grants on the assets being read through it (kept as a task attribute).
	 */
	public AccessControlDescriptor getAugmentedAssetPermissions()
	{
		return (AccessControlDescriptor) getTaskAttribute("AUGMENTED_ASSET_PERMISSIONS");
	}

	public void setAugmentedAssetPermissions(AccessControlDescriptor augmentedAssetPermissions)
	{
		setTaskAttribute("AUGMENTED_ASSET_PERMISSIONS", augmentedAssetPermissions);
	}

	/**
	 * The collection permissions granted on each asset id when assets are read through several collections.
	 */
	public Map<String, ?> getAugmentedAssetPermissionMap()
	{
		return (Map<String, ?>) getTaskAttribute("AUGMENTED_ASSET_PERMISSION_MAP");
	}

	public void setAugmentedAssetPermissionMap(Map<String, ?> augmentedAssetPermissionMap)
	{
		setTaskAttribute("AUGMENTED_ASSET_PERMISSION_MAP", augmentedAssetPermissionMap);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object clone()
	{
		try
		{
			// Object.clone is shallow, so the clone shares the storage context, the attribute map
			// and the options list with the original. A push, pop or option change on one is
			// therefore seen by the other.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			//Should never get here...
			throw new UnsupportedOperationException("Clone failed: " + e, e);
		}
	}
}
