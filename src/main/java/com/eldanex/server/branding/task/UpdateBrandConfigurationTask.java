/*
 * Saves changes to an existing branding through the BrandConfigurationStorageManager singleton.
 * Validation requires a non-null id. The name and location must be non-null, non-empty and no
 * longer than FIELD_LENGTH (255) characters. executeTask stamps the branding with the current time
 * and the session's user id. It then passes the branding and the request's storage context to
 * updateBranding and returns an empty TaskResult.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.Calendar;
import java.util.Date;

/**
 * <B>UpdateBrandConfigurationTask</B> is a task to update a branding configuration.
 * 
 */
public class UpdateBrandConfigurationTask extends TeamsTask {
    /**
     * teams branding object.
     */
    private Branding _branding=null;
    /**
     * maximum length of the branding name and location
     */
    public static final int FIELD_LENGTH = 255;

    /**
     * UpdateBrandConfigurationTask Constructor.  
     * @param branding
     */
    public UpdateBrandConfigurationTask(Branding branding) {
        // The branding is kept by reference, so the update stamps set in executeTask also change
        // the caller's object.
        _branding=branding;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession securitySession) throws BaseTeamsException {
         Date  updatedDate = Calendar.getInstance().getTime();
        // Both audit fields are set before the storage call, so the stored record carries who
        // changed it and when.
        _branding.setUpdateDate(updatedDate);
        _branding.setUpdateUserId(securitySession.getUserId());
        BrandConfigurationStorageManager.getInstance().updateBranding(_branding, request.getStorageContext());
        return new TaskResult();
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession securitySession) throws BaseTeamsException {
        // The id is checked first because this task only updates a branding that already has one.
        if (_branding.getId() == null){
            throw new BaseTeamsException("message.error.invalid.data.branding","The Branding id not null.");
        }
        assertParameterNotNull("BrandingName", _branding.getName());
        assertParameterLength("BrandingName",_branding.getName(), FIELD_LENGTH);
        assertParameterNotNull("BrandingLoacation", _branding.getLocation());
        assertParameterLength("BrandingLoacation",_branding.getLocation(), FIELD_LENGTH);
        // Emptiness is checked apart from the not-null and length assertions above, and name and
        // location share the same message key.
        if(_branding.getName().isEmpty()){
            throw new BaseTeamsException("ComponentMsg65546","The Branding name cannot be null or empty");
        }
        if(_branding.getLocation().isEmpty()){
            throw new BaseTeamsException("ComponentMsg65546","The Branding location cannot be null or empty");
        }
    }
}
