/*
 * Deletes the inherited metadata fields of one container type whose field ids appear in a given
 * list. It first removes their stored inherited values, then the field records.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemoveInheritedFieldsTask extends TeamsTask<Boolean>
{
    private TeamsIdentifier containerTypeId;
    private List<TeamsIdentifier> fieldIds;

    public RemoveInheritedFieldsTask(TeamsIdentifier containerTypeId,
            List<TeamsIdentifier> fieldIds)
    {
        this.containerTypeId = containerTypeId;
        this.fieldIds = fieldIds;
    }

    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // Loads the inherited fields currently defined for the container type. Matching compares
        // each field's category-field-map field id, but the ids collected for deletion are the
        // inherited fields' own ids.
        List<InheritedMetadataField> curFields =
                new GetInheritedFieldsTask(containerTypeId).execute(
                        request, session).getResultObject();
        List<TeamsIdentifier> fieldsToDelete = new ArrayList<TeamsIdentifier>();

        // Requested ids that match no inherited field of this type are ignored.
        Set<TeamsIdentifier> fieldsSet = new HashSet<TeamsIdentifier>(fieldIds);
        for (InheritedMetadataField field : curFields)
        {
            if (fieldsSet.contains(new TeamsIdentifier(field.getCategoryFieldMapId().getFieldId())))
            {
                fieldsToDelete.add(field.getId());
            }
        }

        // When nothing matches, nothing is removed and the task still reports true.
        if (!fieldsToDelete.isEmpty())
        {
            StorageContext context = request.getStorageContext();
            // Values go first and field records second, both for the same list of inherited field
            // ids and within the request's storage context.
            InheritedMDStorageManager.getInstance().removeInheritedValues(fieldsToDelete, context);
            InheritedMDStorageManager.getInstance().removeInheritedFields(fieldsToDelete, context);
        }

        return ContainerUtils.createTaskResult(true);
    }

    /**
     * Rejects a null container type id and a null or empty field id list.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("containerTypeId", containerTypeId);
        super.assertListNotEmpty("fieldIds", fieldIds);
    }
}
