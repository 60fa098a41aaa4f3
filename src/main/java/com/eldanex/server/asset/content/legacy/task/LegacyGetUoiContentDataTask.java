/*
 * Builds one legacy UoiContentData for each asset that is not deleted. Each holds the asset id,
 * the master content size and manager id, the total object count and size in kilobytes, and, for
 * BITMAP assets, the image height and width. Content info for all assets comes from a single
 * RetrieveAssetContentInfoTask call, keyed by asset id. Bitmap dimensions come from a single
 * RetrieveMetadataTask over all task assets; it is fetched when the first BITMAP asset with
 * content info is met and then reused. If either sub-task fails, an exception built from the bulk
 * result details is thrown. Output follows the asset array order, with deleted assets left out.
 */
package com.eldanex.server.asset.content.legacy.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentInfoTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.UoiContentData;

/**
 * LegacyGetUoiContentDataTask collects content size information (and, for
 * BITMAP assets, image dimensions) for a set of assets and returns it as an
 * array of legacy UoiContentData objects.  Deleted assets are skipped.
 */
public final class LegacyGetUoiContentDataTask extends AssetTask
{
    private final static Log log = LogFactory.getLog(LegacyGetUoiContentDataTask.class);

    /**
     * @see AssetTask#AssetTask(AssetIdentifier[])
     */
    public LegacyGetUoiContentDataTask(AssetIdentifier[] ids)
    {
        super(ids);
    }

    @Override
    protected TaskResult executeTask(TaskRequest taskRequest,
                                     SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        super.loadAssetsAndSetAssetIds(taskRequest, true, session);

        // The assets and ids are read below as parallel arrays, using the same assetIdx.
        AssetEntity[] assets = super.getAssets();
        AssetIdentifier[] assetIds = super.getAssetIds();

        log.debug("Retrieving content data...");

        TaskResult contentResult = new RetrieveAssetContentInfoTask(assets)
                .execute(taskRequest, session);

        if (!contentResult.isResultSuccessful())
        {
            // Unlike the preview task, a failed sub-task here is thrown rather than returned as a
            // result.
            throw TeamsExceptionUtils.buildExceptionFromBulkResult(
                "ComponentMsg131134",
                "Unable to retrieve asset content",
                contentResult.getResultDetails());
        }

        AssetIdMap assetContentMap =
            (AssetIdMap)contentResult.getResultObject();

        // Lazy-build this map, it is expensive to obtain so only grab it if we
        // know at least one asset is an image.

        AssetIdMap imageMetaMap = null;

        // The debug check is read once, so the per-asset message is only concatenated when debug
        // logging is on.
        boolean debug = log.isDebugEnabled();

        // Iterate all asset data and load all image content.  Note that assets
        // which are image-aware, but not of the "BITMAP" content type, will
        // not be populated with the Image dimension information, as it only
        // applies to BITMAP asset types.

        ArrayList contentDataList = new ArrayList(assets.length);

        for (int assetIdx = 0; assetIdx < assets.length; assetIdx++)
        {
            if (debug)
            {
                log.debug("Processing asset " + assetIds[assetIdx]);
            }

            // Deleted assets aren't represented here, but obviously it's not
            // appropriate to throw an exception.

            if (assets[assetIdx].getAsset().isDeleted())
            {
                log.debug("Asset is deleted - not including in returned data.");
                continue;
            }

            UoiContentData contentData = new UoiContentData();
            // The entry is added before it is filled, so an asset with no content info still
            // appears with only its id set.
            contentDataList.add(contentData);

            contentData.setUoiId(assetIds[assetIdx].asString());

            AssetContentInfo info = (AssetContentInfo)assetContentMap
                    .getAssociatedObjectForAssetId(assetIds[assetIdx]);

            // When content info is missing, the sizes, count and dimensions stay unset.
            if (info != null)
            {
                int totalCount = 0;
                long totalSize = 0L;

                if (info.getMasterContent() != null)
                {
                    totalCount++;
                    long masterSize = info.getMasterContent().getContentSize();
                    totalSize += masterSize;
                    // Shifting right by 10 divides by 1024 and rounds down to whole kilobytes; for
                    // example, 5000 bytes becomes 4.
                    contentData.setMasterObjSize(masterSize >> 10);
                    contentData.setContentManagerId(info.getMasterContent().getContentManagerId());
                }

                if (info.getSupportingContent() != null)
                {
                    // Each supporting item counts once. For example, a master plus three
                    // supporting items gives a count of 4, and the size sums all four byte counts.
                    totalCount += info.getSupportingContent().length;

                    ContentInfo[] supporting = info.getSupportingContent();
                    for (int sIdx = 0; sIdx < supporting.length; sIdx++)
                    {
                        totalSize += supporting[sIdx].getContentSize();
                    }
                }

                contentData.setTotalObjCount(totalCount);
                // The total is shifted once, after summing, so it can exceed the sum of per-item
                // kilobytes. For example, two items of 600 bytes give 1200 >> 10 = 1, though each
                // item alone would round to 0.
                contentData.setTotalObjSize(totalSize >> 10);

                // The comparison is exact and case-sensitive, so other image-like content types
                // get no dimensions.
                if (assets[assetIdx].getAsset().getContentType().equals(
                    "BITMAP"))
                {
                    log.debug("Found image asset");

                    // Only obtain image data if we find at least one image
                    // asset in the task source.

                    if (imageMetaMap == null)
                    {
                        // Lazy-build any image metadata we wish to load.
                        // In this case, it is just dimensions data.

                        imageMetaMap =
                            retrieveImageMetadata(taskRequest, session);
                    }

                    // The lookup uses the asset's own id. The map covers every task asset because
                    // retrieveImageMetadata queries super.getAssets(), not just BITMAP ones.
                    MetadataCollection mc = (MetadataCollection)
                        imageMetaMap.getAssociatedObjectForAssetId(
                            assets[assetIdx].getAsset().getAssetId());

                    MetadataField heightField =
                        (MetadataField)mc.findElementById(
                            MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_HEIGHT);

                    MetadataField widthField =
                        (MetadataField)mc.findElementById(
                            MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_WIDTH);

                    // A missing or null-valued field leaves that dimension unset rather than
                    // writing zero.
                    if (heightField != null && !heightField.hasNullValue())
                    {
                        contentData.setImageHeight(heightField.getValue().getIntValue());
                    }

                    if (widthField != null && !widthField.hasNullValue())
                    {
                        contentData.setImageWidth(widthField.getValue().getIntValue());
                    }
                }
            }
            else
            {
                log.debug("Asset has no content.");
            }
        }

        TaskResult result = new TaskResult<UoiContentData[]>();
        // The typed array argument returns a UoiContentData[] that the cast accepts. Because
        // deleted assets are skipped, the array can be shorter than the input.
        result.setResultObject((UoiContentData[])contentDataList.toArray(
            new UoiContentData[contentDataList.size()]));

        log.trace("<<executeTask()");
        return result;
    }

    /**
     * Fetches only the bitmap height and width fields, for all task assets, and returns the
     * metadata map keyed by asset id. A failed fetch throws instead of returning a partial map.
     */
    private AssetIdMap retrieveImageMetadata(TaskRequest request,
                                             SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>retrieveImageMetadata()");

        // These two ids must match the fields looked up with findElementById in executeTask; any
        // other field is not loaded.
        TeamsIdentifier[] fieldIds = new TeamsIdentifier[]
          {
            MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_HEIGHT,
            MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_WIDTH
          };

        TaskResult metaResult = new RetrieveMetadataTask(super.getAssets(),
            fieldIds).execute(request, session);

        if (!metaResult.isResultSuccessful())
        {
            throw TeamsExceptionUtils.buildExceptionFromBulkResult(
                "ComponentMsg131114",
                "Unable to retrieve metadata",
                metaResult.getResultDetails());
        }

        log.trace("<<retrieveImageMetadata()");
        return (AssetIdMap)metaResult.getResultObject();
    }
}
