package com.eldanex.server.localization.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.localization.entity.LocalizationFileEntity;
import com.eldanex.server.localization.entity.LocalizationStorageManager;

import java.util.Calendar;

/**
 * This TeamsTask is used for enabling or disabling localization files. No
 * differentiation is made between what type of localization file is being
 * enabled or disabled.
 */
public class UpdateLocalizationFileStateTask extends BaseLocalizationStateChangeTask<Void> {
  
  /**
   * The toggle always applies to the custom file, because validation requires custom to be true.
   */
  private String localeCode;
  private LocalizationFileType fileType;
  private boolean custom;
  
  /**
   * Create an instance of the task with the parameters that will be used during
   * execution
   */
  public UpdateLocalizationFileStateTask(String localeCode, LocalizationFileType fileType, boolean custom) {
    this.localeCode = localeCode;
    this.fileType = fileType;
    this.custom = custom;
  }
  
  @Override
  protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session)
      throws BaseTeamsException {
    // Retrieve the localization file entity
    LocalizationFileEntity localizationFileEntity = 
        LocalizationStorageManager.getInstance().retrieveLocalizationFileEntity(localeCode, fileType, custom, request.getStorageContext());
    if(localizationFileEntity == null) {
        throw new BaseTeamsException("message.error.localization.file.not-found", "Custom localization file [" + localeCode+":"+fileType.name()+"] not found");
    }
    
    // modify enabled state
    boolean isEnabled = localizationFileEntity.getLocalizationFile().isEnabled();
    if(isEnabled) {
        isEnabled = false;
    } else {
        isEnabled = true;
    }
    localizationFileEntity.getLocalizationFile().setEnabled(isEnabled);

    //Set the user from the session as the updater and the current date
    localizationFileEntity.getLocalizationFile().setUpdaterId(session.getUserId());
    // The new date is what the sync task compares with file modification times, so a toggle makes
    // the next sync rewrite that locale's file.
    localizationFileEntity.getLocalizationFile().setUpdateDate(Calendar.getInstance().getTime());
        
    //update custom localization file in db
    LocalizationStorageManager.getInstance().updateLocalizationFileEntity(
            localizationFileEntity, request.getStorageContext());
    
    // Only message files are kept on disk by the sync task, so other file types need no node
    // notification.
    if (fileType.equals(LocalizationFileType.RESTAPI_MESSAGES) || fileType.equals(LocalizationFileType.SDK_MESSAGES)) {
      // If this is a REST API or SDK messages file being changed, then we notify the nodes that the contents have
      // changed.
      notifyNodesToSyncLocalizationFiles(session);
    }

    return new TaskResult<Void>();
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
      throws BaseTeamsException {
    super.assertParameterNotNull("localeCode", localeCode);
    super.assertParameterNotNull("fileType", fileType);
    // Must always be true
    super.assertParameter("custom", custom, "Custom parameter must be true");
  }
}
