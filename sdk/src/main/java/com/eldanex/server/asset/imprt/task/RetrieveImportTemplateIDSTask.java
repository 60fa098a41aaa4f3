/*
 * Runs as a TeamsTask: executeTask asks AssetEntityStorageManager for the import templates the
 * session may see in the request's storage context, collects the asset id of each in the order
 * returned, and wraps the list in a TaskResult. Validation is empty, so the task reads only the
 * storage context from the request.
 */
package com.eldanex.server.asset.imprt.task;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

/**
 * Task that gives the ids of the import templates the user is permitted to see (an empty list when
 * there are none).
 */
public class RetrieveImportTemplateIDSTask extends TeamsTask<List<AssetIdentifier>>
{
	private static final Log log = LogFactory.getLog(RetrieveImportTemplateIDSTask.class);

	/**
	 * Left empty: executeTask uses no request parameter besides the storage context.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<List<AssetIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>RetrieveImportTemplateIDSTask");
		AssetEntity[] templates = AssetEntityStorageManager.getInstance().retrievePermissibleImportTemplates(request.getStorageContext(), session);
		List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
		// A null array from the storage manager gives the same empty list as an empty array.
		if (templates != null)
		{
			for (AssetEntity template : templates)
			{
				ids.add(template.getAsset().getAssetId());
			}
		}
		// The list is set on the result even when it is empty, so callers get an empty list and
		// not null.
		TaskResult<List<AssetIdentifier>> result = new TaskResult<List<AssetIdentifier>>();
		result.setResultObject(ids);
		log.trace("<<<RetrieveImportTemplateIDSTask");
		return result;
	}
}
