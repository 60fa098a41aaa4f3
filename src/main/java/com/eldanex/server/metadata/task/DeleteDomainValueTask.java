package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.DomainValueStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Delete Domain Value from the metadata field domain.
 */

public class DeleteDomainValueTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(DeleteDomainValueTask.class);

	/**
	 * The domain value which is going to be deleted.
	 */
	private DomainValue[] _domainValue;

	/**
	 * The concerned metadata field domain id from which the domain value
	 * should be deleted.
	 */
	private TeamsIdentifier _domainId;

	/**
	 * Constructor.
	 * 
	 * @param domainValue domain value objects.
	 * @param domainId concerned metadata field domain id.
	 */
	public DeleteDomainValueTask(DomainValue[] domainValue, TeamsIdentifier domainId)
	{
		_domainValue = domainValue;
		_domainId = domainId;
	}

	/**
	 * The implementation of task.
	 * This will delete the domain value from the concerned metadata field domain.
	 * 
	 * @param request the task request
	 * @param session the security session
	 * @return TaskResult the task result
	 * @throws BaseTeamsException if any unexpected occurs while deleting the domain value.
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
							throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		TaskResult result = new TaskResult();
		StorageContext storageContext = request.getStorageContext();
		//Call the storage manager for deleting the domain value.
		//And Also clear the metadata cache based on to be updated domain is cachable or not.
		for(int i =0; i< _domainValue.length; i++) {
			DomainValueStorageManager.getInstance().deleteDomainValue(_domainValue[i],
					_domainId,
					storageContext, 
					session);
		}
		
		// Runs once after all deletions, and only when every deletion succeeded.
		DomainValueTaskHelper.clearCache(_domainId,storageContext,session);
		log.trace("<<executeTask()");
		return result;		
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
						  	throws BaseTeamsException
	{
		// Only a null array is rejected; an empty array passes, deletes nothing and still clears
		// the cache.
		super.assertParameterNotNull("Domain Value", _domainValue);
		super.assertParameterNotNull("DomainId", _domainId);
		
	}
}
