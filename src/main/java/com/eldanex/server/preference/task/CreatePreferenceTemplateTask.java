package com.eldanex.server.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.preference.UserPreferenceTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.preference.entity.UserPreferenceStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for creating a new preference template in the system.
 */
public class CreatePreferenceTemplateTask extends PreferenceTask {
   
    /** The logger. */
    private static final Log log = LogFactory.getLog(CreatePreferenceTemplateTask.class);

    /** The preference template to be created. */
    private UserPreferenceTemplate prefTemplate;
    
    /** Whether or not the new template overwrites any existing presets. */
    private boolean overwrite;

    /**
     * Constructor that initializes the task with the template to be created and information on its behavior.
     * 
     * @param prefTemplate - the template to be created in the system.
     * @param overwrite - whether or not the new template overwrites existing data.
     */
    public CreatePreferenceTemplateTask(UserPreferenceTemplate prefTemplate, boolean overwrite) {
        this.prefTemplate = prefTemplate;
        this.overwrite = overwrite;
    }


    /**
     * Null checks run here rather than in validateRequestAndParameters, which this class leaves as
     * the base no-op; a null prefTemplate itself fails here with a NullPointerException, not a
     * parameter error.
     */
    protected TaskResult executeTask(TaskRequest taskRequest,
        SecuritySession securityContext) throws BaseTeamsException
    {
        log.debug(">>>CreatePreferenceTemplateTask");
        assertParameterNotNull("User Id", this.prefTemplate.getUserId());
        assertParameterNotNull("Template name", this.prefTemplate.getName());

        UserPreferenceStorageManager manager = UserPreferenceStorageManager.getInstance();
        // The overwrite flag goes to the manager unchanged; this task does not itself decide what
        // happens when a template with the same name already exists.
        manager.createPreferenceTemplate(this.prefTemplate, this.overwrite, taskRequest.getStorageContext(), securityContext);

        // build output object
        TaskResult taskResult = new TaskResult();
        // Result code 0 is set only after the manager returns; a failure escapes as an exception,
        // so no result with any other code is built.
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<<CreatePreferenceTemplateTask");
        return taskResult;
    }
  

}
