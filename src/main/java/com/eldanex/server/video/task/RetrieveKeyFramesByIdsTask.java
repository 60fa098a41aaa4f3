/*
 * Looks up video keyframes by their identifiers and returns them as a list of VideoKeyframe
 * objects. executeTask turns the identifiers into strings and loads the keyframe entities in one
 * storage call. If asked, loadKeyframeContentInfo then attaches content info fetched in a single
 * batch. loadKeyframeContentData then fetches each keyframe's content through its own
 * RetrieveContentTask. The two constructor flags decide the content source, and whether content
 * info and thumbnails are filled in.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.RetrieveContentTask;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;
import com.eldanex.server.video.util.VideoKeyFrameUtil;
import com.eldanex.video.VideoKeyframe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Goal: Retrives Key Frames by keframe ids .
 *
 */
public class RetrieveKeyFramesByIdsTask extends TeamsTask<List<VideoKeyframe>> {

   private static final Log log = LogFactory.getLog(RetrieveKeyFramesByIdsTask.class);

   /**
    * Identifiers of the keyframes to fetch; validateRequestAndParameters rejects the task when
    * this is null or empty.
    */
   private List<TeamsIdentifier> keyFrameIdList;

   /**
    * When true, content is fetched as a byte array instead of by URL.
    */
   private boolean includeBytes;

   /**
    * When true, content info is attached to each keyframe and its thumbnail is set from the
    * fetched content bytes.
    */
   private boolean includeContentInfo;

   /**
    * Keeps the caller's list itself, so changes made to that list before the task runs are seen by
    * it.
    */
   public RetrieveKeyFramesByIdsTask(List<TeamsIdentifier> ketFrameIdList, boolean includeBytes, boolean includeContentInfo) {
      this.keyFrameIdList = ketFrameIdList;
      this.includeBytes = includeBytes;
      this.includeContentInfo = includeContentInfo;
   }

   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
      super.assertParameterNotNull(" Key Frame Id List is null ", keyFrameIdList);
      super.assertListNotEmpty(" Key Frame Id List is empty ", keyFrameIdList);
   }

   @Override
   protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
      log.trace(">>>RetrieveKeyFramesByIdTask");
      List<String> keyFrameIds = new ArrayList<String>();

      // get a list of keyFrameIds in string format
      for (TeamsIdentifier id : keyFrameIdList) {
         keyFrameIds.add(id.getTeamsId());
      }

      // One storage call covers all ids, using the storage context carried by the request.
      List<VideoKeyframeEntity> videoKeyframeEntityList =
              VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframeEntitiesByIds(keyFrameIds,
              request.getStorageContext());

      List<VideoKeyframeEntity> entityList = null;

      // Both branches leave entityList holding the same entity objects; the content-info path
      // returns a new list wrapping them after setting their content info.
      if (includeContentInfo) {
         // load the content info
         entityList = loadKeyframeContentInfo(videoKeyframeEntityList, request, session);
      } else {
         entityList = videoKeyframeEntityList;
      }
      // load the content data
      loadKeyframeContentData(entityList, request, session);

      VideoKeyFrameUtil videoKeyFrameUtil = new VideoKeyFrameUtil();
      // build videoKeyframe array
      VideoKeyframe[] videoKeyFrames = videoKeyFrameUtil.buildVideoKeyframeReturnArray(entityList);

      // convert the video key frames back to a List
      List<VideoKeyframe> videoKeyframeList = videoKeyFrameUtil.convertVideoKeyframArrayToList(videoKeyFrames);

      // Result code 0 marks success; failures surface as BaseTeamsException thrown by the storage
      // or content calls.
      TaskResult<List> taskResult = new TaskResult();
      taskResult.getResultDetails().setResultObject(videoKeyframeList);
      taskResult.getResultDetails().setResultCode(0);

      log.trace("<<<RetrieveKeyFramesByIdTask");
      return taskResult;
   }

   private void loadKeyframeContentData(List<VideoKeyframeEntity> videoKeyframeEntityList, TaskRequest request, SecuritySession session) throws BaseTeamsException {
      log.trace(">>>LoadKeyframeContentData");
      // prepare to load the content data
      RetrieveContentTask fetchContentTask = null;
      ContentData contentData = null;
      TaskResult taskResult = null;
      TeamsIdentifier contentId = null;
      // The source is chosen once and reused for every keyframe, for example includeBytes=false
      // gives URL for all of them.
      ContentData.ContentDataSource contentDataSource = ContentData.ContentDataSource.URL;
      if (includeBytes) {
         contentDataSource = ContentData.ContentDataSource.BYTE_ARRAY;
      }
      // Neither a destination file nor a data request is used; both stay null for every
      // RetrieveContentTask built below.
      File destinationFile = null;
      ContentDataRequest dataRequest = null;

      for (Object entityObj : videoKeyframeEntityList) {
         VideoKeyframeEntity entity = (VideoKeyframeEntity) entityObj;
         contentId = entity.getVideoKeyframe().getObjectId();

         // Keyframes without an object id get no content and are left as loaded.
         if (contentId != null) {
            if (log.isDebugEnabled()) {
               log.debug("Fetching keyframe content for Id [" + entity.getVideoKeyframe().getId().getTeamsId() + "] ...");
            }
            fetchContentTask =
                    new RetrieveContentTask(contentId, contentDataSource, destinationFile, dataRequest);
            // Each keyframe costs a separate content retrieval, so three keyframes with object ids
            // mean three task executions.
            taskResult = fetchContentTask.execute(request, session);
            contentData = (ContentData) taskResult.getResultObject();
            // Content data is attached only when the keyframe already carries content info, which
            // the includeContentInfo path sets beforehand.
            if (entity.getVideoKeyframe().getContentInfo() != null) {
               entity.getVideoKeyframe().getContentInfo().setContentData(contentData);
            }

            // explicitly set the thumnail to the bytes indocated if the content info flag is set
            if (includeContentInfo) {
               entity.getVideoKeyframe().setThumbnail(contentData.getContentBytes());
            }
            if (log.isDebugEnabled()) {
               log.debug("Succeeded in fetching keyframe content for Id [" + entity.getVideoKeyframe().getId().getTeamsId() + "].");
            }
         }
      }
      log.trace("<<<LoadKeyframeContentData");
   }

   /**
    * Fetches content info for every keyframe with an object id in one storage call and sets it on
    * each keyframe. It returns a new list holding the same entities in the same order; keyframes
    * without an object id are added unchanged.
    */
   private List<VideoKeyframeEntity> loadKeyframeContentInfo(List<VideoKeyframeEntity> videoKeyframeEntityList, TaskRequest request, SecuritySession session) throws BaseTeamsException {
      // first build list of contentInfo ids to be fetched
      TeamsIdentifier[] contentIds = new TeamsIdentifier[videoKeyframeEntityList.size()];

      // i counts filled slots, so ids are packed at the front; with three keyframes where the
      // middle one has no object id, slots 0 and 1 are filled and slot 2 stays null.
      int i = 0;
      for (VideoKeyframeEntity entity : videoKeyframeEntityList) {
         if (entity.getVideoKeyframe().getObjectId() != null) {
            contentIds[i] = entity.getVideoKeyframe().getObjectId();
            i += 1;
         }
      }

      // fetch the contentInfo info list in a single shot
      Map<TeamsIdentifier, ContentInfoEntity> map =
              ContentInfoEntityStorageManager.getInstance().retrieveContentInfoEntitiesById(contentIds, request.getStorageContext());
      // Sized to the input because every entity is added back, whether or not it had an object id.
      List<VideoKeyframeEntity> vidoVideoKeyframeEntityList = new ArrayList<VideoKeyframeEntity>(videoKeyframeEntityList.size());
      ContentInfo contentInfo = null;
      for (VideoKeyframeEntity entity : videoKeyframeEntityList) {

         // target video_keyfram
         VideoKeyframeEntity videoKeyframeEntity = entity;

         if (entity.getVideoKeyframe().getObjectId() != null) {

            // get contentInfo
            contentInfo = map.get(entity.getVideoKeyframe().getObjectId()).getContentInfo();
            // set contentInfo to video keyframe asset
            videoKeyframeEntity.getVideoKeyframe().setContentInfo(contentInfo);
         }

         // add back videokeyframe
         vidoVideoKeyframeEntityList.add(videoKeyframeEntity);
      }
      return vidoVideoKeyframeEntityList;
   }
}
