/*
 * Fetches the default branding through a storage manager and wraps it in a TaskResult. executeTask
 * passes the request's storage context and the caller's security session to
 * retrieveDefaultBranding. A null result becomes NoBrandingExistsException rather than an empty
 * result. The task adds no request checks of its own.
 */
package com.eldanex.server.branding.task;

import com.eldanex.branding.Branding;
import com.eldanex.branding.NoBrandingExistsException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.entity.BrandingStorageManagerInterface;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.user.UserIdentifier;

public class RetrieveBrandingTask extends TeamsTask  {

    /**
     * Set once from the constructor through the private setter and read only by executeTask.
     */
    private BrandingStorageManagerInterface _brandingStorageManager = null;

    /**
     * Constructor
     */
    public RetrieveBrandingTask(UserIdentifier userIdentifier, BrandingStorageManagerInterface brandingStorageManager){
        setBrandingStorageManager(brandingStorageManager);
    }

    /**
     * @inheritDoc
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {
        // This TaskResult is raw, so callers must cast its result object to Branding themselves.
        TaskResult taskResult = new TaskResult();
        Branding branding = getBrandingStorageManager().retrieveDefaultBranding(request.getStorageContext(),securitySession);
        // Null means no default branding was found; throwing here means callers never get a
        // TaskResult with a null result object.
        if(branding == null){
            throw new NoBrandingExistsException();
        }
        taskResult.setResultObject(branding);
        return taskResult;
    }

    /**
     * @inheritDoc
     */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession securitySession) throws BaseTeamsException {
        //nothing to validate
    }


    /**
     * @return Returns the _brandingStorageManager.
     */
    private BrandingStorageManagerInterface getBrandingStorageManager() {
        return _brandingStorageManager;
    }
    /**
     * @param brandingStorageManager The _brandingStorageManager to set.
     */
    private void setBrandingStorageManager(BrandingStorageManagerInterface brandingStorageManager) {
        this._brandingStorageManager = brandingStorageManager;
    }

}
