/*
 * Deletes a set of cascading groups. MetadataAdminUtils first turns the groups into entities, then
 * each entity is deleted in turn through CascadingGroupEntityStorageManager with the request's
 * storage context. A HibernateException on any group ends the loop at that group. It is rethrown
 * as a logged BaseTeamsException whose text comes from validation message 1173 with that group's
 * ID, plus the cause's message when there is one. Groups deleted before the failure are not
 * touched again by this task.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;

/**
 * Task to delete cascading group
 *
 */
public class DeleteCascadingGroupTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(DeleteCascadingGroupTask.class);

    Set<CascadingGroup> cascadingGroups;

    /**
     * Constructor
     * @param cascadingGroups
     */
    public DeleteCascadingGroupTask(Set<CascadingGroup> cascadingGroups)
    {
        this.cascadingGroups = cascadingGroups;
    }

    protected void validateRequestAndParameters(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Requires at least one group. The size() call means a null set fails with a
        // NullPointerException rather than through this parameter assertion.
        super.assertParameter("Cascading groups ", cascadingGroups.size() > 0, "No cascading groups");
    }

    protected TaskResult executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>DeleteCascadingFieldGroupTask");

        Set<CascadingGroupEntity> cascadingGroupEntities = MetadataAdminUtils.getInstance().createGroupEntities(
                        cascadingGroups);

        processDeleteCascadingGroup(cascadingGroupEntities, request);

        log.trace("<<<DeleteCascadingFieldGroupTask");

        return new TaskResult();

    }

    /**
     * Delete cascading group
     * @param cascadingGroupsToDelete
     * @param request
     * @throws BaseTeamsException
     */
    private void processDeleteCascadingGroup(Set<CascadingGroupEntity> cascadingGroupsToDelete, TaskRequest request)
    throws BaseTeamsException
    {
        // A fresh list on each call. It only receives the message added in the catch block before
        // the exception is thrown.
        List<MetadataValidationMessage> errorMessages = new ArrayList<MetadataValidationMessage>();

        for (CascadingGroupEntity cascadingGroupEntity : cascadingGroupsToDelete)
        {

            // The guard skips building the ID string when debug logging is off.
            if (log.isDebugEnabled())
                log.debug("Deleting cascading group, ID = " +
                        cascadingGroupEntity.getGroup().getId().asString());

            try
            {
                CascadingGroupEntityStorageManager.getInstance().deleteCascadingGroup(
                        cascadingGroupEntity,
                        request.getStorageContext());
            }
            catch (HibernateException hex)
            {
                // The group ID is the only argument filled into message 1173, both for the
                // validation message and for the exception text.
                Object[] args = {cascadingGroupEntity.getGroup().getId().asString()};

                MetadataAdminUtils.getInstance().addValidationMessage(
                        1173,
                        MetadataValidationMessage.Severity.ERROR,
                        args, errorMessages);

                StringBuffer errorMessage = new StringBuffer();

                errorMessage.append(MetadataAdminUtils.getInstance().getValidationMessageText(
                        1173,
                        MetadataValidationMessage.Severity.ERROR,
                        args));

                // With a cause, the text becomes the message 1173 text, then ":  ", then the
                // cause's own message. Without one, it is the message text alone.
                if (hex.getCause() != null)
                {
                    errorMessage.append(":  ");
                    errorMessage.append(hex.getCause().getMessage());
                }

                String msgId = "message.error.metadata.admin.cascading.group.delete";
                // logException is used as an expression here: its return value is what gets
                // thrown, chained to the original HibernateException.
                throw LogUtils.logException(
                        new BaseTeamsException(msgId, errorMessage.toString(), hex));
            }

        }

    }

}
