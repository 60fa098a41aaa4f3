/*
 * Returns one page of video transcode job details matching a status-based retrieval request. It
 * hands the request, startIndex and count to the VideoTranscodeJobStorageManager singleton
 * together with the task request's storage context. validateRequestAndParameters requires a
 * non-null retrieval request, and the paging values are passed through unchecked.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.entity.VideoTranscodeJobStorageManager;
import com.eldanex.video.VideoJobRetrievalRequest;
import com.eldanex.video.transcode.helper.VideoJobDetail;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveVideoJobByStatusTask extends TeamsTask<List<VideoJobDetail>> {

	private static Log log = LogFactory.getLog( RetrieveVideoJobByStatusTask.class );

	private VideoJobRetrievalRequest retrievalRequest;
	private int startIndex =0;
	private int count = 0;
	
	public RetrieveVideoJobByStatusTask(VideoJobRetrievalRequest retrievalRequest,int startIndex, int count) {
		super();
		this.retrievalRequest = retrievalRequest;
		this.startIndex=startIndex;
		this.count=count;

	}

	@Override
	protected TaskResult<List<VideoJobDetail>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>RetrieveVideoJobByStatusTask");
		
		// The empty list created here is replaced by the list the storage manager returns, and
		// that returned list becomes the result object.
		List<VideoJobDetail>      videoJobList = new ArrayList<VideoJobDetail>();
		TaskResult<List<VideoJobDetail>> result = new TaskResult<List<VideoJobDetail>>();
		
		videoJobList = VideoTranscodeJobStorageManager.getInstance().retrieveAllTranscodeJobsByStatus(retrievalRequest,this.startIndex,this.count,request.getStorageContext());
		
		log.trace("<<RetrieveVideoJobByStatusTask");
		
		result.setResultObject(videoJobList);
		
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only the retrieval request is checked; a negative startIndex or count reaches the
		// storage manager as given.
		assertParameterNotNull("retrievalRequest", retrievalRequest);

	}

}
