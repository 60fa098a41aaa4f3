/*
 * Applies an array of cascading groups to storage. Each group whose id is not among the stored
 * groups is added, a stored group that differs from the given one is replaced and saved, and an
 * unchanged one is left as is. The stored groups are loaded once into a map, and every given group
 * found there is removed from it; the groups left over, stored but not given, are returned as the
 * task result. A HibernateException from a save is turned into a validation message text and
 * thrown as a logged BaseTeamsException, which stops processing of the remaining groups.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;

/**
 * Adds (or updates) a set cascading Groups to or in the system.
 */
public class AddorUpdateCascadingGroupTask extends
        TeamsTask<Set<CascadingGroupEntity>>
{
    /** The Log instance. */
    private static final Log log = LogFactory
            .getLog( AddorUpdateCascadingGroupTask.class );
    /**
     * An array of cascading groups to apply.
     */
    private CascadingGroup[] cascadingGroupsToApply;

    /**
     * Constructs a task for adding or updating a set of cascading group.
     * 
     * @param cascadingGroupsToApply
     *            the array of cascading groups to add. Must not be null.
     */
    public AddorUpdateCascadingGroupTask(
            CascadingGroup[] cascadingGroupsToApply )
    {
        // The array reference is kept as passed; a null array is rejected in
        // validateRequestAndParameters, not here.
        this.cascadingGroupsToApply = cascadingGroupsToApply;
    }

    /*
     * @see
     * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
     * (com.eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters( TaskRequest request,
            SecuritySession session ) throws BaseTeamsException
    {
        // Only the array is checked; null entries inside it are not, and would fail when their id
        // is read.
        super.assertParameterNotNull( "Cascading field group ",
                cascadingGroupsToApply );


    }

    /*
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex
     * .server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<Set<CascadingGroupEntity>> executeTask(
            TaskRequest request, SecuritySession session )
            throws BaseTeamsException
    {
        log.trace( ">>>AddorUpdateCascadingFieldGroupTask" );
        // The set returned is the stored groups missing from the array, not the groups that were
        // applied.
        Set<CascadingGroupEntity> cascadingGroupEntities = processCascadingFieldGroupAddAndUpdate(
                cascadingGroupsToApply, request );
        log.trace( "<<<AddorUpdateCascadingFieldGroupTask" );
        return MetadataAdminUtils.getInstance().createTaskResult(
                cascadingGroupEntities );
    }

    /**
     * If the given cascading group does not exist, it will be added. Otherwise,
     * the given cascading group will be updated;
     *
     * @param cascadingGroupsToApply
     * @param request
     * @return the set of existing cascading groups that are not among the
     *         given ones.
     * @throws BaseTeamsException
     *             if there is a problem.
     */
    private Set<CascadingGroupEntity> processCascadingFieldGroupAddAndUpdate(
            CascadingGroup[] cascadingGroupsToApply, TaskRequest request )
            throws BaseTeamsException
    {
        List<MetadataValidationMessage> errorMessages = new ArrayList<MetadataValidationMessage>();
        // New cascading groups that have not been added yet, will be persisted.
        // We need a list of what's in the db already to see what is new.
        Map<TeamsIdentifier, CascadingGroupEntity> existingCascadingGroupMap = CascadingGroupEntityStorageManager
                .getInstance().retrieveAllCascadingGroups( false,
                        request.getStorageContext() );

        // Iterate over the cascading to see if any exist that need to be added.
        for ( CascadingGroup cascadingGroup : cascadingGroupsToApply )
        {
            // The map was loaded once before the loop and new groups are never put into it, so a
            // second group with the same id in the array goes through the add path again.
            CascadingGroupEntity existingCascadingGroupEntity = existingCascadingGroupMap
                    .get( cascadingGroup.getId() );

            if ( existingCascadingGroupEntity == null )
            {
                CascadingGroupEntity newCascadingGroupEntity = new CascadingGroupEntity();
                newCascadingGroupEntity.setGroup( cascadingGroup );
                // The entity id is the group id's teams id, so a later load can find the group
                // under the same identifier.
                newCascadingGroupEntity.setId( cascadingGroup.getId()
                        .getTeamsId() );

                if ( log.isDebugEnabled() )
                {
                    log.debug( "Adding new cascading group, ID = "
                            + cascadingGroup.getId() );
                }
                try
                {
                    // The same storage call serves both adding and updating; for a new entity it
                    // is the one that creates the stored group.
                    CascadingGroupEntityStorageManager.getInstance()
                            .addOrUpdateCascadingGroup( newCascadingGroupEntity,
                                    request.getStorageContext() );

                }
                catch ( HibernateException hex )
                {
                    // Message 1171 marks a failed add and 1172 a failed update; the same number
                    // and group id build both the collected message and the text of the thrown
                    // exception.
                    MetadataAdminUtils.getInstance().addValidationMessage(
                            1171,
                            MetadataValidationMessage.Severity.ERROR,
                            new Object[]
                            { cascadingGroup.getId().asString() },
                            errorMessages );

                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append( MetadataAdminUtils.getInstance()
                            .getValidationMessageText(
                                    1171,
                                    MetadataValidationMessage.Severity.ERROR,
                                    new Object[]
                                    { cascadingGroup.getId().asString() } ) );
                    // The cause's message is appended when present, giving text such as the 1171
                    // message followed by ":  " and the cause's message.
                    if ( hex.getCause() != null )
                    {
                        errorMessage.append( ":  " );
                        errorMessage.append( hex.getCause().getMessage() );
                    }
                    // logException returns the exception it was given, so it can be logged and
                    // thrown in one step.
                    throw LogUtils
                            .logException( new BaseTeamsException(
                                    "message.error.metadata.admin.cascading.group.add",
                                    errorMessage.toString(), hex ) );
                }
            }
            else
            { // if cascading group already exists, we still have to check for
                // changes.
                if ( MetadataAdminUtils.getInstance().cascadingGroupsDiffer(
                        existingCascadingGroupEntity.getGroup(),
                        cascadingGroup ) )
                {
                    // Reached only when cascadingGroupsDiffer reports a change; an unchanged
                    // stored group is neither saved nor logged.
                    if ( log.isDebugEnabled() )
                    {
                        log.debug( "Updating cascading field group , ID = "
                                + cascadingGroup.getId() );
                    }
                    try
                    {
                        // The given group is set on the stored entity, so the entity and its id
                        // stay the same and only its group content changes.
                        existingCascadingGroupEntity
                                .setGroup( cascadingGroup );
                        CascadingGroupEntityStorageManager.getInstance()
                                .addOrUpdateCascadingGroup(
                                        existingCascadingGroupEntity,
                                        request.getStorageContext() );

                    }
                    catch ( HibernateException hex )
                    {
                        MetadataAdminUtils.getInstance().addValidationMessage(
                                1172,
                                MetadataValidationMessage.Severity.ERROR,
                                new Object[]
                                { cascadingGroup.getId().asString() },
                                errorMessages );

                        StringBuffer errorMessage = new StringBuffer();
                        errorMessage.append( MetadataAdminUtils.getInstance()
                                .getValidationMessageText(
                                        1172,
                                        MetadataValidationMessage.Severity.ERROR,
                                        new Object[]
                                        { cascadingGroup.getId().asString() } ) );
                        if ( hex.getCause() != null )
                        {
                            errorMessage.append( ":  " );
                            errorMessage.append( hex.getCause().getMessage() );
                        }
                        throw LogUtils
                                .logException( new BaseTeamsException(
                                        "message.error.metadata.admin.cascading.group.update",
                                        errorMessage.toString(), hex ) );
                    }
                }
                // remove from the map; whatever is left is returned.
                existingCascadingGroupMap.remove( cascadingGroup.getId() );
            }
        }
        // Copy the remaining entities into a new set.
        Set<CascadingGroupEntity> existingEntities = new HashSet<CascadingGroupEntity>(
                 existingCascadingGroupMap.size() );
        // Matched groups, changed or not, were removed in the loop, and added groups were never in
        // the map: with stored {A, B, C} and given {B, D}, D is added, B is saved if it differs,
        // and {A, C} is returned.
        for(CascadingGroupEntity entity : existingCascadingGroupMap.values())
        {
    		existingEntities.add(entity);
        }
        // The set holds entities from the map loaded at the start; a group updated in the loop
        // cannot be among them, since it was removed.
        return existingEntities;
    }
}
