/*
 * Creates a new activity form, first rejecting any name already in storage. It stamps creation and
 * update times and builds an entity holding the form plus its XML representation. The XML comes
 * from a TaskForm assembled from the form's ID, label, fields and actions, serialized with JAXB
 * after the fields' datasource SQL has been validated. Once the entity is saved, a broadcast
 * clears the ACTIVITY_INFO cache category on remote servers, and the input form is returned.
 */
package com.weldero.server.activity.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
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

public class CreateActivityFormTask extends TeamsTask<ActivityForm> {

    private final static Log log = LogFactory.getLog(CreateActivityDefinitionTask.class);

    /**
     * Caller-supplied form; only its timestamps are changed here before it is stored and returned.
     */
    private ActivityForm activityForm;

    public CreateActivityFormTask(ActivityForm activityForm)
    {
        this.activityForm = activityForm;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("form", activityForm);
    }

    @Override
    protected TaskResult<ActivityForm> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()");

        //Check whether the form with the given name exists.
        ActivityFormEntity activityFormEntity = ActivityStorageManager.getInstance()
                                                                       .retrieveActivityFormByName(activityForm.getName(), request.getStorageContext());

        //Throw an error if the form by the given name already exists
        if(activityFormEntity != null){
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.DUPLICATE_ACTIVITY_FORM_NAME, "Duplicate activity form name");
        }

        activityForm.setCreateTime(new Date());
        activityForm.setLastUpdated(new Date());
        //Create Activity form entity
        activityFormEntity = new ActivityFormEntity();
        activityFormEntity.setId(activityForm.getId());
        activityFormEntity.setActivityForm(activityForm);
        activityFormEntity.setCreatedByUserId(session.getUserId());
        activityFormEntity.setUpdatedByUserId(session.getUserId());

        TaskForm taskForm = new TaskForm();
        // The ID is optional. When it is null, the TaskForm gets no ID and the entity stores a
        // null ID.
        if(activityForm.getId() != null)
        	taskForm.setId(activityForm.getId().asString());
        // The TaskForm name is taken from the form's label, not from its name.
        taskForm.setName(activityForm.getLabel());

        //Set form field and form actions. Validate the datasource SQL of the form fields.
        ActivityUtils.validateDatasourceSQL(activityForm.getFormFields());
        taskForm.setFormFields(activityForm.getFormFields());
        taskForm.setformActions(activityForm.getFormActions());

        //Generate the form XML.
        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        String formData = jaxbSerializer.serializeBean(taskForm);

        // The serialized TaskForm XML is kept on the entity as form data, alongside the
        // ActivityForm object itself.
        activityFormEntity.setFormData(formData);

        //Save the activity form.
        ActivityStorageManager.getInstance().createActivityForm(activityFormEntity, request.getStorageContext());
        log.debug("Created an activity form. Activity form name - "+taskForm.getName());

        //Clear the Activity Information Cache
        CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER, new String[]{"ACTIVITY_INFO"});
        cachemanagerbroadcasthelper.clearRemoteCacheCategories();

        TaskResult<ActivityForm> taskResult = new TaskResult<ActivityForm>();
        taskResult.setResultObject(activityForm);

        log.trace("<<executeTask()");
        return taskResult;
    }

}
