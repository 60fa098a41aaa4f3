/*
 * Holds the set of assets a task works on, either as identifiers or as loaded AssetEntity objects.
 * setAssetIds and setAssets each make one list current and clear the other.
 * loadAssetsAndSetAssetIds then fills in the missing side: it retrieves entities for the ids, or
 * derives ids from entities already given. It throws when no non-null entity results. The
 * accessors and permission check assume that load has run, while validateRequestAndParameters only
 * requires one of the lists to be non-empty.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AssetTask<ResultType> extends InheritedMDUpdateInitiator<ResultType>
{
    /** Logger instance */
    private final static Log log = LogFactory.getLog( AssetTask.class );


    //****************************************** START : FIELDS **********************************************


    private List<AssetIdentifier>		_assetIdList        = null;
    /**
     * At most one of these lists is set by the setters; the load method fills the other.
     */
    private List<AssetEntity> 			_assetList          = null;



    //****************************************** END : FIELDS ************************************************






    //****************************************** START : CONSTRUCTORS ****************************************


    public AssetTask()
    {
    }


    public AssetTask( AssetIdentifier id )
    {
        // Reuses the array path with a one-element array.
        AssetIdentifier[] ids = {id};
        setAssetIds( ids );
    }


    public AssetTask( AssetIdentifier[] ids )
    {
        setAssetIds( ids );
    }


    public AssetTask( AssetEntity[] assets )
    {
        setAssets( assets );
    }

    public AssetTask( List<AssetEntity> assets )
    {
		setAssets( assets );
	}

    //****************************************** END : CONSTRUCTORS ******************************************


    /**
     * Sets the ids of the assets to be processed.
     * @param ids
     */
    public void setAssetIds( AssetIdentifier[] ids )
    {
    	if(ids == null)
    	{
    		// The cast selects the List overload; passing the array itself would call this method
    		// again without end.
    		setAssetIds( (List<AssetIdentifier>) null );
    	}
    	else
    	{
	        // Arrays.asList gives a fixed-size list backed by the caller's array.
	        setAssetIds( Arrays.asList( ids ) );
    	}
    }



    /**
     * Sets the ids of the assets to be processed.
     * @param ids
     */
    public void setAssetIds( List<AssetIdentifier> ids )
    {
        _assetIdList  = ids;
        // Clearing the entities forces the next load to retrieve them again for the new ids.
        _assetList    = null;
    }

    /**
     * Sets the assets from the provided list.
     * @param assets
     */
    public void setAssets( AssetEntity[] assets )
    {
    	if(assets == null)
    	{
    		setAssets( (List<AssetEntity>) null );
    	}
    	else
    	{
        	setAssets( Arrays.asList( assets ) );
    	}
    }


    /**
     * Sets the assets from the provided list.
     * @param assets
     */
    public void setAssets( List<AssetEntity> assets )
    {
        _assetList    = assets;
        // The ids are rebuilt from these entities on the next load.
        _assetIdList  = null;
    }
    
    
    /**
     * Sets the asset identifers to be process by this task.
     */
    public void setAssetIdList( List<AssetIdentifier> assetIdList )
    {
    	// Unlike setAssetIds, leaves any loaded entities in place; a later load with entities
    	// present overwrites this list with their ids.
    	_assetIdList = assetIdList;
    }

    protected TaskResult<AssetEntity[]> loadAssetsAndSetAssetIds( TaskRequest request, SecuritySession session ) throws BaseTeamsException
    {
        log.trace( ">>loadAssetsAndSetAssetIds()" );

        TaskResult<AssetEntity[]> result = null;

        if ( _assetList == null )
        {
            log.debug( "Loading assets..." );

            // Only this branch returns a result that carries the retrieved entities; the other
            // returns an empty TaskResult.
            result      = new RetrieveAssetsTask( _assetIdList ).execute( request, session );
            AssetEntity[]  assets      = result.getResultObject();

            _assetList = Arrays.asList( assets );

            log.debug( "Assets loaded." );
        }
        else
        {
            result = new TaskResult();
            // Ids are derived from the given entities so getAssetIds matches them.
            _assetIdList = AssetEntityUtil.getIdsFromAssetEntityList( _assetList );
            log.debug( "Ids set." );
        }


        // A null or empty entity list stops the task; the ids go on the exception so failed units
        // can be reported.
        if (_assetList == null || _assetList.isEmpty())
        {
        	//there is no point in continuing. Throw BaseTeamsException
            BaseTeamsException bte = new BaseTeamsException( "ComponentMsg131126", "Unable to load assets" );
			//set the id collection on the exception so the failed units can be reported
			bte.setFailedUnitIdCol( _assetIdList );        	
			throw bte;
        }
        else
        {
			// A list holding only nulls, such as [null, null], also fails, and this path adds the
			// RETRIEVAL_FAILED error code.
			boolean foundOne = false;
            for (int i = 0; i < _assetList.size(); i++)
            {
				if (_assetList.get(i) != null)
            	{
					foundOne = true;
					break;
            	}
            }
    		if (!foundOne)
    		{
            	//there is no point in continuing. Throw BaseTeamsException
	            BaseTeamsException bte = new BaseTeamsException( "ComponentMsg131126", "Unable to load assets" );
				//set the id collection on the exception so the failed units can be reported
				bte.setFailedUnitIdCol( _assetIdList );
				bte.setErrorCode(ErrorCode.ASSET.RETRIEVAL_FAILED);
				throw bte;

    		}
        }


        log.trace( "<<loadAssetsAndSetAssetIds()" );

        return result;
    }


    protected TaskResult loadAssetsAndSetAssetIds( TaskRequest request, boolean processAllOrNothing, SecuritySession session ) throws BaseTeamsException
    {
        TaskRequest loadRequest;

        // Builds a separate request with the same storage context and ALL_OR_NOTHING handling, so
        // the caller's request keeps its own error handling setting.
        if ( processAllOrNothing )
        {
            log.debug( "Loading assets with ALL_OR_NOTHING set." );

            loadRequest = new TaskRequest( request.getStorageContext() );
            loadRequest.setBulkErrorHandlingAction( BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING );
        }
        else
        {
            loadRequest = request;
        }

        return loadAssetsAndSetAssetIds( loadRequest, session );
    }

    protected void validateAssetsAreLocked( AssetEntity[] assets, SecuritySession session ) throws BaseTeamsException
    {
        log.trace( "::validateAssetsAreLocked()" );

        // Stops at the first asset not locked by the session's user and reports that asset's id.
        for( int i = 0; i < assets.length; ++i )
        {
            if ( !AssetEntityUtil.isAssetLockedByUser( assets[i], session ) )
            {
                StringBuilder buf = new StringBuilder( "Operation requires asset to be locked by the given user." )
                    .append( " Asset " ).append( assets[i].getEntityId() )
                    .append( " is not locked by the given user." );

                throw new BaseTeamsException( "ComponentMsg131119", buf.toString(), assets[i].getAsset().getAssetId() );
            }
        }
    }

    protected void validateAssetsHavePermission( String permissionName) throws BaseTeamsException
    {
    	// Requires _assetList to be set, as it is after a successful load.
    	AssetEntityUtil.validateAssetsHavePermission( _assetList.toArray( new AssetEntity[ _assetList.size() ] ), permissionName );
    }


    //**************************************** START : ACCESSORS *******************************************


    protected AssetIdentifier[] getAssetIds()
    {
        // Returns a new array on each call; needs _assetIdList to be non-null.
        return _assetIdList.toArray( new AssetIdentifier[ _assetIdList.size() ] );
    }

    protected AssetEntity[] getAssets()
    {
        // Returns a new array on each call; needs _assetList to be non-null.
        return _assetList.toArray( new AssetEntity[ _assetList.size() ] );
    }

    protected List<AssetIdentifier> getAssetIdList()
    {
        return _assetIdList;
    }

    protected List<AssetEntity> getAssetList()
    {
        return _assetList;
    }


    //**************************************** END : ACCESSORS *********************************************

    @Override
    protected void validateRequestAndParameters( TaskRequest request, SecuritySession session ) throws BaseTeamsException
    {
        // Passes when either list has at least one element, before any load has run.
        if ( ( _assetIdList == null || _assetIdList.isEmpty() ) &&
             ( _assetList   == null || _assetList.isEmpty() )
          )
        {
            throw new BaseTeamsException( "ComponentMsg65546", "No assets specified" );
        }
    }

	@Override
	protected TaskResult<ResultType> executeTask( BatchHandler batchMDUpdateHandler, TaskRequest request, SecuritySession session ) throws BaseTeamsException 
	{
		return null;
	}

}
