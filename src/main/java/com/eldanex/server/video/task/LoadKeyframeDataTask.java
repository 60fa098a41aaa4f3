/*
 * Loads the raw data of one or more keyframe contents into memory. Content ids come from the
 * constructor, either a single id or the object ids of keyframe entities; executeTask runs a
 * RetrieveContentTask for each id in turn, asking for byte-array data, and returns the collected
 * ContentData list in id order.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.task.RetrieveContentTask;
import com.eldanex.server.video.entity.VideoKeyframeEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadKeyframeDataTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(LoadKeyframeDataTask.class);

    private List<TeamsIdentifier> _contentIdList = new ArrayList<TeamsIdentifier>();    

    public LoadKeyframeDataTask(TeamsIdentifier contentId)
    {
        _contentIdList.add(contentId);
    }
    
    /**
     * Keeps only each keyframe's object id; an empty list yields an empty result list later, and a
     * null list makes this loop throw NullPointerException.
     */
    public LoadKeyframeDataTask(List<VideoKeyframeEntity> keyFrameEntityList)
    {
    	for(VideoKeyframeEntity videoKeyframeEntity:keyFrameEntityList)
    	{
    		_contentIdList.add(videoKeyframeEntity.getVideoKeyframe().getObjectId());
    	}
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
       
    }

    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>>ExecuteTask - LoadKeyframeDataTask");

        List<ContentData> contentDataList = new ArrayList<ContentData>();
        for(TeamsIdentifier contentId : _contentIdList )
        {
            // With a byte-array source the destination file and data request are passed as null.
            ContentData.ContentDataSource contentDataSource = ContentData.ContentDataSource.BYTE_ARRAY;
            File destinationFile = null;
            ContentDataRequest dataRequest = null;
            RetrieveContentTask fetchContentTask = 
               new RetrieveContentTask(contentId,contentDataSource,destinationFile, dataRequest);
            // The nested task runs with this task's request and session; if it throws, the
            // exception leaves executeTask and no partial list is returned.
            TaskResult taskResult = fetchContentTask.execute(request, session);
            ContentData contentData =(ContentData) taskResult.getResultObject();
            // Results are added even when null, so once the loop completes the output list matches
            // the id list in size and order.
            contentDataList.add(contentData);
        }
        
        
        TaskResult result = new TaskResult();
        result.setResultObject(contentDataList);
        
        log.trace("<<<ExecuteTask - LoadKeyframeDataTask");
        return result;
    }
}
