package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.GeneratedTemplateFile;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.localization.entity.GeneratedTemplateFileEntity;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

import java.util.Calendar;

/**
 * This TeamsTask is used for uploading generated template files to the
 * localization storage database.
 */
public class UploadGeneratedTemplateFileTask extends BaseLocalizationStateChangeTask<Void> {
  
  private GeneratedTemplateFile file;
  
  /**
   * Create an instance of the task with the parameters that will be used during
   * execution
   */
  public UploadGeneratedTemplateFileTask(GeneratedTemplateFile file) {
    this.file = file;
  }
  
  @Override
  protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session)
      throws BaseTeamsException {
    
    //Set the user from the session as the updater and the current date
    file.setUpdaterId(session.getUserId());
    // Update metadata is stamped before the lookup, so it is stored by both the add path and the
    // update path.
    file.setUpdateDate(Calendar.getInstance().getTime());
    
    //See if there is an existing entity
    GeneratedTemplateFileEntity entity = LocalizationStorageManager.getInstance()
    .retrieveGeneratedTemplateFileEntity(file.getFileType(), request.getStorageContext());
    //If not then add a new one otherwise just update
    if(entity == null) {
    	LocalizationStorageManager.getInstance().addGeneratedTemplateFile(
    			file, request.getStorageContext());
    } else {
    	// The entity takes the whole incoming file object, replacing its contents and metadata.
    	entity.setGeneratedFile(file);
    	LocalizationStorageManager.getInstance().updateGeneratedTemplateFile(
    			entity, request.getStorageContext());
    }
    
    return new TaskResult<Void>();
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
      throws BaseTeamsException {
    super.assertParameterNotNull("file", file);
    // executeTask looks entities up by file type, so that value must be present.
    super.assertParameterNotNull("file.fileType", file.getFileType());
    super.assertParameterNotNull("file.fileContents", file.getFileContents());
  }
}
