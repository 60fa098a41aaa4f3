/*
 * Returns one page of the assets chosen by a selection context. The code first runs
 * SelectionContextTask to get every matching id. It keeps the ids from the start index onward,
 * capped at count, and loads only those through RetrieveAssetsAndDataTask. The loaded assets and a
 * CollectionSummary go into the AssetList that the TaskResult carries. The parameters live in
 * fields, and validation runs on them before executeTask replaces nulls with zero.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves one page of the assets of a selection context.
 */
public class RetrievePagedAssetListTask extends TeamsTask<AssetList> {

   private static final Log log = LogFactory.getLog(RetrievePagedAssetListTask.class);

   // Input parameters
   private SelectionContext _selection;
   /**
    * Any of these parameters may end up null, because the constructor overwrites the defaults with
    * whatever it is given.
    */
   private AssetDataLoadRequest _dataRequest = null;
   private Long _startIndex = 0L;
   private Long _count = 0L;

   public RetrievePagedAssetListTask( SelectionContext selectionCtxt, AssetDataLoadRequest dataRequest,
      Long startIndex, Long count ) {
      _selection = selectionCtxt;
      _dataRequest = dataRequest;
      _startIndex = startIndex;
      _count = count;
   }

   @Override
   protected void validateRequestAndParameters( TaskRequest request, SecuritySession session )
      throws BaseTeamsException {

      super.assertParameterNotNull( "Selection Context", _selection );
      // A null start index or count passes validation; only negative values are rejected.
      if ( _startIndex != null && _startIndex < 0 ) {
         throw new BaseTeamsException( "message.error.common.request-parameter-not-valid",
            "startIndex parameter cannot be negative" );
      }
      if ( _count != null && _count < 0 ) {
         throw new BaseTeamsException( "message.error.common.request-parameter-not-valid",
            "count parameter cannot be negative" );
      }
   }

   @Override
   protected TaskResult<AssetList> executeTask( TaskRequest request, SecuritySession session )
      throws BaseTeamsException {

      // Nulls become 0 so the later intValue calls and comparisons cannot unbox null; this
      // rewrites the fields themselves.
      if ( _startIndex == null ) {
         _startIndex = 0L;
      }
      if ( _count == null ) {
         _count = 0L;
      }

      TaskResult<AssetList> taskResult = new TaskResult<AssetList>();
      AssetList assetList = new AssetList();
      taskResult.setResultObject( assetList );

      CollectionSummary listSummary = new CollectionSummary();
      List<AssetIdentifier> actualIdList = new ArrayList<AssetIdentifier>();
      List<Asset> finalAssetList = null;
      List<TeamsIdentifier> assetIdList = null;

      // Retrieve the full list of asset ids.
      SelectionContextTask selectTask = new SelectionContextTask(_selection);
      TaskResult<List<TeamsIdentifier>> selectResult = selectTask.execute( request, session );
      assetIdList = selectResult.getResultObject();

      if ( assetIdList != null && !assetIdList.isEmpty() ) {
         // The total counts the whole id list before paging, so callers can work out how many
         // pages exist.
         listSummary.setTotalNumberOfItems( assetIdList.size() );
         // Trunc the list id list according to count and start index.
         if ( assetIdList.size() > _startIndex ) {
            TeamsIdentifier assetTeamsId = null;
            AssetIdentifier assetId = null;
            // When the start index is at or past the end of the list, the guard above skips this
            // loop and the page is empty. For example, with 10 ids, start 3 and count 4, ids 3 to
            // 6 are taken; with count 0, ids 3 to 9 are taken.
            for ( int i = _startIndex.intValue(); i < assetIdList.size(); i++ ) {
               assetTeamsId = assetIdList.get( i );
               assetId = new AssetIdentifier( assetTeamsId.asString() );
               actualIdList.add( assetId );
               // A count of 0 never triggers the break, so it means take every id from the start
               // index.
               if ( _count > 0 && actualIdList.size() == _count ) {
                  break;
               }
            }
         }
      }

      // An empty page skips the asset load entirely, which leaves finalAssetList null.
      if ( !actualIdList.isEmpty() ) {
         AssetIdentifier[] assetIdArr = new AssetIdentifier[actualIdList.size()];
         assetIdArr = actualIdList.toArray( assetIdArr );
         RetrieveAssetsAndDataTask assetTask = new RetrieveAssetsAndDataTask( assetIdArr, _dataRequest );
         TaskResult<AssetEntity[]> assetResult = assetTask.execute( request, session );
         AssetEntity[] assetEntityArr = assetResult.getResultObject();
         if ( assetEntityArr != null ) {
            finalAssetList = new ArrayList<Asset>();
            for ( AssetEntity entity : assetEntityArr ) {
               finalAssetList.add( entity.getAsset() );
            }
         }
      }

      // Offset, limit and actual count are set only when assets were loaded; otherwise the summary
      // holds at most the total.
      if ( finalAssetList != null ) {
         listSummary.setOffset( _startIndex.intValue() );
         listSummary.setLimit( _count.intValue() );
         listSummary.setActualCountOfItems( finalAssetList.size() );
      }
      assetList.setAssetCollectionSummary( listSummary );
      // The asset list is null, not empty, when the page had no ids or the load returned no array.
      assetList.setAssets( finalAssetList );

      return taskResult;
   }
}
