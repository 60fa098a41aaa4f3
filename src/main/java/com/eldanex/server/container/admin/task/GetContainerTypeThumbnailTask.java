/*
 * Returns the content info for a container type's preview or thumbnail image. executeTask first
 * loads the type through GetContainerTypeTask. It picks the preview id when the requested size is
 * PREVIEW and the thumbnail id for any other size, looks up that content info entity, and hands
 * its id to LoadContentInfoTask along with the caller's load and data requests. Both requests are
 * changed on the way: a missing requested format becomes FILE, and the data request receives the
 * content manager id of the loaded content. A type with no image id yields a result whose object
 * is null.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.container.admin.ContainerTypeAdminConstants;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.LoadContentInfoTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetContainerTypeThumbnailTask extends TeamsTask<ContentInfo> {

    private TeamsIdentifier _containerTypeId;
    private ContainerTypeAdminConstants.ThumbnailSize _thumbnailSize;
    /**
     * Changed by both validateRequestAndParameters and executeTask, so a caller reusing this
     * object will see the format set to FILE if it was missing.
     */
    private RenditionLoadRequest _loadRequest;
    /**
     * May be null; executeTask then replaces it with a fresh ContentDataRequest before it is read.
     */
    private ContentDataRequest _dataRequest;
    
    private static Log log = LogFactory.getLog(GetContainerTypeThumbnailTask.class);

    public GetContainerTypeThumbnailTask(TeamsIdentifier type,
	    ContainerTypeAdminConstants.ThumbnailSize thumbnailSize,
	    RenditionLoadRequest loadRequest, ContentDataRequest dataRequest) {
	_containerTypeId = type;
	_thumbnailSize = thumbnailSize;
	_loadRequest = loadRequest;
	_dataRequest = dataRequest;
    }

    @Override
    protected TaskResult<ContentInfo> executeTask(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {
	log.trace(">>executeTask");
	TaskResult<ContentInfo> result = new TaskResult<ContentInfo>();

	ContainerType _containerType = new GetContainerTypeTask(_containerTypeId
		.asString()).execute(request, session).getResultObject();

	// A null type from the lookup fails here, before any image id is read.
	super.assertParameterNotNull("Container type not exisits", _containerType);
	if (_loadRequest.getRequestedFormat() == null) {
	    _loadRequest.setRequestedFormat(ContentData.ContentDataSource.FILE);
	}

	_dataRequest = _dataRequest == null ? new ContentDataRequest() : _dataRequest;

	ContentInfoEntity contentEntity = null;

	if (_thumbnailSize.equals(ContainerTypeAdminConstants.ThumbnailSize.PREVIEW)) {
	    // Both the identifier and its inner teams id must be present; otherwise no lookup is done
	    // and contentEntity stays null.
	    if (_containerType.getPreviewId() != null
		    && _containerType.getPreviewId().getTeamsId() != null) {
		// load preview
		contentEntity = ContentInfoEntityStorageManager.getInstance()
			.retrieveContentInfoEntity(_containerType.getPreviewId(),
				_dataRequest.isLoadStorageAttributes(), request.getStorageContext());
	    }
	}
	else {
	    if (_containerType.getThumbNailId() != null
		    && _containerType.getThumbNailId().getTeamsId() != null) {
		contentEntity = ContentInfoEntityStorageManager.getInstance()
			.retrieveContentInfoEntity(_containerType.getThumbNailId(),
				_dataRequest.isLoadStorageAttributes(), request.getStorageContext());
	    }
	}

	if (contentEntity != null) {
	    // the container type holds no content manager id for its thumbnail and
	    // preview, so take it from the loaded content info

	    ContentInfo info = contentEntity.getContentInfo();
	    // This must be set before LoadContentInfoTask is built, since that task receives this same
	    // request object.
	    _dataRequest.setContentManagerId(info.getContentManagerId());

	    LoadContentInfoTask getContentInfo = new LoadContentInfoTask(contentEntity
		    .getEntityId(), _loadRequest, _dataRequest);
	    result = getContentInfo.execute(request, session);

	    // A failed inner load becomes an exception here, so an unsuccessful inner result is not
	    // passed back to the caller.
	    if (!result.isResultSuccessful()) {
		throw new BaseTeamsException(
			"message.error.container.type-unable-to-get-thumbnail-image",
			"Error loading content");
	    }
	}
	else {
	    result.setResultObject(null);
	}
	log.trace("<<executeTask");
	return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {
	super.assertParameterNotNull("Container Type", _containerTypeId);
	// This task only serves thumbnail loads, so a load request without the thumbnail flag is
	// rejected.
	super.assertParameter("_loadRequest", _loadRequest.isLoadThumbnail(),
		"Load thumbnail shoudl be true");
	_loadRequest.setRequestedFormat(_loadRequest.getRequestedFormat() == null
		? ContentData.ContentDataSource.FILE
		: _loadRequest.getRequestedFormat());
    }
}
