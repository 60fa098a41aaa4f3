/*
 * Attaches a rollover GIF file to an asset's rendition content and saves it. The task works on an
 * asset entity that the caller passes in, or that it looks up from the rollover data's asset id.
 * It builds a new content record for the file, names it with a freshly generated id and stores it
 * as the rendition's video rollover content. It then persists the whole entity through
 * SaveRenditionContentInfoTask.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.SaveRenditionContentInfoTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.video.VideoRolloverData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveVideoRolloverDataTask  extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(SaveVideoRolloverDataTask.class);
	/**
	 * Must be non-null before execution; its asset id and rollover file are both read in
	 * executeTask.
	 */
	private VideoRolloverData videoRolloverData;
	/**
	 * Can be null at construction; executeTask then looks it up and keeps the result in this
	 * field.
	 */
	private AssetEntity assetEntity;

	/**
	 * With this constructor the asset entity is fetched by asset id at execution time.
	 */
	public SaveVideoRolloverDataTask(VideoRolloverData videoRolloverData) {
		this.videoRolloverData = videoRolloverData;
	}
	
	public SaveVideoRolloverDataTask(VideoRolloverData videoRolloverData, AssetEntity assetEntity) {
		this.videoRolloverData = videoRolloverData;
		this.assetEntity = assetEntity;
	}
	
	/**
	 * Only the rollover data is checked here; a missing entity is handled in executeTask.
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("videoRolloverData", videoRolloverData);
	}
	

	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		// The lookup happens only when no entity was supplied, so a passed-in entity is never
		// re-read.
		if(assetEntity == null){
			RetrieveAssetTask retrieveAssetTask = new RetrieveAssetTask(videoRolloverData.getAssetId());
			assetEntity = retrieveAssetTask.execute(request, session).getResultObject();
		}		

		// If the entity or its asset is null, nothing is saved and an empty result is still
		// returned, with no error.
		if (assetEntity != null) {
			Asset asset = assetEntity.getAsset();
			if (asset != null) {
				RenditionContentInfo renditionContentInfo = asset.getRenditionContent();
				// An asset without rendition content gets a new, empty one so the rollover can be
				// attached to it.
				if (renditionContentInfo == null) {
					renditionContentInfo = new RenditionContentInfo();
					asset.setRenditionContent(renditionContentInfo);
				}

				ContentInfo contentInfo = new ContentInfo();
				// A fresh id is generated on every run, so saving twice produces two distinct
				// content records.
				contentInfo.setId(TeamsIdUtil.generateUniqueId());

				String contentManagerId = SystemSettingTaskHelper
						.getSystemSetting("IMPORT", "SERVER",
								"VIDEO_ROLLOVER_CONTENT_MANAGER_ID");
				// The content manager id is only set when the IMPORT/SERVER setting exists;
				// otherwise it stays unset.
				if (contentManagerId != null) {
					contentInfo.setContentManagerId(new TeamsIdentifier(contentManagerId));
				}

				String contentFilePath = videoRolloverData.getRolloverContentFile().getAbsolutePath();
				String contentFilename = videoRolloverData.getRolloverContentFile().getName();
				contentInfo.setContentPath(contentFilePath);
				contentInfo.setName(contentFilename);
				// The MIME type and the extension below are fixed to GIF whatever the supplied
				// file actually is.
				contentInfo.setMimeType("image/gif");

				ContentData contentData = new ContentData();
				contentData.setFile(videoRolloverData.getRolloverContentFile());
				contentInfo.setContentData(contentData);
				// The file is flagged as temporary content data.
				contentData.setTempFile(true);

				// The stored file name is the generated id plus a fixed suffix, e.g. id "a1b2"
				// gives "a1b2_rollover.gif".
				StringBuilder nameBuilder = new StringBuilder(100);
				nameBuilder.append(contentInfo.getId().asString());
				nameBuilder.append("_");
				nameBuilder.append("rollover");
				nameBuilder.append(".").append("gif");

				contentInfo.setContentFileName(nameBuilder.toString());
				// This replaces any rollover content already on the rendition info.
				renditionContentInfo.setVideoRolloverContent(contentInfo);

				List<AssetEntity> assetEntities = new ArrayList<AssetEntity>();
				assetEntities.add(assetEntity);
				// The save task takes a list, so the single entity is wrapped in a one-element
				// list.
				SaveRenditionContentInfoTask saveRenditionContentInfoTask = new SaveRenditionContentInfoTask(assetEntities);
				saveRenditionContentInfoTask.execute(request, session);
				log.debug("Saved video roll over content successfully. Asset id - " + videoRolloverData.getAssetId().asString());
			}
		}
	    
        log.trace("<<executeTask()");
		return new TaskResult<Void>();
	}
}
