/*
 * Updates an existing collection as a job step, using settings from the collectionData property
 * and a target ID resolved from the job context. The collectionId property holds a serialized
 * Collection whose ID string is a context key, and the value stored there replaces the ID in the
 * deserialized settings. For shared collections, each share entry's user ID, group ID or group
 * name is evaluated as an expression against the job context. The entries are rebuilt from the
 * results, one per list element when the result is a list wrapper. The collection name is also
 * resolved from the context before UpdateCollectionTask receives the finished Collection.
 */
package com.weldero.server.activity.step.collection;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.user.UserIdentifier;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyType;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionType;
import com.weldero.collection.security.CollectionAccessLevel;
import com.weldero.collection.security.CollectionShareAccessInfo;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.collection.task.UpdateCollectionTask;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Updates an existing collection in the system.
 */

public class UpdateCollectionStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(UpdateCollectionStep.class);
    /**
     * Property key whose value is a serialized Collection carrying the settings to apply.
     */
    private static final String COLLECTION_DATA = "collectionData";
    /**
     * Property key whose value is a serialized Collection, used only for its ID as a context key.
     */
    private static final String COLLECTION_ID = "collectionId";

    /**
     * {@inheritDoc}
     */
    protected void initializeProperties(Set<ActionProperty> actionProperties) {
        // Both inputs are required (Boolean true); collectionData uses the UpdateCollection named
        // view and collectionId the CollectionBrowse view.
        ActionProperty collectionDataProperty = new ActionProperty(COLLECTION_DATA, "Specify the collection and settings to update.", "Collection details",
                Boolean.valueOf(true), DisplayType.NAMED_VIEW, "UpdateCollection", PropertyType.INPUT);

        collectionDataProperty.setViewClass("com.weldero.mediamanager.restapi.collection.representations.CollectionRepresentation");

        ActionProperty collectionProperty = new ActionProperty(COLLECTION_ID,
                "The job context variable that stores the ID of collection to be updated.", "Collection ID", Boolean.valueOf(true), DisplayType.NAMED_VIEW,
                "CollectionBrowse", PropertyType.INPUT);
        collectionProperty.setViewClass("com.weldero.mediamanager.restapi.collection.representations.CollectionRepresentation");
        actionProperties.add(collectionProperty);
        actionProperties.add(collectionDataProperty);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeBaseStep UpdateCollection");

        String collectionData = this.getBeanProperties().get(COLLECTION_DATA);

        String collectionIdStr = this.getBeanProperties().get(COLLECTION_ID);

        // Checked before any deserialization, so blank settings fail before the target ID is
        // looked up.
        if (StringUtils.isBlank(collectionData)) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Collection data cannot be null.");
        }

        JAXBSerializer jaxbSerializer = new JAXBSerializer();

        Collection collection = jaxbSerializer.deserializeBean(collectionIdStr, Collection.class);
        Object collectionIdsObject = this.getDataFromContext(collection.getId().asString(), jobContext);

        if (collectionIdsObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Collection id cannot be null");
        }
        String collectionId = collectionIdsObject.toString();
        Collection collectiondata = jaxbSerializer.deserializeBean(collectionData, Collection.class);
        // The ID from the context replaces any ID carried inside collectionData.
        collectiondata.setId(new TeamsIdentifier(collectionId));

        // parse the user id from job context for shared collection

        if (collectiondata.getCollectionType() == CollectionType.SHARED) {
            List<CollectionShareAccessInfo> collectionShareAccessInfo = collectiondata.getCollectionShareAccessInfo();
            List<CollectionShareAccessInfo> afterJobContext = new ArrayList<>();

            // Entries are collected into afterJobContext rather than kept in the original list, so
            // an entry whose expression resolves to null is dropped from the final share list.
            for (CollectionShareAccessInfo collShareAccessInfo : collectionShareAccessInfo) {
                // Access levels other than USER and USERGROUP keep the empty expression and are
                // handled as user entries.
                String idString = "";
                boolean isUser = true;

                if (collShareAccessInfo.getAccessLevel() == CollectionAccessLevel.USER) {
                    idString = collShareAccessInfo.getUserId().getId();
                } else if (collShareAccessInfo.getAccessLevel() == CollectionAccessLevel.USERGROUP) {
                    // A group ID takes precedence over a group name; if both are null the
                    // expression stays empty.
                    if (collShareAccessInfo.getUserGroupId() != null) {
                        idString = collShareAccessInfo.getUserGroupId().getId().toString();
                    } else if (collShareAccessInfo.getUserGroupName() != null) {
                        // A group name is used as the expression only when no group ID is present.
                        idString = collShareAccessInfo.getUserGroupName();
                    }

                    isUser = false;
                }

                // The stored ID or name is evaluated against the job context; a null result drops
                // the entry.
                Object userFromJobContext = ActivityUtils.parseExpression(idString, jobContext);

                if (userFromJobContext != null) {
                    // A list wrapper fans one entry out into several: with two list values, two
                    // new entries are added, sharing the original access ID and level, each with
                    // one user or group.
                    if (userFromJobContext instanceof ListContextWrapper) {
                        @SuppressWarnings("unchecked")
                        List<Object> userList = ((ListContextWrapper) userFromJobContext).getListData();

                        for (Object user : userList) {
                            CollectionShareAccessInfo coll = new CollectionShareAccessInfo();
                            coll.setAccessId(collShareAccessInfo.getAccessId());
                            coll.setAccessLevel(collShareAccessInfo.getAccessLevel());

                            if (isUser) {
                                coll.setUserId(new UserIdentifier(user.toString()));
                            } else {
                                // A numeric group value is the group ID; any other value is a
                                // group name.
                                coll.setUserGroupId(CreateCollectionStep.getUserGroupId(user.toString(), getTaskRequest(), securitySession));
                            }

                            afterJobContext.add(coll);
                        }
                    } else {
                        // A single value overwrites the user or group ID on the original entry,
                        // which is then kept.
                        if (isUser) {
                            collShareAccessInfo.setUserId(new UserIdentifier(userFromJobContext.toString()));
                        } else {
                            collShareAccessInfo.setUserGroupId(CreateCollectionStep.getUserGroupId(userFromJobContext.toString(), getTaskRequest(), securitySession));
                        }

                        afterJobContext.add(collShareAccessInfo);
                    }
                }
            }

            // Replaces the share list even when it ends up empty because every expression resolved
            // to null.
            collectiondata.setCollectionShareAccessInfo(afterJobContext);
        }

        // The name takes two passes: it is first looked up as a context variable, then that value
        // is evaluated as an expression; both results are cast to String.
        String name = (String) this.getDataFromContext(collectiondata.getName(), jobContext);

        name = (String) ActivityUtils.parseExpression(name, jobContext);
        collectiondata.setName(name);
        UpdateCollectionTask updateTask = new UpdateCollectionTask(collectiondata);

        // The result object is fetched but not used; the step returns COMPLETED once the call
        // returns without an exception.
        updateTask.execute(this.getTaskRequest(), securitySession).getResultObject();
        log.debug("Updated collection with id - " + collectionId);

        return StepStatus.COMPLETED;
    }
}
