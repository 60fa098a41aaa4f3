/*
 * Loads the stored media analysis insights for one video or audio asset and returns them together
 * in a VideoInsights object. executeTask first needs a non-empty list of metadata model ids for
 * the media analysis video field group. It then loads the asset and rejects it unless the asset's
 * model id is in that list and its content type is VIDEO or AUDIO. Each insight category is read
 * from MediaAnalysisStorageManager only when the request flags ask for that category or for all
 * insights. Face entries need a second lookup through RetrieveContentInfoTask to attach thumbnail
 * content info.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.RetrieveContentInfoTask;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataModelsByFieldGroupTask;
import com.weldero.mediaanalysis.video.Appearance;
import com.weldero.mediaanalysis.video.VideoBrandInfo;
import com.weldero.mediaanalysis.video.VideoFaceInfo;
import com.weldero.mediaanalysis.video.VideoInsightRequest;
import com.weldero.mediaanalysis.video.VideoInsights;
import com.weldero.mediaanalysis.video.VideoSentimentsInfo;
import com.weldero.mediaanalysis.video.VideoSpeechText;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;
import com.weldero.server.mediaanalysis.entity.VideoBrandInfoEntity;
import com.weldero.server.mediaanalysis.entity.VideoFaceInfoEntity;
import com.weldero.server.mediaanalysis.entity.VideoKeywordsEntity;
import com.weldero.server.mediaanalysis.entity.VideoLabelsEntity;
import com.weldero.server.mediaanalysis.entity.VideoSentimentsEntity;
import com.weldero.server.mediaanalysis.entity.VideoSpeechTextEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task request to load VideoInsights info for a media asset.
 * The thumbnails for VideoFaceInfo are loaded after fetch insights.
 */

public class RetrieveMediaAnalysisVideoInsightsTask extends TeamsTask<VideoInsights>{
    
    private static final Log log = LogFactory.getLog( RetrieveMediaAnalysisVideoInsightsTask.class);
    /**
     * Asset whose insights are loaded; it is the key for every storage-manager read and must be
     * non-null, as validateRequestAndParameters checks.
     */
    private AssetIdentifier assetId = null;
    /**
     * Which insight categories to load. When this is null, executeTask replaces it with a load-all
     * request and stores that on the instance, so a later run of the same task object also loads
     * everything.
     */
    VideoInsightRequest videoInsightRequest = null;
    
    /*
     * This Task retrieves all video insights of an asset.
     */
    public RetrieveMediaAnalysisVideoInsightsTask(AssetIdentifier assetId) {
        // No request is stored here, so executeTask falls back to loading every category.
        this.assetId = assetId;
    }
    
    /*
     * This Task retrieves the requested video insights of an asset.
     * @VideoInsightRequest object
     */    
    public RetrieveMediaAnalysisVideoInsightsTask(AssetIdentifier assetId, VideoInsightRequest videoInsightRequest) {
        this.assetId = assetId;
        this.videoInsightRequest = videoInsightRequest;
    }   
       
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException 
    {
        // Only the asset id is checked; a null videoInsightRequest is allowed and means all
        // insights.
        super.assertParameterNotNull("assetId", this.assetId);
    }

    @Override
    protected TaskResult<VideoInsights> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>RetrieveMediaAnalysisVideoInsightsTask");
        // Check field group
        RetrieveMetadataModelsByFieldGroupTask fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask("ELDANEX.CATEGORY.MEDIA ANALYSIS VIDEO");
        // The result object is cast without a type argument. Its elements are compared below with
        // the asset's legacy model id, so they are used as the model ids of the field group.
        List<Integer> fieldGroupToModelList = (List)fieldGroupToModelMapTask.execute(request, session).getResultObject();
        // A null or empty list means no model uses the field group, and the task ends with the
        // exception in the else branch instead of reading any insights.
        if (fieldGroupToModelList != null && fieldGroupToModelList.size() > 0)
        {
            // make sure asset exists
            AssetDataLoadRequest dataRequest = new com.eldanex.asset.services.AssetDataLoadRequest();
            AssetIdentifier[] assetIdentifiers = { this.assetId };
            RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask(assetIdentifiers, dataRequest);
            // Loads the one asset named by assetId with a default data request; the loop below
            // checks each entity returned.
            AssetEntity[] assetEntity = task.execute(request, session).getResultObject();
            
            // make sure asset field group matches get its model name
            for (AssetEntity asset : assetEntity)
            {
                // Because && binds tighter than ||, this reads as: the model id is not in the
                // list, or the content type is neither VIDEO nor AUDIO. For example, an AUDIO
                // asset whose model id is in the list passes, while a VIDEO asset of an unlisted
                // model fails.
                if (!fieldGroupToModelList.contains(asset.getAsset().getLegacyModelId()) || 
                        (!asset.getContentType().equals("VIDEO")) &&
                        (!asset.getContentType().equals("AUDIO")))
                {
                    throw new BaseTeamsException("ComponentMsg131126", "Invalid asset Id to retreive video insights " + this.assetId);
                }
            }
            VideoInsights videoInsights = null;
            // The request must be set before the flag checks below, which call it without a null
            // check.
            if(videoInsightRequest == null)
            {
                videoInsightRequest = new VideoInsightRequest();
                videoInsightRequest.setLoadAllInsights(true);
            }
                
            try
            {
                // Categories that are not requested are left unset on this object.
                videoInsights = new VideoInsights();
                //Load labels of video
                if(videoInsightRequest.isLoadAllInsights() || videoInsightRequest.isLoadLabels())
                {
                    List<VideoLabelsEntity> labelsEntities = MediaAnalysisStorageManager.getInstance().retrieveVideoLabels(assetId, request.getStorageContext());
                    Map<String, List<Appearance>> labelsMap = null;
                    // Labels and keywords call their setter only when entities exist, so otherwise
                    // the field keeps the VideoInsights default. The later categories are instead
                    // set to null explicitly.
                    if(labelsEntities != null && labelsEntities.size() > 0)
                    {
                        labelsMap= new HashMap<String, List<Appearance>>(labelsEntities.size());
                        for(VideoLabelsEntity entity : labelsEntities)
                        {
                            // Keyed by label name, so two entities with the same name keep only
                            // the later one's appearances.
                            labelsMap.put(entity.getName(), entity.getAppearancesList());
                        }
                        videoInsights.setLabels(labelsMap);
                    }
                }
                
                //Load keywords of video
                if(videoInsightRequest.isLoadAllInsights() || videoInsightRequest.isLoadKeywords())
                {
                    List<VideoKeywordsEntity> keywordsEntities =  MediaAnalysisStorageManager.getInstance().retrieveVideoKeywords(assetId, request.getStorageContext());
                    Map<String, List<Appearance>> keywordsMap = null;
                    if(keywordsEntities != null && keywordsEntities.size() > 0)
                    {
                        keywordsMap = new HashMap<String, List<Appearance>>(keywordsEntities.size());
                        for(VideoKeywordsEntity entity : keywordsEntities)
                        {
                            // As with labels, a repeated keyword name replaces the earlier entry.
                            keywordsMap.put(entity.getName(), entity.getAppearancesList());
                        }
                        videoInsights.setKeywords(keywordsMap);
                    }
                }
                
                //Load sentiments of video
                if(videoInsightRequest.isLoadAllInsights() || videoInsightRequest.isLoadSentiments())
                {
                    List<VideoSentimentsEntity> sentimentsEntities =  MediaAnalysisStorageManager.getInstance().retrieveVideoSentiments(assetId, request.getStorageContext());
                    List<VideoSentimentsInfo> sentimentsInfo = null;
                    if(sentimentsEntities != null && sentimentsEntities.size() > 0)
                    {
                        sentimentsInfo = new ArrayList<VideoSentimentsInfo>(sentimentsEntities.size());
                        for(VideoSentimentsEntity entity: sentimentsEntities)
                        {
                            sentimentsInfo.add(entity.getSentimentsInfo());
                        }
                    }
                    // Passes null when no sentiment entities were stored.
                    videoInsights.setSentiments(sentimentsInfo);
                }

                // Load face info for video which include the thumbnail content info as a stream
                if(videoInsightRequest.isLoadAllInsights() || videoInsightRequest.isLoadFaces())
                {
                    List<VideoFaceInfoEntity> faceInfoEntities =  MediaAnalysisStorageManager.getInstance().retrieveVidoFacesInfo(assetId, request.getStorageContext());
                    List<VideoFaceInfo> faceInfoList = null;
                    if(faceInfoEntities != null && faceInfoEntities.size() > 0)
                    {
                        faceInfoList = new ArrayList<VideoFaceInfo>(faceInfoEntities.size());
                        
                        /* The insight API does not provide thumbnail content info. So task needs to make two calls.
                         * First to gather the VideoFaceInfo and thumnail ids.
                         * Second to gather the thumbnail content info and assemble it in the list.
                         */
                        
                        // Gather a map of all the VideoFaceInfo that have thumbnails and a list of all VideoFaceInfo without thumbnails (unlinked faces)
                        Map<TeamsIdentifier, VideoFaceInfo> mapVideoFaceInfoWithValidThumbnail = new HashMap<TeamsIdentifier, VideoFaceInfo>();
                        List<VideoFaceInfo> listVideoFaceInfoWithNoThumbnail = new ArrayList<VideoFaceInfo>();
                        for(VideoFaceInfoEntity entity: faceInfoEntities)
                        {
                            VideoFaceInfo faceInfo = entity.getVideofaceInfo();
                            if(entity.getThumbnailObjectId() != null)
                            {
                                // Keyed by thumbnail object id so that the content info returned
                                // later can be matched back to its face. If two faces share a
                                // thumbnail id, only the later one stays in the map.
                                mapVideoFaceInfoWithValidThumbnail.put(entity.getThumbnailObjectId(), faceInfo);
                            } else
                            {
                                // unlinked faces
                                listVideoFaceInfoWithNoThumbnail.add(faceInfo);
                            }
                        }
                        
                        // Add VideoFaceInfo with thumbnails the list, if we have any
                        if(mapVideoFaceInfoWithValidThumbnail != null && mapVideoFaceInfoWithValidThumbnail.size() > 0)
                        {
                            //Retrieving contentinfo of thumbnails
                            RetrieveContentInfoTask thumbnailInfoTask = new RetrieveContentInfoTask(mapVideoFaceInfoWithValidThumbnail.keySet().stream().collect(Collectors.toList()));
                            // One content-info lookup covers every thumbnail id collected above.
                            TaskResult result = thumbnailInfoTask.execute(request, session);
                            ContentInfoEntity[] infoEntity = (ContentInfoEntity[])result.getResultObject();
                            if (infoEntity != null && infoEntity.length != 0)
                            {
                                // Faces are added in the order the content info entries come back.
                                // For entities A (thumbnail t1), B (no thumbnail) and C (thumbnail
                                // t2), the list ends as A and C in that returned order, followed
                                // by B.
                                for (ContentInfoEntity contentInfoEntity : infoEntity)
                                {
                                    // An entry without content info has no id to match, so no face
                                    // is added for it.
                                    if(contentInfoEntity.getContentInfo() != null)
                                    {
                                    	TeamsIdentifier objectId = contentInfoEntity.getContentInfo().getId();
                                        VideoFaceInfo videoFaceInfo = mapVideoFaceInfoWithValidThumbnail.get(objectId);
                                        videoFaceInfo.setThumbnailInfo(contentInfoEntity.getContentInfo());
                                        faceInfoList.add(videoFaceInfo);                                        
                                    }
                                }
                            }
                        }
                        
                        // Add VideoFaceInfo without thumbnails to the list, if we have any
                        if(listVideoFaceInfoWithNoThumbnail != null && listVideoFaceInfoWithNoThumbnail.size() > 0)
                        {
                            // Faces without thumbnails always follow the faces with thumbnails.
                            faceInfoList.addAll(listVideoFaceInfoWithNoThumbnail);
                        }
                    }
                    // Null when no face entities were stored.
                    videoInsights.setFaces(faceInfoList);
                }

                //Load brands info of video
                if(videoInsightRequest.isLoadAllInsights() || videoInsightRequest.isLoadBrands())
                {
                    List<VideoBrandInfoEntity> brandInfoEntities =  MediaAnalysisStorageManager.getInstance().retrieveVideoBrandsInfo(assetId, request.getStorageContext());
                    List<VideoBrandInfo> brandInfoList = null;
                    // Brands and speech text follow the sentiments pattern: entities are unwrapped
                    // in stored order, and the setter gets null when there are none.
                    if(brandInfoEntities != null && brandInfoEntities.size() > 0)
                    {
                        brandInfoList = new ArrayList<VideoBrandInfo>(brandInfoEntities.size());
                        for(VideoBrandInfoEntity entity : brandInfoEntities)
                        {
                            brandInfoList.add(entity.getVideoBrandInfo());
                        }
                    }
                    videoInsights.setBrands(brandInfoList);
                }
                
                //Load video speech text.
                if(videoInsightRequest.isLoadAllInsights() || videoInsightRequest.isLoadSpeechText())
                {
                    List<VideoSpeechTextEntity> speechTextEntities =  MediaAnalysisStorageManager.getInstance().retrieveVideoSpeechText(assetId, request.getStorageContext());
                    List<VideoSpeechText> speechTextList = null;
                    if(speechTextEntities != null && speechTextEntities.size() > 0)
                    {
                        speechTextList = new ArrayList<VideoSpeechText>(speechTextEntities.size());
                        for(VideoSpeechTextEntity entity : speechTextEntities)
                        {
                            speechTextList.add(entity.getVideoSpeechText());
                        }
                    }
                    videoInsights.setSpeechText(speechTextList);
                }
                log.debug("<<<RetrieveMediaAnalysisVideoInsightsTask");
            }
            catch(IOException e)
            {
                // An IOException from any storage-manager read stops the whole load. It is
                // reported with the same message code as the validation errors and keeps the
                // original cause.
                throw new BaseTeamsException("ComponentMsg131126", "Error whole loading video insights " + assetId,e );
            }
                     
            TaskResult<VideoInsights> result = new TaskResult<VideoInsights>();
            result.setResultObject(videoInsights);
            return result;
        } 
        else
        {
            // Reached only when the field-group lookup returned no model ids.
            throw new BaseTeamsException("ComponentMsg131126", "No metadata found to retreive video insights for asset: " + this.assetId);
        }           

    }  
}
