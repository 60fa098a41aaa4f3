/*
 * Stores the supporting content of each asset and links it to that asset. For each asset given to
 * the UpdateAssetsTask constructor, processAsset gathers the supporting ContentInfo entries whose
 * data source is not NO_CONTENT. It hands them, with the asset's content data request, to a
 * StoreNewContentTask. It then passes the returned ContentInfoEntity list to assignContent, which
 * runs an AssignContentTask with the ids of the entries whose kind is not MASTER. Both subtasks
 * live in fields and are set up again before each run, so one instance reuses them across assets.
 * A failed step throws BaseTeamsException; otherwise the asset reports success.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetResult;
import com.eldanex.server.asset.task.UpdateAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.AssignContentTask;
import com.eldanex.server.content.task.StoreNewContentTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for updating an asset content information (only supporting content
 * is saved at this time).
 */
public class SaveSupportingContentInfoTask extends UpdateAssetsTask
{
	private static final Log	log	= LogFactory.getLog( SaveAssetContentInfoTask.class );
	
	/**
	 * Created once per instance; assignContent calls setAssignmentInfo on it before each execute.
	 */
	private AssignContentTask	assignTask	= new AssignContentTask();
    private StoreNewContentTask storeTask = new StoreNewContentTask();


	/**
	 * Passes the assets straight to the UpdateAssetsTask constructor; nothing else is set up here.
	 */
	public SaveSupportingContentInfoTask(List<AssetEntity> assets)
	{
        super(assets);
	}

	/**
	 * (see super's description)
	 *
	 * If there was content to be saved (if the supporting content has data) then
	 * StoreNewContentTask is invoked to save the content.
	 */
	@Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace( ">>processAsset()" );
		
		// Collect info for supporting content
		ArrayList<ContentInfo> infoList = new ArrayList<ContentInfo>();
		// An asset with no content info, or with no supporting list, leaves infoList empty and
		// ends in the no-content branch below, which still returns success.
		AssetContentInfo contentInfo = asset.getAsset().getAssetContentInfo();
		if ( contentInfo != null ) {
			List<ContentInfo> supportingContentList = contentInfo.getSupportingContentList();
			if ( supportingContentList != null ) {
				// Cannot save supporting content without master content info
				if ( contentInfo.getMasterContent() == null ) {
					// Checked whenever a supporting list exists, even an empty one, so an empty
					// list without master content still fails here.
					throw new BaseTeamsException( "message.error.common.request-parameter-not-valid",
						"Cannot save supporting asset content without master asset content",
						asset.getAsset().getAssetId() );
				}
				
				// Collect the content that actually carries data
				for ( ContentInfo info : supportingContentList ) {
					// Each entry and its ContentData are dereferenced without a null check.
					// Entries whose source is NO_CONTENT are skipped, so three entries with one
					// NO_CONTENT give two to store.
					ContentData.ContentDataSource src = info.getContentData().getDataSource();
					if ( src != ContentData.ContentDataSource.NO_CONTENT ) {
						infoList.add( info );
					}
				}
			}
		}
		
		
		// Store the content, and assign it to the asset
		if ( !infoList.isEmpty() ) {
            // Both setters run for every asset because the same store task instance is shared
            // across assets.
            storeTask.setContentDataRequest(asset.getContentDataRequest());
            storeTask.setContentInfo(infoList);
			
			// Store content
			TaskResult storeResult = storeTask.execute( request, session );
			if ( !storeResult.isResultSuccessful() ) {
				throw new BaseTeamsException( "message.error.content.store-content-failed",
					"Unable to save content for asset " + asset.getAsset().getAssetId(),
					asset.getAsset().getAssetId() );
			}
			else {
				log.debug( "Content saved" );
				// Unchecked cast: the store task's result object is taken to be the list of
				// entities it created.
				List<ContentInfoEntity> contentList = (List<ContentInfoEntity>) storeResult.getResultObject();
				if ( contentList == null ) {
					throw new BaseTeamsException( "message.error.common.internal-processing-error",
						"No content returned from StoreNewContentTask" );
				}
				
				// Assign content
				try {
					assignContent( asset, request, session, contentList );
				}
				catch ( Throwable t ) {
					// A BaseTeamsException is rethrown as is, keeping its own message key.
					// Anything else, including runtime errors, is wrapped under the
					// store-content-failed key with the cause attached.
					if ( t instanceof BaseTeamsException ) throw (BaseTeamsException)t;
					throw new BaseTeamsException( "message.error.content.store-content-failed",
						"Unable to assign content: " + t,
						t );
				}
			}
		}
		else {
			if ( log.isDebugEnabled() ) {
				log.debug( "Asset " + asset.getAsset().getAssetId() + " has no content to save" );
			}
		}
		
		log.trace( "<<processAsset()" );
		return AssetResult.SUCCESSFUL_RESULT;
	}
	
	/**
	 * Assign the given list of new content to the asset.
	 */
	private void assignContent(AssetEntity asset, TaskRequest request, SecuritySession session, List<ContentInfoEntity> contentList)
			throws BaseTeamsException
	{
		ArrayList<TeamsIdentifier> supportingContentIdList = new ArrayList<TeamsIdentifier>( contentList.size() );
		TeamsIdentifier masterContentId = null;
		
		Iterator<ContentInfoEntity> contentEntities = contentList.iterator();
        while ( contentEntities.hasNext()) {
        	ContentInfoEntity entity = contentEntities.next();
        	// Entries whose content kind is exactly MASTER are left out. All others become
        	// supporting ids, kept in the store task's return order. A null content kind would
        	// make equals throw.
        	if ( !entity.getContentInfo().getContentKind().equals( "MASTER" ) ) {
        		supportingContentIdList.add( entity.getContentInfo().getId() );
        	}
        }
		
		log.debug( "Saving content assignments..." );
		// A failed assignment result becomes a BaseTeamsException that carries the asset id.
		assignTask.setAssignmentInfo( asset.getAsset().getAssetId(), masterContentId, supportingContentIdList );
		TaskResult assignResult = assignTask.execute( request, session );
		if ( !assignResult.isResultSuccessful() ) {
			throw new BaseTeamsException( "message.error.content.store-content-failed",
				"Unable to assign content to asset " + asset.getAsset().getAssetId(),
				asset.getAsset().getAssetId() );
		}
		
		log.debug( "Assignment successful" );
		log.debug( "Asset updated" );
	}

}
