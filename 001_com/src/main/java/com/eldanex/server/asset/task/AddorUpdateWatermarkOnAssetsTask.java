/*
 * Adds, updates or removes the watermark template on the assets picked out by a selection context,
 * and reports per-asset outcomes in a BulkAssetResult. executeTask resolves the selection context
 * to identifiers, retrieves the assets, and records assets that could not be retrieved through
 * addUnretrievableAssetsToResult. It then calls addorUpdateWaterMark for each retrieved asset. A
 * removal is signalled by the delete flag with a null template id, which validation enforces, and
 * the same storage call then writes that null id. The request's bulk error handling action decides
 * whether one failure stops the whole run or is recorded and skipped.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common Task for Adding/Updating/Removing Watermark on assets
 *
 */
public class AddorUpdateWatermarkOnAssetsTask extends TeamsTask<BulkAssetResult>
{
	private static final Log	log	= LogFactory.getLog( AddorUpdateWatermarkOnAssetsTask.class );

	/**
	 * Filled only in executeTask from the selection result; it stays null when the selection
	 * resolves to no ids, which leads to the complete-failure branch.
	 */
	private List<AssetIdentifier> _assetIdentifiers;
	private SelectionContext _selectionContext;
	private TeamsNumberIdentifier _templateId;
	private boolean _isDelete = false;

	public AddorUpdateWatermarkOnAssetsTask(SelectionContext context,
			TeamsNumberIdentifier templateId, boolean isDelete)
	{
		super();
		_selectionContext = context;
		_templateId = templateId;
		_isDelete = isDelete;
	}

	/**
	 * The template id and delete flag must agree: adding or updating needs a template id, and
	 * deleting must have none, so isDelete true with any template id is rejected.
	 */
	@Override
	protected void validateRequestAndParameters( TaskRequest request, SecuritySession session ) throws BaseTeamsException
	{
		// sanity check
		if ( _selectionContext == null ) {
			throw new BaseTeamsException( "ComponentMsg65546",
					"No assets specified" );
		}

		// sanity check for watermark template id
		if ( !_isDelete && _templateId == null ) {
			throw new BaseTeamsException( "ComponentMsg65546",
					"Invalid watermark template id specified for addition or updation");
		}
		if ( _isDelete && _templateId != null ) {
			throw new BaseTeamsException( "ComponentMsg65546",
					"Invalid watermark template id specified for deletion" );
		}
	}

	@Override
	protected TaskResult executeTask( TaskRequest request, SecuritySession session ) throws BaseTeamsException
	{
		log.trace( ">>executeTask()" );

		// prepare bulk watermark result
		BulkAssetResult details = new BulkAssetResult();

		if ( _selectionContext != null ) {
			// retrieve assets identifiers for selection context
			SelectionContextTask selectionContextTask = new SelectionContextTask( _selectionContext );
			// The result object is cast unchecked to a list of TeamsIdentifier; a null or empty
			// list leaves _assetIdentifiers null.
			List<TeamsIdentifier> assetsList = (List<TeamsIdentifier>) selectionContextTask.execute( request, session ).getResultObject();
			if ( assetsList != null && assetsList.size() > 0 ) {
				_assetIdentifiers = new ArrayList<AssetIdentifier>( assetsList.size() );
				for ( TeamsIdentifier id : assetsList ) {
					// Each id is rebuilt as an AssetIdentifier from its string form, which is the
					// type RetrieveAssetsTask takes.
					_assetIdentifiers.add( new AssetIdentifier( id.asString() ) );
				}
			}
		}

		if ( _assetIdentifiers != null && _assetIdentifiers.size() > 0 ) {
			// retrieve assets
			RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask( _assetIdentifiers );
			TaskResult<AssetEntity[]> resultObject = retrieveAssetsTask.execute( request, session );
			// Under any action other than continue, the call below throws if even one asset was
			// not retrieved, before any watermark is changed.
			AssetEntity[] entities = resultObject.getResultObject();

			// add any un-retrievable assets to result list and exception map
			addUnretrievableAssetsToResult( request, resultObject.getResultDetails(), details );

			// process remaining assets
			for ( AssetEntity entity : entities ) {
				// Null entries and entities without an asset are skipped and counted as neither
				// successful nor failed.
				if ( entity != null && entity.getAsset() != null ) {
					Asset asset = entity.getAsset();
					AssetIdentifier assetIdentifier = asset.getAssetId();
					try {
						if ( log.isDebugEnabled() ) {
							if ( _isDelete ) {
								log.debug( "Deleting watermark on asset : " + assetIdentifier );
							} else {
								log.debug( "Adding/Updating watermark on asset : " + assetIdentifier );
							}
						}
						// process watermark on assets
						addorUpdateWaterMark( asset, _isDelete, request, session );
					} catch ( Throwable t ) {
						// log exception
						if ( log.isDebugEnabled() ) {
							// The full stack trace is logged only when debug is enabled, at error
							// severity; at info level only the message is written.
							log.error( "Exception during processing: " + t, t );
						} else if ( log.isInfoEnabled() ) {
							log.info( "Exception during processing: " + t );
						}

						// add to list of unprocessed assets
						details.getListOfFailedAssetId().add( assetIdentifier );

						// ensure exception is a BaseTeamsException
						BaseTeamsException bte;
						// The failed id and its exception are recorded before the abort decision;
						// non-Teams throwables are wrapped with the internal-processing-error key
						// and the original message.
						if ( t instanceof BaseTeamsException ) {
							bte = (BaseTeamsException) t;
						} else {
							bte = new BaseTeamsException( "message.error.common.internal-processing-error",
									t.getMessage(), t );
						}

						// add asset id-to-exception mapping
						details.getAssetIdToExceptionMap().put( assetIdentifier, bte );

						// check if we need to abort processing remaining assets
						if ( request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING ) {
							// throw exception to abort processing of remaining assets
							throw bte;
						}

						// continue processing remaining assets
						continue;
					}

					// add to list of processed assets
					details.getSuccessfulObjects().add( assetIdentifier );
				}
			}

			// set result: 1 = partial success, 2 = complete failure, 0 = complete success
			if ( details.getFailedObjects().size() > 0 )	details.setResultCode( 1 );
			// Together with the check above, later checks override earlier ones: with 10
			// identifiers and 3 failed objects the code ends at 1, with all 10 failed it becomes
			// 2, and with none failed it is 0.
			if( _assetIdentifiers.size() == details.getFailedObjects().size() ) details.setResultCode( 2 );
			if( details.getFailedObjects().size() == 0 ) details.setResultCode( 0 );
		} else {
			// no valid assets specified to process
			if( _isDelete ){
				log.info( "No valid assets exists for removing watermark." );
			} else {
				log.info( "No valid assets exists for applying watermark." );
			}
			// An unresolved or empty selection is reported as complete failure without touching
			// any asset.
			details.setResultCode( 2 );
		}
		log.trace( "<<executeTask()" );
		return new TaskResult<BulkAssetResult>( (BulkProcessingResult) details );
	}

	/**
	 * Request for add/update/remove watermark on asset
	 */
	private void addorUpdateWaterMark( Asset asset, boolean isDelete, TaskRequest request, SecuritySession session )
			throws BaseTeamsException
	{
		// validate asset type for watermarking
		if ( !asset.getContentType().equalsIgnoreCase( "BITMAP" ) ) {
			// Only assets whose content type equals BITMAP, ignoring case, can be watermarked; any
			// other asset fails with its id and WATERMARK_INVALID_ASSET_TYPE, which the caller
			// records as a per-asset failure.
			BaseTeamsException bte;
			if ( isDelete ) {
				bte = new BaseTeamsException( "message.error.asset.not-valid-asset-type-for-watermarking",
						"Removing watermark on this asset type is not valid." );
			} else {
				bte = new BaseTeamsException( "message.error.asset.not-valid-asset-type-for-watermarking",
						"Adding/updating watermark on this asset type is not valid." );
			}
			bte.setIdsOfFailedUnits( asset.getAssetId().asAssetIdArray() );
			bte.setErrorCode(ErrorCode.ASSET.WATERMARK_INVALID_ASSET_TYPE);
			throw bte;
		}

		// Only removal checks the existing watermark count; adding or updating goes straight to
		// the storage call, which receives _templateId, null when deleting.
		if( isDelete ){
 			// Check whether this asset contains watermarks or not
 			int assetWatermarkCount = AssetEntityStorageManager.getInstance().retrieveWatermarksCount(
 					asset.getAssetId(), request.getStorageContext() ).intValue();

 			// Removal from an asset with zero watermarks is refused with WATERMARK_DELETE_FAILED
 			// instead of being passed to the storage call.
 			if( assetWatermarkCount == 0 ){
                BaseTeamsException bte = new BaseTeamsException( "message.error.unable-to-remove-watermark-on-asset",
                        "Cannot Delete the watermarks for the asset. As, the selected asset does not contain any watermark");
                bte.setIdsOfFailedUnits( asset.getAssetId().asAssetIdArray() );
                bte.setErrorCode(ErrorCode.ASSET.WATERMARK_DELETE_FAILED);
                throw bte;
 			}
		}

		// add / update / remove watermark on an asset
		AssetEntityStorageManager.getInstance().addorUpdateWaterMarkIdonAsset(
				asset.getAssetId(), _templateId, request.getStorageContext() );

		if(log.isDebugEnabled()){
			if( isDelete ){
				log.debug( "Sucessfully removed watermark on asset with asset id : " + asset.getAssetId() );
			} else {
				log.debug( "Sucessfully added watermark on asset with asset id : " + asset.getAssetId() );
			}
		}
	}

	/**
	 * Method to add all un-retrievable assets to the failed list and exception map.
	 *
	 * @param retrieveAssetDetails
	 *                        BulkProcessingResult<AssetEntity[]> object which
	 *                        represents the retrieval results
	 * @param watermarkAssetDetails
	 *                        result that receives the un-retrievable assets
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	private void addUnretrievableAssetsToResult( TaskRequest request,
			BulkProcessingResult<AssetEntity[]> retrieveAssetDetails, BulkAssetResult watermarkAssetDetails )
			throws BaseTeamsException
	{
		// validate
		if ( retrieveAssetDetails instanceof BulkAssetResult ) {
			// cast to proper result type
			BulkAssetResult bulkAssetResult = (BulkAssetResult) (Object) retrieveAssetDetails;

			// Failed ids are read only when the retrieval details are a BulkAssetResult; details
			// of any other type add nothing.
			if ( bulkAssetResult.getListOfFailedAssetId().size() > 0 ) {
				// check if we should already throw exception due to unretrievable
				// assets
				if ( request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING ) {
					// create exception
					BaseTeamsException bte = new BaseTeamsException( "ComponentMsg131118",
							"Unable to retrieve one or more of the given assets" );
					// Under the abort action, a single exception lists every unretrieved id; for
					// example, three missing assets produce one exception carrying all three ids.
					bte.setIdsOfFailedUnits( (AssetIdentifier[]) bulkAssetResult.getListOfFailedAssetId()
							.toArray(new AssetIdentifier[bulkAssetResult.getListOfFailedAssetId().size()]) );
					bte.setErrorCode( ErrorCode.ASSET.RETRIEVAL_FAILED);
					throw bte;
				} else {
					// add un-retrievable assets to result structures
					watermarkAssetDetails.getListOfFailedAssetId().addAll(
							bulkAssetResult.getListOfFailedAssetId() );
					// Under continue, each unretrieved id gets its own exception carrying just
					// that id, so the exception map holds one entry per missing asset.
					for(AssetIdentifier failedId : bulkAssetResult.getListOfFailedAssetId()){
						// create exception
						BaseTeamsException bte =
							new BaseTeamsException( "ComponentMsg131118",
							"Unable to retrieve one or more of the given assets" );
						bte.setIdsOfFailedUnits( failedId.asAssetIdArray() );
						bte.setErrorCode( ErrorCode.ASSET.RETRIEVAL_FAILED );
						watermarkAssetDetails.getAssetIdToExceptionMap().put( failedId, bte );
					}
				}
			}
		}
	}
}
