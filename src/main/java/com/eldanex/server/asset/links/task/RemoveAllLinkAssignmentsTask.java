package com.eldanex.server.asset.links.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.links.entity.LinkEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes all link assignments for a set of assets. If no link types
 * are specified in the constructor, then links for all existing link
 * types will be removed, otherwise only links of the specifed types will 
 * be removed.
 *
 */
public class RemoveAllLinkAssignmentsTask extends AssetTask { 
	private final static Log log = 
			LogFactory.getLog(RemoveAllLinkAssignmentsTask.class);
	
	private TeamsIdentifier [] _linkTypeIds;
	
	public RemoveAllLinkAssignmentsTask(AssetIdentifier[] ids, 
			TeamsIdentifier [] linkTypeIds) {
		super(ids);
		setLinkTypeIds(linkTypeIds);
	}
	public RemoveAllLinkAssignmentsTask(AssetEntity[] assets,
			TeamsIdentifier [] linkTypeIds) {
		super(assets);
		setLinkTypeIds(linkTypeIds);
	}
	
	@Override
	protected TaskResult executeTask(
			TaskRequest request, SecuritySession session)
				throws BaseTeamsException {
		log.debug(">>executeTask()");
		
		TaskResult result = new TaskResult();
		
		//Load the assets and get the asset ids.
		super.loadAssetsAndSetAssetIds(request, session);
		
		//Get a list of all the existing links for the assets.
		LinkEntity [] links;
		
		if (_linkTypeIds != null && _linkTypeIds.length != 0) {
			if (log.isDebugEnabled()) {
				log.debug("Removing links for specified link types:");
				for (int i = 0; i < _linkTypeIds.length; i++) {
					log.debug("Link type " + i + '=' + _linkTypeIds[i]);
				}
			}
			
			links = LinkEntityStorageManager.getInstance()
					.retrieveLinksFromSources(super.getAssetIds(), 
							_linkTypeIds, request.getStorageContext(), session);
		} else {
			log.debug("Removing links for all link types");
			links = LinkEntityStorageManager.getInstance()
					.retrieveLinksFromSourcesForAllLinkTypes(
							super.getAssetIds(),  
							request.getStorageContext(), session);
		}
		
		if (links == null || links.length == 0) {
			log.debug("No existing links found - nothing to remove.");
		} else {
			//Now that we have a list of existing links, call the remove
			//link task.
			log.debug("Removing links...");
			LinkIdentifier [] linkIds = new LinkIdentifier[links.length];
			for (int i = 0; i < linkIds.length; i++) {
				linkIds[i] = links[i].getLink().getLinkId();
			}
			
			RemoveLinkAssignmentsTask linkTask = new RemoveLinkAssignmentsTask(
					super.getAssets(), linkIds);
			
			result = linkTask.execute(request, session);
		}
		
		log.debug("<<executeTask()");
		return result;
	}
	
	public void setLinkTypeIds(TeamsIdentifier [] linkTypeIds) {
		_linkTypeIds = linkTypeIds;
	}
}
