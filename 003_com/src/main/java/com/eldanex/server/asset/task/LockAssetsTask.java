/*
 * Places asset-level locks for the caller on assets given as one id, an id array, entities or a
 * selection, as the per-asset step of UpdateAssetsTask. processAsset gets a LockFailedData from
 * validateUserCanLockAsset and throws it as a LockException if present. Otherwise lockAsset sets
 * the asset state, holder and timestamp on the in-memory Asset. All four constructors turn off the
 * parent's requirement that assets already be locked. Inherited metadata updates are limited by
 * passing false to the batch handler.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LockException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.lock.LockDetails;
import com.eldanex.entity.lock.LockFailedData;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LockAssetsTask extends UpdateAssetsTask
{
    private static final Log log = LogFactory.getLog( LockAssetsTask.class );

    public LockAssetsTask( AssetIdentifier assetId )
    {
        super( assetId );
        super.setRequiresAssetLock(false);//The Request is marking the assets lock in the task execution 
        //If they aren't locked this will fail
        
    }

    public LockAssetsTask( AssetIdentifier[] assetIds )
    {
        super( assetIds );
        super.setRequiresAssetLock(false);//The Request is marking the assets lock in the task execution 
        //If they aren't locked this will fail
    }

    public LockAssetsTask( AssetEntity[] assetEntities )
    {
        super( assetEntities );
        super.setRequiresAssetLock(false);//The Request is marking the assets lock in the task execution 
        //If they aren't locked this will fail
    }

    public LockAssetsTask( SelectionContext selectionContext )
    {
        super( selectionContext );
        super.setRequiresAssetLock(false);//The Request is marking the assets lock in the task execution 
        //If they aren't locked this will fail
    }

    private void lockAsset( AssetEntity asset, TeamsIdentifier userId )
    {
        log.debug( "::lockAsset()" );
        Asset a = asset.getAsset();
        // A relock by the current holder also ends up here, so the holder stays the same while the
        // last update date moves to now.
        a.setAssetState( "LOCKED" );
        a.setAssetStateUserId( userId );
        a.setAssetStateLastUpdateDate( new Date() );
    }

    private LockFailedData validateUserCanLockAsset( AssetEntity asset, SecuritySession session )
    {
        log.debug( "::validateUserCanLockAsset()" );

        LockFailedData ret = null;

        // Any state other than "NORMAL" is examined further, and a null state also counts as not
        // NORMAL.
        String state = asset.getAsset().getAssetState();

        if ( "NORMAL".equals( state ) == false )
        {
            ret = new LockFailedData();

            // Deleted and selectively deleted assets both fail with ENTITY_DELETED, and no lock
            // details are attached in this case.
            if ( asset.getAsset().isDeleted() || asset.getAsset().isSelectDeleted() )
            {
                // it is deleted
                log.debug( "Asset is " + ( asset.getAsset().isDeleted() ? "deleted" : "partially deleted" ) + "." );
                ret.setFailure( LockFailedData.LockFailureEnum.ENTITY_DELETED );

            }
            else
            {
                // A non-NORMAL asset that is neither deleted nor locked is accepted, and
                // processAsset goes on to lock it.
                if ( asset.getAsset().isLocked() )
                {
                    if ( session.getUserId().equals( asset.getAsset().getAssetStateUserId() ) )
                    {
                        //it is locked by THIS user
                        log.info( "Asset is already locked by this user." );

                        // A lock already held by the caller is not an error. ret is cleared, and
                        // processAsset relocks the asset, which refreshes the timestamp.
                        ret = null;
                    }
                    else
                    {
                        log.debug( "Asset is locked by another user." );

                        // Only this failure gets lock details: the holder, the lock time and
                        // "UNIT_LOCK", so the caller can report who holds the asset.
                        ret.setFailure( LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER );
                        ret.setLockDetails( new LockDetails( asset.getAsset().getAssetId(),
                                                             asset.getAsset().getAssetStateUserId(),
                                                             asset.getAsset().getAssetStateLastUpdateDate(), "UNIT_LOCK" ) );
                    }
                }
                else
                {
                    // not locked
                    ret = null;
                }

            }
        }

        return ret;
    }

    protected AssetResult processAsset( AssetEntity asset, TaskRequest request, SecuritySession session )
        throws BaseTeamsException
    {
        log.debug( "::processAsset()" );

        // Example: an asset in state "NORMAL" gets null back and is locked. An asset locked by
        // another user throws a LockException with LOCKED_BY_ANOTHER_USER and the holder's id.
        LockFailedData data = validateUserCanLockAsset( asset, session );
        if ( data != null )
        {
            log.debug( "Asset failed business rules validation for locking" );

            throw new LockException( data );
        }

        lockAsset( asset, session.getUserId() );

        return AssetResult.SUCCESSFUL_RESULT;
    }



    protected void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler) {
        batchMDUpdateHandler.setUpdateAllMetadata(false);
    }
}
