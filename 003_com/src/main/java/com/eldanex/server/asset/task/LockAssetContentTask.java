/*
 * Takes a content lock on assets whose asset-level lock the caller already holds, as the per-asset
 * step of the UpdateAssetsTask batch flow. For each asset, processAsset calls
 * validateUserCanLockContent, which runs a fixed order of checks and returns the first failure as
 * LockFailedData. A failure is thrown as a LockException. Otherwise lockAssetContent stamps
 * content state, holder and time on the in-memory Asset, and the parent task is left to store it.
 * The inherited-metadata batch handler is told not to update all metadata for this change.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LockException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.lock.LockDetails;
import com.eldanex.entity.lock.LockFailedData;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LockAssetContentTask extends UpdateAssetsTask
{
    private static final Log log = LogFactory.getLog( LockAssetContentTask.class );


    public LockAssetContentTask( AssetEntity[] assetEntities )
    {
        super( assetEntities );
    }

    /**
     * Unlike the other two constructors, this one relies on the parent's no-argument constructor
     * and then hands over the id list through setAssetIds.
     */
    public LockAssetContentTask( List<AssetIdentifier> assetIdList )
    {
        super.setAssetIds(assetIdList);
    }

    public LockAssetContentTask(SelectionContext selectionContext)
    {
        super(selectionContext);
    }




    /**
     * Validate that the user has permission to lock content, and that the asset can be locked..
     * @param asset
     * @param session
     * @return A LockFailedData object which indicates the reason for the failure.
     *          If no errors are found, the return value will be null.
     */
    private LockFailedData validateUserCanLockContent( AssetEntity asset, SecuritySession session, TaskRequest request )
    {
        // Checks run in a fixed order and the first one that fails decides the reason returned.
        // For example, an asset that is both an old version and deleted reports
        // NOT_LATEST_VERSION, because deletion is checked later.
        if ( log.isDebugEnabled() )
        {
            log.debug( "::validateUserCanLockContent(" + asset.getEntityId() + ")" );
        }

        TeamsIdentifier userId = session.getUserId();

        // The permission check is skipped entirely when the request suppresses permission
        // checking; every later rule still applies.
        if ( !request.isPermissionsCheckingSuppressed() &&  !asset.getAsset().getAccessControlDescriptor().hasPermission(
                                                 "text.securityPolicy.permission.ContentEditPermission" ) )
        {
            String msg = "User " + userId + " does not have content edit permission for asset " +
                                asset.getAsset().getAssetId() + " content lock failed";
            log.warn( msg );

            return new LockFailedData( LockFailedData.LockFailureEnum.USER_DOES_NOT_HAVE_PERMISSION,
                                       new LockDetails( asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK" ) );
        }

        if (!asset.getAsset().isLatestVersion() )
        {
            log.debug( "Asset is not latest version." );

            return new LockFailedData( LockFailedData.LockFailureEnum.NOT_LATEST_VERSION,
                                       new LockDetails( asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK" ) );
        }

        if (asset.getAsset().isContentEditable() == false )
        {
            log.debug( "Asset is not editable" );

            return new LockFailedData( LockFailedData.LockFailureEnum.LOCK_CRITERIA_NOT_MET,
                                       new LockDetails( asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK" ) );
        }

        // A content lock needs an existing asset lock. An unlocked asset fails with
        // LOCK_CRITERIA_NOT_MET, and the next check requires that lock to belong to the caller.
        if (asset.getAsset().isLocked() == false )
        {
            log.debug( "Asset is not locked." );

            return new LockFailedData( LockFailedData.LockFailureEnum.LOCK_CRITERIA_NOT_MET,
                                       new LockDetails( asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK" ) );
        }

        if ( asset.getAsset().isDeleted() )
        {
            log.debug( "Asset is deleted" );

            return new LockFailedData( LockFailedData.LockFailureEnum.ENTITY_DELETED,
                                       new LockDetails( asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK" ) );
        }

        // The failure details carry the asset-state holder and update time, so the caller can
        // report who holds the asset lock.
        if ( asset.getAsset().getAssetStateUserId().equals( userId ) == false )
        {
            log.debug( "Asset is locked by another user" );

            return new LockFailedData( LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER,
                                       new LockDetails( asset.getAsset().getAssetId(),
                                                        asset.getAsset().getAssetStateUserId(),
                                                        asset.getAsset().getAssetStateLastUpdateDate(), "CONTENT_LOCK" ) );
        }

        // A checkout by the same user is tolerated and falls through to the remaining checks. A
        // checkout by anyone else fails, reporting the content-state holder and time instead of
        // the asset-state ones.
        if ( asset.getAsset().isCheckedOut() )
        {
            if ( asset.getAsset().getContentStateUserId().equals( userId ) == false )
            {
                log.debug( "Asset is checked out by another user" );

                return new LockFailedData( LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER,
                                           new LockDetails( asset.getAsset().getAssetId(),
                                                            asset.getAsset().getContentStateUserId(),
                                                            asset.getAsset().getContentStateLastUpdateDate(), "CONTENT_LOCK" ) );
            }
            else
            {
                log.debug( "Asset is already checked out by this user." );
            }
        }

        // A content type of "NONE" marks an asset without content. The comparison ignores case, so
        // "none" also fails with METDATA_ONLY_ASSET.
        if(asset.getAsset().getContentType().equalsIgnoreCase("NONE"))
        {
            log.debug( "Asset with asset id " + asset.getAsset().getAssetId() + " having no content cannot be checked out" );

            return new LockFailedData( LockFailedData.LockFailureEnum.METDATA_ONLY_ASSET,
                                       new LockDetails( asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK" ) );
        }

        try
        {
            // Only the content subtype field of this one asset is fetched, through a nested
            // RetrieveMetadataTask run with the same request and session.
            TeamsIdentifier[] metadataFieldIds = new TeamsIdentifier[] { MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE };
            RetrieveMetadataTask task = new RetrieveMetadataTask( asset.getAsset().getAssetId().asAssetIdArray(),
                                                        metadataFieldIds );

            TaskResult result = task.execute( request, session );
            AssetIdMap map = (AssetIdMap) result.getResultObject();
            MetadataCollection mc = (MetadataCollection) map.getAssociatedObjectForAssetId( asset.getAsset().getAssetId() );
            MetadataField field = (MetadataField) mc.findElementById( MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE );


            // When the field or its value is missing, the clip rule cannot be applied, so the
            // asset passes validation.
            if ( field == null || field.getValue() == null ||
                 field.getValue().getStringValue() == null )
            {
                // if we cant find the metadata then skip the check and continue...
                return null;
            }

            String contentSubtype = field.getValue().getStringValue();

            // clip assets cannot have their content locked
            if ( contentSubtype != null && contentSubtype.equals( "CLIP" ) )
            {
                // The match on "CLIP" is exact and case-sensitive, and the failure reuses
                // LOCK_CRITERIA_NOT_MET rather than a clip-specific reason.
                return new LockFailedData( LockFailedData.LockFailureEnum.LOCK_CRITERIA_NOT_MET,
                        new LockDetails(asset.getAsset().getAssetId(), null, null, "CONTENT_LOCK" ) );
            }
        }
        catch ( BaseTeamsException bte )
        {
            // if we cant find the metadata then skip the check and continue...
            log.error( "Skipped error while validating asset " + asset.getId() + " over contentSubtype='CLIP'");
        }

        // Null means every check passed. This also covers the case where the metadata lookup threw
        // and the exception was only logged.
        return null;
    }

    private void lockAssetContent( AssetEntity asset, TeamsIdentifier userId )
    {
        log.trace( "::lockAssetContent()" );

        Asset a = asset.getAsset();
        // Only the in-memory Asset changes here; the content lock takes effect once the parent
        // task stores the assets.
        a.setContentState( "LOCKED" );
        a.setContentStateUserId( userId );
        a.setContentStateLastUpdateDate( new Date() );
    }


    protected AssetResult processAsset( AssetEntity asset, TaskRequest request, SecuritySession session )
        throws BaseTeamsException
    {
        log.trace( "::processAsset()" );

        // A validation failure aborts this asset by throwing a LockException that carries the
        // reason and lock details, so no content state is written for it.
        LockFailedData data = validateUserCanLockContent( asset, session, request );
        if ( data != null )
        {
            log.debug( "Asset failed business rules validation for locking" );

            throw new LockException( data );
        }

        lockAssetContent( asset, session.getUserId() );

        return AssetResult.SUCCESSFUL_RESULT;
    }



    /**
     * Passing false keeps the inherited-metadata batch handler from updating all metadata because
     * of a content lock.
     */
    protected void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler) {
        batchMDUpdateHandler.setUpdateAllMetadata(false);
    }
}
