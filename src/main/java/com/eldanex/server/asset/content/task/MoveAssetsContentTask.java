/*
 * Starts an asynchronous asset content move and returns its job id as the task result. executeTask
 * retrieves the source content manager when one is given and always the destination one, then
 * reuses the request's job id if it is non-null and non-zero or otherwise takes the next SYS_SEQ
 * sequence value. It publishes a content-move-started event carrying the Base64-encoded serialized
 * request on the event topic, then queues a move message holding the login name, job id,
 * serialized request and serialized asset id array. validateRequestAndParameters requires the move
 * request, its destination content manager and a non-empty asset id list.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentMoveRequest;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This implementation uses JMS to forward a request through a queue.
 */
public class MoveAssetsContentTask extends TeamsTask<String> {

	private static final Log log = LogFactory.getLog(MoveAssetsContentTask.class);
	/**
	 * Database sequence that supplies a job id when the request brings none.
	 */
	private static final String SYS_SEQ = "SYS_SEQ";

	private AssetContentMoveRequest assetContentMoveRequest;
	private List<AssetIdentifier> assetIds;

	public MoveAssetsContentTask(List<AssetIdentifier> assetIds, AssetContentMoveRequest assetContentMoveRequest) {

		this.assetContentMoveRequest = assetContentMoveRequest;
		this.assetIds = assetIds;

	}

	@Override
	protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>MoveAssetsContentTask()");
		TaskResult<String> result = new TaskResult<String>();

		TeamsIdentifier sourceContentManager = assetContentMoveRequest.getSourceContentManager();
		TeamsIdentifier destinationContentManager = assetContentMoveRequest.getDestinationContentManager();

		// The source content manager is optional; the retrieved entities for source and
		// destination are not used afterwards.
		if (sourceContentManager != null) {
			log.debug("Retrieving source content manager with id:" + sourceContentManager.asString());
			ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(
					sourceContentManager, request.getStorageContext());
		}

		// No null check on the destination because validateRequestAndParameters asserts it is
		// present.
		log.debug("Retrieving destination content manager with id:" + destinationContentManager.asString());
		ContentManagerEntityStorageManager.getInstance().retrieveContentManagerEntityWithId(
				destinationContentManager, request.getStorageContext());

		try {
			long jobId = 0;
			// A job id of 0 counts as missing, so it gets a fresh sequence value; a request with
			// job id 42 keeps it and the result is "42".
			if (assetContentMoveRequest.getJobId() != null && assetContentMoveRequest.getJobId() != 0) {
				jobId = assetContentMoveRequest.getJobId();
			} else {
				jobId = SequenceUtil.getNextValueInSequence(SYS_SEQ, request.getStorageContext()
						.getJDBCConnection());
			}

			String assetMoveJobId = String.valueOf(jobId);

			Event teamsEvent = null;

			log.info("Sending asset content move started event for the job:" + assetMoveJobId);

			teamsEvent = new Event(EventConstants.EventContextType.INFO, 8,
					EventConstants.ASSET_CONTENT_MOVE_STARTED);

			teamsEvent.setObjectData(assetMoveJobId, "Asset Content Move:" + assetMoveJobId, "CONTENT");
			teamsEvent.setMessage("Asset content move started event for the job:" + assetMoveJobId);

			// The event stores the request as Base64 text from getEncodedStringFromObject, while
			// the queue message below stores the raw serialized bytes under the same key.
			NameValue[] eventCustomValues = new NameValue[] { new NameValue(
					"PARAMETER__ASSET_CONTENT_MOVE_REQUEST",
					getEncodedStringFromObject(assetContentMoveRequest)) };
			teamsEvent.setData(eventCustomValues);

			Map<String, Object> eventMap = EventUtils.createEventMap(teamsEvent, session.getUserId()
					.asString());

			ArrayList<Map<String, Object>> msgList = new ArrayList<Map<String, Object>>(1);
			msgList.add(eventMap);

			// The start event goes to the topic before the move message is queued.
			JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
					EventConstants.TEAMS_EVENT_TOPIC, "Teams Event", msgList, true, true);

			// add the message to queue
			log.info("Sending message to move assets content asynchronously for the job:"
					+ assetMoveJobId);

			Map<String, Object> messageMap = new HashMap<String, Object>();
			messageMap.put("MessageUserLoginName", session.getLoginName());
			messageMap.put("ASSET_CONTENT_MOVE_JOB_ID", assetMoveJobId);
			messageMap.put("PARAMETER__ASSET_CONTENT_MOVE_REQUEST",
					ObjectSerializationUtils.serializeObject(assetContentMoveRequest));
			// The list is turned into an array before serialization, so the queue message holds an
			// AssetIdentifier[] rather than a List.
			messageMap.put("PARAMETER__ASSET_ID_LIST",
					ObjectSerializationUtils.serializeObject(assetIds.toArray(new AssetIdentifier[] {})));

			JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
					MessageConstants.QUEUE_NAME__MOVE_ASSET_CONTENT,
					"MESSAGE_TYPE__MOVE_ASSET_CONTENT",
					JmsUtil.buildMessageListForOneMessageMap(messageMap), false, true);

			log.trace("<<MoveAssetsContentTask()");
			result.setResultObject(assetMoveJobId);
			return result;
		} catch (IOException e) {
			throw new BaseTeamsException("message.error.common.internal-processing-error", "An error occured while processing message for assets content move job.", e);
		}catch (BaseTeamsException e) {
			throw e;
		}
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		assertParameterNotNull("AssetContentMoveRequest", assetContentMoveRequest);
		assertParameterNotNull("DestinationContentManager", assetContentMoveRequest
				.getDestinationContentManager());

		assertParameterNotNull("AssetIds", assetIds);
		// An empty id list is rejected here with this message.
		assertParameter("AssetIds", assetIds.size() > 0, "Atleast one asset id should be specified");

	}

	private String getEncodedStringFromObject(Serializable object) throws IOException {
		byte[] resultBytes = null;

		resultBytes = ObjectSerializationUtils.serializeObject(object);

		// encodeBase64 produces unchunked output, and the String is built with the platform
		// default charset.
		byte[] b64 = Base64.encodeBase64(resultBytes);
		return new String(b64);
	}

}
