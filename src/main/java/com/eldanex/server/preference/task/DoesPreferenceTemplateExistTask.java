package com.eldanex.server.preference.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.preference.entity.UserPreferenceStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class works as a task to check if a preference template with a given
 * name exists in the system.
 */
public class DoesPreferenceTemplateExistTask extends PreferenceTask {
   
    /** The logger. */
    private static final Log log = LogFactory.getLog(DoesPreferenceTemplateExistTask.class);

    /** The name of the template to be verified in the system. */
    private String name;

    /**
     * Constructor initializes the task with the name to be checked.
     * 
     * @param name - name of the preference template.
     */
    public DoesPreferenceTemplateExistTask(String name) {
        this.name = name;
    }

    
    /**
     * The name is checked here because validateRequestAndParameters stays the base no-op for this
     * task.
     */
    protected TaskResult executeTask(TaskRequest taskRequest,
        SecuritySession securityContext) throws BaseTeamsException
    {
        log.debug(">>>DoesPreferenceTemplateExistTask");
        assertParameterNotNull("Template name", this.name);

        // call manager to execute task
        UserPreferenceStorageManager manager = UserPreferenceStorageManager.getInstance();
        Boolean exists = manager.doesPreferenceTemplateExist(this.name, taskRequest.getStorageContext(), securityContext);

        // build output object
        TaskResult taskResult = new TaskResult();
        // The result object is a Boolean from the manager, so a caller unboxing it should allow
        // for whatever the manager returns, including null.
        taskResult.setResultObject(exists);
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<<DoesPreferenceTemplateExistTask");

        return taskResult;
    }
  

}
