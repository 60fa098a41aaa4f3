/*
 * Stores an image as new content and records its id on a container type, in either the preview
 * slot or the thumbnail slot. runTask first loads the container type through GetContainerTypeTask
 * and tags the content with its kind. prepareNewContentInfo then fills in the content manager, a
 * fresh id and a name, and StoreNewContentTask persists the content. Finally the new id is set on
 * the container type, which is saved through ContainerStorageManager, and the stored ContentInfo
 * is returned.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.container.admin.ContainerTypeAdminConstants;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.ContainerTypeEntity;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.task.StoreNewContentTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that stores a thumbnail or preview image for a container type.
 */
public class SetContainerTypeThumbnailTask extends SysadminOnlyTask<ContentInfo> {

    private TeamsIdentifier _containerTypeId;
    private ContentInfo _thumbNailContent;
    /**
     * May be null; prepareNewContentInfo then takes the content manager from system settings
     * instead of from this request.
     */
    private ContentDataRequest _contentDataRequest;
    /**
     * Only PREVIEW selects the preview slot; any other size is handled as a thumbnail, both for
     * the content kind and for the id field that is set.
     */
    private ContainerTypeAdminConstants.ThumbnailSize _thumbnailSize;
    private static final Log log = LogFactory.getLog(SetContainerTypeThumbnailTask.class);

    /**
     * Constructor
     *
     * @param type - Id of the container type
     */
    public SetContainerTypeThumbnailTask(TeamsIdentifier type, ContentInfo thumbNailContent, ContentDataRequest contentDataRequest, ContainerTypeAdminConstants.ThumbnailSize thumbnailSize) {
        _containerTypeId = type;
        _thumbNailContent = thumbNailContent;
        _contentDataRequest = contentDataRequest;
        _thumbnailSize = thumbnailSize;
    }

    @Override
    protected TaskResult<ContentInfo> runTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        ArrayList<ContentInfo> nuContentInfoList = null;
        ContentInfo storedContentResult = null;
        List<ContentInfoEntity> contentInfoEntities = null;
        ContainerTypeEntity containerTypeEntity = null;
        TeamsIdentifier thumbNailId = null;
        List<ContainerTypeEntity> entities = null;
        // Look up the container type
        ContainerType _containerType = new GetContainerTypeTask(_containerTypeId.asString())
                .execute(request, session).getResultObject();
        super.assertParameterNotNull("Container Type", _containerType);
        if (_thumbNailContent != null) {
            boolean isPreview = _thumbnailSize.equals(ContainerTypeAdminConstants.ThumbnailSize.PREVIEW);
            boolean isThumbnail = _thumbnailSize.equals(ContainerTypeAdminConstants.ThumbnailSize.THUMBNAIL);
            nuContentInfoList = new ArrayList<ContentInfo>();
            nuContentInfoList.add(_thumbNailContent);
            log.debug("Preparing thumbnail");
            // For example, PREVIEW gives content kind PREVIEW, while THUMBNAIL or any other value
            // gives THUMBNAIL.
            if (isPreview)
                _thumbNailContent.setContentKind("PREVIEW");
            else
                _thumbNailContent.setContentKind("THUMBNAIL");

            // forceRename is true, so the manager id and the content id are always replaced, even
            // when the caller already set them.
            prepareNewContentInfo(_thumbNailContent, true);
            contentInfoEntities = new StoreNewContentTask(nuContentInfoList, _contentDataRequest).execute(request, session).getResultObject();
            // Only one item was passed in, so the first stored entity carries the new content id.
            thumbNailId = contentInfoEntities.get(0).getContentInfo().getId();
            if (isPreview) {
                _containerType.setPreviewId(thumbNailId);
            } else {
                _containerType.setThumbNailId(thumbNailId);
            }
            // The changed id reaches storage only through this update of a new entity built from
            // the modified container type.
            containerTypeEntity = new ContainerTypeEntity(_containerType);
            entities = new ArrayList<ContainerTypeEntity>();
            entities.add(containerTypeEntity);
            ContainerStorageManager.getInstance().updateContainerTypeEntities(entities, request.getStorageContext(), session);
            storedContentResult = contentInfoEntities.get(0).getContentInfo();
        }
        return ContainerUtils.createTaskResult(storedContentResult);

    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("Container Type", _containerTypeId);
        super.assertParameterNotNull("Thumb Nail Context", _thumbNailContent);
    }

    /**
     * Fills in what the content needs before it is stored: a content manager id, a content id and
     * a name. When forceRename is true, the manager and the id are replaced whatever they were;
     * otherwise only null values are filled. A name that is already set is never changed.
     */
    private void prepareNewContentInfo(ContentInfo contentInfo, boolean forceRename) throws BaseTeamsException {
        // If content control manager ID is empty, attach to default content manager
        if (contentInfo.getContentManagerId() == null || forceRename) {
            // A manager id on the request takes priority. Without one, the default manager id is
            // read and passed as the extra argument when reading the rendition manager setting,
            // and the result of that second read becomes the manager id.
            if (_contentDataRequest == null || _contentDataRequest.getContentManagerId() == null) {
                // Attach to default content manager
                String id = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", "DEFAULT_CONTENT_MANAGER_ID");
                // Check if we have renditions preference
                String defaultRenditionManagerId = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", "RENDITION_CONTENT_MANAGER_ID", id);
                contentInfo.setContentManagerId(new TeamsIdentifier(defaultRenditionManagerId));
            } else {
                contentInfo.setContentManagerId(_contentDataRequest.getContentManagerId());
            }
        }

        // Assign a new ID
        if (contentInfo.getId() == null || forceRename) {
            // Any id the caller supplied is discarded when forceRename is set, so every stored
            // thumbnail gets a new id.
            contentInfo.setId(TeamsIdUtil.generateUniqueId());
        }
        // The name comes from the attached file's name when there is one, otherwise from the MIME
        // type. For example, image/jpeg gives renditionfile.jpg, image/gif gives
        // renditionfile.gif, and image/png falls through to renditionfile with no extension.
        if (contentInfo.getName() == null) {
            if (contentInfo.getContentData() != null && contentInfo.getContentData().getFile() != null)
                contentInfo.setName(contentInfo.getContentData().getFile().getName());
            else {
                if ("image/jpeg".equals(contentInfo.getMimeType())) {
                    contentInfo.setName("renditionfile.jpg");
                } else if ("image/gif".equals(contentInfo.getMimeType())) {
                    contentInfo.setName("renditionfile.gif");
                } else {
                    contentInfo.setName("renditionfile");
                }
            }
        }
    }
}
