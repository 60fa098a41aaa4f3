/*
 * Deletes links from a list of assets in the way chosen by the mode inside a DeleteLinks request.
 * A mode that lists link ids is passed to RemoveLinkAssignmentsTask, and a mode that lists link
 * type ids is passed to RemoveLinksByLinkTypeTask. The mode and the asset list are taken at
 * construction and checked for null before execution.
 */
package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.links.DeleteByLinkIds;
import com.eldanex.asset.links.DeleteByLinkTypes;
import com.eldanex.asset.links.DeleteLinks;
import com.eldanex.asset.links.DeleteLinksMode;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteLinksTask extends TeamsTask{

	private static final Log log = LogFactory.getLog(DeleteLinksTask.class);
	/**
	 * Its runtime type picks the delegate task in executeTask.
	 */
	private DeleteLinksMode deleteLinksMode = null;
	List<AssetIdentifier> assetIdsList = null;
	
	public DeleteLinksTask(DeleteLinks deleteLinks){
		this.assetIdsList = deleteLinks.getAssetIdList();
		this.deleteLinksMode = deleteLinks.getDeleteLinksMode();
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only null is rejected here; an empty asset list still reaches the delegate as an empty
		// array.
		assertParameterNotNull("Delete link mode", this.deleteLinksMode);
		assertParameterNotNull("assetIds", this.assetIdsList);
		
	}

	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		TaskResult result = null;
		
		// Dispatch uses the mode's runtime type; for a mode of any other type no task runs and
		// null is returned.
		if (deleteLinksMode instanceof DeleteByLinkIds){
			List<LinkIdentifier> linkIds = (((DeleteByLinkIds)deleteLinksMode).getLinkIds());
			// The lists become arrays so that the delegate's array constructor can take them.
			RemoveLinkAssignmentsTask removeLinkAssignmentsTask = new RemoveLinkAssignmentsTask(assetIdsList.toArray(new AssetIdentifier[0]), linkIds.toArray(new LinkIdentifier[0]));
			result = removeLinkAssignmentsTask.execute(request, session);
		}else if (deleteLinksMode instanceof DeleteByLinkTypes){
			List<TeamsIdentifier> linkTypeIds = ((DeleteByLinkTypes)deleteLinksMode).getLinkTypeIdsList();
			RemoveLinksByLinkTypeTask removeLinksByLinkTypeTask = new RemoveLinksByLinkTypeTask(assetIdsList.toArray(new AssetIdentifier[0]), linkTypeIds.toArray(new TeamsIdentifier[0]));
			result = removeLinksByLinkTypeTask.execute(request, session);
		}
		
		log.trace("<<executeTask()");
		// The delegate's result is returned unchanged, so its success or failure reaches the
		// caller as is.
		return result;
	}

}
