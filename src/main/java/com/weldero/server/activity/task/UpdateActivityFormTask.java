/*
 * Rewrites the stored form data of an existing activity form and broadcasts an ACTIVITY_INFO cache
 * clear. executeTask loads the form entity by id, copies the actions and fields into a workflow
 * TaskForm, and checks the fields' data source SQL. It then serializes the TaskForm with JAXB into
 * the entity's form data, stamps the update time and user, and writes the entity back. When no
 * form exists for the id, nothing is stored, no cache is cleared, and an empty result is still
 * returned.
 */
package com.weldero.server.activity.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityForm;
import com.weldero.job.task.TaskForm;
import com.weldero.server.activity.entity.ActivityFormEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;
import com.weldero.server.activity.util.ActivityUtils;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateActivityFormTask extends TeamsTask<Void> {

    private static final Log log = LogFactory.getLog(CreateActivityDefinitionTask.class);

    private ActivityForm activityForm;

    /**
     * Constructor accepting activity form
     * 
     * @param activityForm
     */
    public UpdateActivityFormTask(ActivityForm activityForm) {

        this.activityForm = activityForm;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("form", activityForm);
        super.assertParameterNotNull("id", activityForm.getId());
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()");

        ActivityFormEntity activityFormEntity = ActivityStorageManager.getInstance().retrieveActivityForm(
                activityForm.getId(), request.getStorageContext());

        if (activityFormEntity != null) {
            // translate to Workflow TaskForm
            TaskForm taskForm = new TaskForm();
            // Actions and fields are copied as given. The SQL check that follows runs before
            // anything is serialized or stored, so a rejected field list leaves the stored form
            // unchanged.
            taskForm.setformActions(activityForm.getFormActions());
            taskForm.setFormFields(activityForm.getFormFields());

            // Validate Datasource SQL for any reserved keywords
            ActivityUtils.validateDatasourceSQL(activityForm.getFormFields());

            if (activityForm.getId() != null) {
                taskForm.setId(activityForm.getId().asString());
            }
            // The TaskForm name comes from the form's label, not its name; the name appears only
            // in the log message below.
            taskForm.setName(activityForm.getLabel());

            JAXBSerializer jaxbSerializer = new JAXBSerializer();
            // The whole TaskForm becomes one string that replaces the previous form data. Apart
            // from the form data, update time and updater, nothing on the stored form is changed.
            String formData = jaxbSerializer.serializeBean(taskForm);
            activityFormEntity.setFormData(formData);

            // update the last updated time and user of the existing activity form
            ActivityForm existingActivityForm = activityFormEntity.getActivityForm();
            // The time and user are stamped only when the entity holds a form object; otherwise
            // only the form data changes.
            if (existingActivityForm != null) {
                existingActivityForm.setLastUpdated(new Date());
                activityFormEntity.setUpdatedByUserId(session.getUserId());
            }

            ActivityStorageManager.getInstance()
                    .updateActivityForm(activityFormEntity, request.getStorageContext());

            log.debug("Updated an activity form. Activity form name - " + activityForm.getName());

            // InValidate the Cache
            CacheManagerBroadcastHelper cacheManagerBroadcastHelper = new CacheManagerBroadcastHelper(
                    CacheConstants.CACHE_TOPIC_SERVER,
                    new String[] { "ACTIVITY_INFO" });
            // Clearing runs after the update call, so remote ACTIVITY_INFO caches are dropped only
            // after the new form data has been handed to storage.
            cacheManagerBroadcastHelper.clearRemoteCacheCategories();
        }

        TaskResult<Void> taskResult = new TaskResult<>();

        log.trace("<<executeTask()");

        return taskResult;
    }
}
