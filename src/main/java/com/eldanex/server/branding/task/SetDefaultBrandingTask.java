/*
 * Makes a given branding the default through the storage manager held by BaseBrandingTask.
 * executeTask hands the branding, the request's storage context and the security session to
 * setDefaultBranding. It then returns the branding's id as the result object. The task does no
 * request validation.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandingStorageManagerInterface;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.storage.StorageContext;

/**
 * Set Default Branding Task
 * 
 */
public class SetDefaultBrandingTask extends BaseBrandingTask {

   
    /**
     * Constructor for SetDefaultBrandingTask
     * @param branding 
     * @param brandingStorageManager 
     */
    public SetDefaultBrandingTask(Branding branding, BrandingStorageManagerInterface brandingStorageManager) {
        super(branding, brandingStorageManager);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession securitySession) throws BaseTeamsException {
        
        StorageContext storageContext = request.getStorageContext();
        // The id goes into the result only after this call returns, so a failing call ends in an
        // exception and no result.
        getBrandingStorageManager().setDefaultBranding(getBranding(),storageContext,securitySession);
        TaskResult taskResult = new TaskResult();
        // The id comes from the branding given to the constructor, not from anything the storage
        // call returns.
        taskResult.setResultObject(getBranding().getId());
        return taskResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession securitySession) throws BaseTeamsException {
        
    }

 
}
