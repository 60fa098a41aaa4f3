/*
 * Returns the configured metadata locales from MetadataLocaleStorageManager, passing the
 * _showInUse flag together with the request's storage context.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataLocale;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataLocaleStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for populating the list of Locale objects
 */
public class RetrieveLocaleListTask extends TeamsTask<List<MetadataLocale>> {


    private static final Log log = LogFactory.getLog(RetrieveLocaleListTask.class);

    /**
     * Defaults to true and is changed only by the one-argument constructor. It is passed unchanged
     * to retrieveConfiguredLocaleList, which decides how it affects the list.
     */
    private boolean _showInUse= true;
    
	
    public RetrieveLocaleListTask() {
		super();
		// Nothing to do.  Use the default initalizations
	}
    
    public RetrieveLocaleListTask(boolean showInUse) {
		super();
		_showInUse= showInUse;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
			{
			}

	@Override
	protected TaskResult<List<MetadataLocale>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException{
		log.trace(">>>ExecuteTask. RetrieveLocaleListTask");

		
		// The list from storage is returned as is, with no filtering or null check here.
		List<MetadataLocale> localeList =MetadataLocaleStorageManager.getInstance().retrieveConfiguredLocaleList(_showInUse,request.getStorageContext());

        TaskResult<List<MetadataLocale>> result = new TaskResult<List<MetadataLocale>>();
        result.setResultObject(localeList);
        log.trace("<<<ExecuteTask. RetrieveLocaleListTask");
        return (result);
		
	}

}
