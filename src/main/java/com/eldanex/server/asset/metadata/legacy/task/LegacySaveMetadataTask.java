package com.eldanex.server.asset.metadata.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.cache.CacheConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.legacy.util.LegacyAssetUtil;
import com.eldanex.server.asset.security.task.AssignSecurityPoliciesToAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.asset.vocabulary.task.ModifyTermAssignmentsTask;
import com.eldanex.server.asset.vocabulary.task.RemoveAllTermAssignmentsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.system.task.ClearCachesTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;
import evsara.uoi.engine.CategoryData;
import evsara.uoi.engine.UoiData;
import evsara.uoi.engine.UoiMetadata;

/**
 * LegacySaveMetadataTask handles the logic for saving complex structures, like UoiMetadata. Unless, you are adapting
 * the legacy UOI framework, do not use this task ... use
 * {@link com.eldanex.server.asset.metadata.task.SaveMetadataTask}
 */
public final class LegacySaveMetadataTask extends TeamsTask<UoiMetadata>
{
	private final static Log log = LogFactory.getLog( LegacySaveMetadataTask.class );

	/** Contains metadata objects/values to save. */
	private UoiMetadata _metadata;

	/** Specifies the Id of asset to save metadata for. */
	private AssetIdentifier _assetId;

	/**
	 * Constructor that indicates the asset id and metadata which is to be saved.
	 * @param assetId
	 * @param metadata
	 */
	public LegacySaveMetadataTask( AssetIdentifier assetId, UoiMetadata metadata )
	{
		setAssetId( assetId );
		setMetadata( metadata );
	}

	/**
	 * No up-front checks are made; executeTask checks asset existence and the lock itself.
	 */
	@Override
	protected void validateRequestAndParameters( TaskRequest request, SecuritySession session )
			throws BaseTeamsException
	{
		// Nothing to do here.
	}

	/**
	 * Executes the task.
	 * 
	 * @param request The task request; never null.
	 * @param session The current security session.
	 * 
	 * @return A task result whose result object is set to the uoi metadata after the save has completed.
	 * 
	 * @throws BaseTeamsException if the asset is not locked by the user or any part of the save fails.
	 */
	@Override
	protected TaskResult<UoiMetadata> executeTask( TaskRequest request, SecuritySession session )
			throws BaseTeamsException
	{
		// The order of steps matters: the lock check comes first, each save throws on failure, and
		// unlocking comes only after every save has succeeded, so a failed save leaves the asset
		// locked.
		log.trace( ">>executeTask()" );

		// Retrieve the asset to be used for the metadata keys. This also
		// validates that the asset exists.
		AssetEntity asset = getAsset( request, session );

		// Make sure the user locked the asset.
		if ( !AssetEntityUtil.isAssetLockedByUser( asset, session ) )
		{
			log.info( "Asset was not locked by the current user." );
			StringBuffer buf = new StringBuffer( "This operation requires asset (" );
			buf.append( asset.getAsset().getAssetId() ).append( ")  to be locked by the given user." );
			BaseTeamsException bte = new BaseTeamsException( "ComponentMsg131119",
					buf.toString() );
			bte.setIdsOfFailedUnits( asset.getAsset().getAssetId().asAssetIdArray() );
			throw bte;
		}

		// Save all metadata for this asset.
		saveMetadata( request, session, asset );

		// Save vocab.
		saveVocab( request, session, asset );

		// Save security policies.
		saveSecurityPolicies( request, session, asset );

		// Save user groups.
		saveUserGroups( request, session, asset );

		// Unlock the asset.
		log.debug( "Unlocking asset..." );
		// Unlocking is part of the save; callers must not unlock the asset again.
		TaskResult unlockResult = new UnlockAssetsTask( asset.asArray() ).execute( request, session );

		if ( !unlockResult.isResultSuccessful() )
		{
			throw new BaseTeamsException( "ComponentMsg131076",
					"Unable to unlock asset after metadata save." );
		}

		log.debug( "Asset unlocked." );

		// Unless the RELOAD_METADATA_ON_SAVE setting is "Y", the given metadata is
		// returned; otherwise the metadata is retrieved again after the save.

		TaskResult<UoiMetadata> result = new TaskResult<UoiMetadata>();

		// Any setting value other than exactly "Y", including null, means no reload.
		boolean reloadMetadataOnSave = "Y".equals( SystemSettingTaskHelper.getSystemSetting( "METADATA",
				"LEGACY-CONFIG", "RELOAD_METADATA_ON_SAVE" ) );

		if ( !reloadMetadataOnSave )
		{
			log.debug( "Not reloading all metadata." );
			// The metadata passed in is changed in place and returned, so the caller's object
			// carries the cleared status message.
			_metadata.setStatMsg( new StatMsg( null, 0 ) );

			// Need to get name and other misc fields.
			LegacyAssetUtil.fillUoiMetaCommonFields( _metadata.getCommonFields(), asset );

			result.setResultObject( _metadata );
		}
		else
		{
			// Do a reload of the metadata.
			log.debug( "Retrieving all metadata..." );
			TaskResult<UoiMetadata> metaTask = new LegacyRetrieveAssetMetaTask( _assetId ).execute(
					request, session );

			if ( !metaTask.isResultSuccessful() )
			{
				throw new BaseTeamsException( "ComponentMsg131114",
						"Unable to retreive metadata after metadata save." );
			}
			log.debug( "Metadata retrieved." );

			result.setResultObject( metaTask.getResultObject() );
		}

		// Clear the import cache if the asset is a shortcut.
		clearCache( request, session );

		log.trace( "<<executeTask()" );

		return result;
	}

	/**
	 * Sets the vocabulary terms given in the UoiMetadata for this asset, or removes all term
	 * assignments if none are given.
	 * @param request
	 * @param session
	 * @param asset
	 * @throws BaseTeamsException
	 */
	private void saveVocab( TaskRequest request, SecuritySession session, AssetEntity asset )
			throws BaseTeamsException
	{
		log.trace( ">>saveVocab()" );

		TeamsTask vocabTask;

		// set the terms associated with this asset.
		if ( _metadata.getNodeData() != null && _metadata.getNodeData().length > 0 )
		{
			vocabTask = new ModifyTermAssignmentsTask( asset.asArray(),
					LegacyAssetUtil.buildTermIdsFromNodeData( _metadata.getNodeData() ), ModifyTermAssignmentsTask.MODIFY_MODE_REPLACE );
		}
		// no terms given, delete existing terms
		else
		{
			log.debug( "Clearing existing assignments..." );
			vocabTask = new RemoveAllTermAssignmentsTask( asset.asArray() );
		}

		TaskResult result = vocabTask.execute( request, session );

		if ( !result.isResultSuccessful() )
		{
			throw new BaseTeamsException( "ComponentMsg131125",
					"Unable to save vocab for asset " + asset.getEntityId() );
		}

		log.trace( "<<saveVocab()" );
	}

	/**
	 * Persists all fielded metadata specified in the UoiMetadata for this asset.
	 * @param request
	 * @param session
	 * @param asset
	 * @throws BaseTeamsException
	 */
	private void saveMetadata( TaskRequest request, SecuritySession session, AssetEntity asset )
			throws BaseTeamsException
	{
		log.trace( ">>saveMetadata()" );

		// When no category holds any datum, fielded metadata is left untouched, unlike vocab,
		// which is cleared.
		if ( isMetadataSupplied() )
		{
			log.debug( "Saving metadata..." );

			LegacySaveFieldedMetadataTask metaTask = new LegacySaveFieldedMetadataTask( asset,
					_metadata.getCategoryData() );
			TaskResult result = metaTask.execute( request, session );

			if ( !result.isResultSuccessful() )
			{
				throw new BaseTeamsException( "ComponentMsg131124",
						"Unable to save metadata for asset " + asset.getEntityId() );
			}
			
		}
		else
		{
			log.info( "No metadata was given to save. Skipping fielded metadata save." );
		}
		log.trace( "<<saveMetadata()" );
	}

	/**
	 * Evaluates if metadata was supplied to the task. If any data in the category data was supplied to be saved, this
	 * will return true.
	 * @return Returns a boolean value that is true if any metadata was supplied.
	 */
	private boolean isMetadataSupplied()
	{
		boolean ret = false;

		if ( _metadata.getCategoryData() != null && _metadata.getCategoryData().length > 0 )
		{
			CategoryData[] categories = _metadata.getCategoryData();

			for ( int i = 0; i < categories.length; i++ )
			{
				UoiData[] data = categories[i].getUoiData();
				if ( data != null && data.length > 0 )
				{
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Retrieves the asset for the asset being save.
	 * @param request the current task request; never null.
	 * @param session the current security session.
	 * @return the asset that is being processed
	 */
	private AssetEntity getAsset( TaskRequest request, SecuritySession session )
			throws BaseTeamsException
	{
		TaskResult result = new RetrieveAssetTask( _assetId ).execute( request, session );

		if ( result.isResultSuccessful() && result.getResultObject() != null )
		{
			return (AssetEntity) result.getResultObject();
		}
		else
		{
			throw new BaseTeamsException( "ComponentMsg131082",
					"Unable to retrieve asset with id " + _assetId );
		}
	}

	private void saveSecurityPolicies( TaskRequest request, SecuritySession session, AssetEntity asset )
			throws BaseTeamsException
	{
		log.trace( ">>saveSecurityPolicies()" );

		// Without policy ids the existing policies are kept.
		if ( _metadata.getSecurityPolicyIdArr() != null && _metadata.getSecurityPolicyIdArr().length > 0 )
		{
			log.debug( "Saving security policies..." );

			AssignSecurityPoliciesToAssetsTask policyTask = new AssignSecurityPoliciesToAssetsTask(
					asset.getAsset().getAssetId(), _metadata.getSecurityPolicyIdArr(), true );
			TaskResult result = policyTask.execute( request, session );

			if ( !result.isResultSuccessful() )
			{
				throw new BaseTeamsException(
						"ComponentMsg131136",
						"Unable to save security polices for asset " + asset.getEntityId() );
			}
			
		}
		else
		{
			log.debug( "No security policies to save." );
		}

		log.trace( "<<saveSecurityPolicies()" );
	}

	/**
	 * Persists user group identifiers.
	 * @param request
	 * @param session
	 * @param asset
	 * @throws BaseTeamsException
	 */
	private void saveUserGroups( TaskRequest request, SecuritySession session, AssetEntity asset )
			throws BaseTeamsException
	{
		log.trace( "<<saveUserGroups()" );

		// Runs even when getUserGroups() returns null; what a null array does is up to
		// SecurityStorageManager.
		String[] userGroups = _metadata.getUserGroups();

		SecurityStorageManager.getInstance().assignUserGroupsToImportTemplate( asset.getAsset().getAssetId(),
				userGroups, request.getStorageContext() );

		// Remove the cached import user group templates on all servers.
		CacheManager.getInstance().broadcastRemoveCachedObject( CacheConstants.CACHE_TOPIC_SERVER,
				"IMPORT", "USER_GROUP_TEMPLATES" );


		log.trace( "<<saveUserGroups()" );
	}

	/**
	 * Sets the metadata container for storing fields.
	 * @param metadata
	 */
	public void setMetadata( UoiMetadata metadata )
	{
		_metadata = metadata;
	}

	/**
	 * Sets the asset id for binding the metadata to
	 * @param assetId
	 */
	public void setAssetId( AssetIdentifier assetId )
	{
		_assetId = assetId;
	}


	/**
	 * Loads the asset a second time so the content type is current after the save; only SHORTCUT
	 * assets clear the IMPORT cache.
	 */
	private void clearCache( TaskRequest request, SecuritySession session )
			throws BaseTeamsException
	{
		boolean isPropertyTemplate = false;
		AssetEntity asset = getAsset( request, session );
		// getAsset throws rather than returning null, so asset itself is never null here; only
		// getAsset() can be null.
		if ( asset == null || asset.getAsset() == null )
		{
			return;
		}
		else if ( "SHORTCUT".equals( asset.getAsset().getContentType() ) )
		{
			ClearCachesTask clearCacheTask = new ClearCachesTask( new String[] { "IMPORT" } );
			clearCacheTask.execute( request, session );
		}
		return;
	}
}
