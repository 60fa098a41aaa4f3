/*
 * Attaches a thumbnail or preview image to an existing container type, and runs only for system
 * administrators through SysadminOnlyTask. runTask first loads the container type with
 * GetContainerTypeTask. It then gives the supplied ContentInfo a content kind, and
 * prepareNewContentInfo fills in its manager id, a fresh id and a fallback name.
 * StoreNewContentTask stores the content, and the new content id goes into the type's preview or
 * thumbnail slot before ContainerStorageManager saves the type. The stored ContentInfo is returned
 * as the task result, or null when no content was given.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetContainerTypeThumbnailTask extends SysadminOnlyTask<ContentInfo>
{
	/**
	 * Constructor arguments kept for runTask. _thumbNailContent is changed in place, so the
	 * caller's object ends up with the new kind, id, manager id and name.
	 */
	private TeamsIdentifier _containerTypeId;
	private ContentInfo _thumbNailContent;
	private ContentDataRequest _contentDataRequest;
	private ContainerTypeAdminConstants.ThumbnailSize _thumbnailSize;
	
    private static final Log log = LogFactory.getLog(SetContainerTypeThumbnailTask.class);
    /**
     * Content manager used when the data request is null or names no manager of its own.
     */
    private static final TeamsIdentifier FILESYSTEM_MANAGER_ID = new TeamsIdentifier("ELDANEX.CONTENT.FILESYSTEM");

    public SetContainerTypeThumbnailTask(TeamsIdentifier type, ContentInfo thumbNailContent,
		            				     ContentDataRequest dataRequest, ContainerTypeAdminConstants.ThumbnailSize thumbnailSize)
    {
    	_containerTypeId = type;
    	_thumbNailContent =  thumbNailContent;
    	_contentDataRequest = dataRequest;
    	_thumbnailSize = thumbnailSize;
    }
    
    @Override
   	protected TaskResult<ContentInfo> runTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
   	{
    	ArrayList<ContentInfo> nuContentInfoList = null;
        ContentInfo storedContentResult = null;
        List<ContentInfoEntity> contentInfoEntities = null;
        ContainerTypeEntity containerTypeEntity = null;
        TeamsIdentifier thumbNailId = null;
        List<ContainerTypeEntity> entities = null;
         
        // The lookup runs as a nested task with the same request and session. The type is resolved
        // before any content is stored, so an id with no matching type fails the not-null check
        // before anything is written.
        ContainerType _containerType = (ContainerType)(new GetContainerTypeTask(_containerTypeId.asString())).execute(request, session).getResultObject();
        super.assertParameterNotNull("Container Type", _containerType);
        if( _thumbNailContent != null)
        {
    	// Any size other than PREVIEW counts as a thumbnail. This one flag picks both the content
    	// kind set here and the slot written after the content is stored.
    	boolean isPreview = _thumbnailSize.equals(ContainerTypeAdminConstants.ThumbnailSize.PREVIEW);
    	nuContentInfoList = new ArrayList<ContentInfo>();
       	nuContentInfoList.add(_thumbNailContent);
       	log.debug("Preparing thumbnail");
       	if(isPreview)
       	{
       		_thumbNailContent.setContentKind("PREVIEW");
       	}
       	else
       	{
       		_thumbNailContent.setContentKind("THUMBNAIL");
       	}
       	// overwrite is true, so any id or manager id the caller set is replaced: a new unique id
       	// is generated, and the manager comes from the data request or falls back to
       	// FILESYSTEM_MANAGER_ID.
       	prepareNewContentInfo(_thumbNailContent, true);
       	
       	//Store the new content
       	contentInfoEntities = (List)(new StoreNewContentTask(nuContentInfoList, _contentDataRequest)).execute(request, session).getResultObject();
   		// Only one ContentInfo was passed to StoreNewContentTask, so the first returned entity is
   		// the one that carries the new content id.
   		thumbNailId = contentInfoEntities.get(0).getContentInfo().getId();
   		if(isPreview)
   		{
   			_containerType.setPreviewId(thumbNailId);
   		}
   		else
   		{
   			_containerType.setThumbNailId(thumbNailId);
   		}
   		// The updated type is wrapped in a new entity and passed as a one-element list, which is
   		// what writes the new preview or thumbnail id to storage.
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
     * Fills in storage fields before the content is stored. With overwrite true, both the manager
     * id and the id are replaced whatever they held; with false, only null ones are filled. The
     * name is set only when it is null: the attached file's name if there is one, otherwise a
     * default chosen by mime type. For example, a null name with mime type image/gif and no file
     * becomes renditionfile.gif.
     */
    private void prepareNewContentInfo(ContentInfo info, boolean overwrite) throws BaseTeamsException
    {
    	//prep the contentInfo for the new content
        if(info.getContentManagerId() == null || overwrite)
        {
        	// A data request that names its own content manager takes precedence over the
        	// filesystem default.
        	if(_contentDataRequest != null && _contentDataRequest.getContentManagerId()!=null)
            {
                info.setContentManagerId(_contentDataRequest.getContentManagerId());
            }
            else
            {
                info.setContentManagerId(FILESYSTEM_MANAGER_ID);
            }
        }
        if(info.getId() == null || overwrite)
        {
            //generate this guid
            info.setId(TeamsIdUtil.generateUniqueId());
        }
        //client should set the name but if they do not we will set it
        //to the file name or at a minimum "renditionfile"
        if(info.getName()==null)
        {
            if(info.getContentData() != null && info.getContentData().getFile()!=null)
            {
                info.setName(info.getContentData().getFile().getName());
            }
            else if("image/jpeg".equals(info.getMimeType()))
            {
                info.setName("renditionfile.jpg");
            }
            else if("image/gif".equals(info.getMimeType()))
            {
                info.setName("renditionfile.gif");
            }
            else
            {
                info.setName("renditionfile");
            }
        }
    }

}
