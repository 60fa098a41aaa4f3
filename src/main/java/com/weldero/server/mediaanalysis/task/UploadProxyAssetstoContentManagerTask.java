/*
 * Copies the proxy rendition of a video asset into a chosen content manager and returns the stored
 * content's info. The proxy is found by asset id, reloaded with its data as an input stream and
 * its storage attributes, renamed to its bare file name with kind OTHER, and passed to the content
 * manager retrieved by id. If the store reports that the content already exists, it is deleted and
 * stored again.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.EldanexContentManager;
import com.eldanex.server.content.task.RetrieveContentInfoAndDataTask;
import com.eldanex.server.content.task.RetrieveContentManagerTask;
import com.eldanex.server.video.task.GetProxyContentForVideoAssetTask;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class uploads the proxy content of a video asset to the Content Manager
 */
public class UploadProxyAssetstoContentManagerTask extends TeamsTask<ContentInfo> {
	private static final Log log = LogFactory.getLog(UploadProxyAssetstoContentManagerTask.class);
	private AssetIdentifier assetId;
	private TeamsIdentifier contentManagerId;

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("assetId", assetId);
		super.assertParameterNotNull("contentManagerId", contentManagerId);
	}

	public UploadProxyAssetstoContentManagerTask(AssetIdentifier assetId, TeamsIdentifier contentManagerId) {
		this.assetId = assetId;
		this.contentManagerId = contentManagerId;
	}

	@Override
	protected TaskResult<ContentInfo> executeTask(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>UploadProxyAssetstoContentManagerTask");
		ContentDataRequest dataRequest = new ContentDataRequest();
		// The same request object is reused for loading the proxy and for every store and delete
		// call below.
		dataRequest.setLoadStorageAttributes(true);
		ContentInfo contentInfo = null;
		EldanexContentManager contentManager = null;
		contentInfo = (ContentInfo) new GetProxyContentForVideoAssetTask(assetId, false).execute(taskRequest, session).getResultObject();
		// Without proxy content the task throws store-content-failed and stores nothing.
		if (contentInfo != null) {
			// Load the proxy content with its data as an input stream
			RetrieveContentInfoAndDataTask rTask = new RetrieveContentInfoAndDataTask(contentInfo.getId(),
					ContentData.ContentDataSource.INPUTSTREAM, null, dataRequest);
			contentInfo = rTask.execute(taskRequest, session).getResultObject();
			// Only the file name is kept, for both path and file name; for example a path ending
			// in proxy/clip.mp4 becomes clip.mp4.
			String fileName = FilenameUtils.getName(contentInfo.getContentPath());
			contentInfo.setContentFileName(fileName);
			contentInfo.setContentPath(fileName);
			contentInfo.setContentKind("OTHER");
			contentManager = new RetrieveContentManagerTask(contentManagerId).execute(taskRequest, session).getResultObject();
			ServerPluginResources resources = new ServerPluginResources(taskRequest.getStorageContext(), session);
			try {
				// If the store reports that the content already exists, the old content is deleted
				// and stored again. Any other BaseTeamsException is rethrown, and the task fails.
				contentManager.storeContent(contentInfo, dataRequest, resources);
			} catch (final BaseTeamsException e) {
				if (!"message.error.content.store-already-exists".equalsIgnoreCase(e.getMessageId())) {
					throw e;
				}
				try {
					if (e.getMessageId().equalsIgnoreCase("message.error.content.store-already-exists")) {
						contentManager.deleteContent(contentInfo, dataRequest, resources);
						contentManager.storeContent(contentInfo, dataRequest, resources);
					}
				} catch (final Throwable t) {
					// Any failure of the delete or the second store is wrapped in a new exception
					// built from the original already-exists exception, which becomes its cause.
					throw new BaseTeamsException(e.getMessage(), e.getLocalizedMessage(), e);
				}
			} catch (final IOException e) {
				// An IOException from the store is wrapped as store-content-failed, with the I/O
				// error in its text.
				throw new BaseTeamsException("message.error.content.store-content-failed", "io error: " + e, e);
			}
		} else {
			throw new BaseTeamsException("message.error.content.store-content-failed", "Proxy content not available ");
		}
		// The result holds the content info as it was sent to the store, with the shortened path
		// and the OTHER kind.
		TaskResult<ContentInfo> result = new TaskResult<ContentInfo>();
		result.setResultObject(contentInfo);
		log.debug("<<<UploadProxyAssetstoContentManagerTask");
		return result;
	}
}
