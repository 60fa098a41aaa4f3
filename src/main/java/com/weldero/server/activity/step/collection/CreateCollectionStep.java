/*
 * Creates and publishes a collection from a serialized Collection property, optionally seeds it
 * with assets from the job context, and writes the new collection's ID to an output variable.
 * executeBaseStep resolves the optional asset IDs and deserializes the collection. For a SHARED
 * collection it rewrites each share entry by resolving its user or group value against the job
 * context. It then resolves the name, looks up CollectionServiceLocal over JNDI, creates the
 * collection and publishes it. getUserGroupId turns each resolved group value into a group ID.
 */
package com.weldero.server.activity.step.collection;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.task.RetrieveUserGroupsByNameTask;
import com.eldanex.user.UserIdentifier;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionType;
import com.weldero.collection.interfaces.CollectionServiceLocal;
import com.weldero.collection.security.CollectionAccessLevel;
import com.weldero.collection.security.CollectionShareAccessInfo;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.collection.task.PublishCollectionTask;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateCollectionStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(CreateCollectionStep.class);

    private static final String COLLECTION_DATA = "collectionData";

    private static final String COLLECTION_ID = "collectionId";

    private static final String ASSET_IDS = "assetIds";

    @Override
    protected void initializeProperties(Set<ActionProperty> actionProperties) {
        // Required input entered through the "CreateCollection" named view; its value is the
        // serialized Collection deserialized in executeBaseStep.
        ActionProperty collectionDataProperty = new ActionProperty(COLLECTION_DATA,
                "Specify the collection name and sharing options.", "Collection details", Boolean.valueOf(true),
                DisplayType.NAMED_VIEW, "CreateCollection", PropertyType.INPUT);

        collectionDataProperty.setViewClass("com.weldero.mediamanager.restapi.collection.representations.CollectionRepresentation");

        actionProperties.add(collectionDataProperty);

        // Despite the required flag this is the output: it names the variable that receives the
        // created collection's ID.
        actionProperties.add(new ActionProperty(COLLECTION_ID,
                "The job context variable that stores the ID of " + "the created collection.",
                "Created collection", Boolean.valueOf(true), PropertyDataType.STRING, "{" + COLLECTION_ID + "}",
                PropertyType.OUTPUT));

        // Unlike the other inputs, the asset variable is optional (false), so a collection can be
        // created empty.
        actionProperties.add(new ActionProperty(ASSET_IDS,
                "The job context variable that stores the IDs of " + "assets that are to be added to the " + "collection.",
                "Assets", Boolean.valueOf(false), PropertyDataType.STRING, "{" + ASSET_IDS + "}", PropertyType.INPUT));
    }

    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>executeBaseStep CreateCollection");

        String collectionData = getBeanProperties().get(COLLECTION_DATA);
        String selectedAssetIds = getBeanProperties().get(ASSET_IDS);
        String collectionIdStr = getBeanProperties().get(COLLECTION_ID);

        // isBlank rejects null, empty and whitespace-only data.
        if (StringUtils.isBlank(collectionData)) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Collection data cannot be null.");
        }

        // If the variable resolves to null, the selection context stays null and the collection is
        // created without assets.
        Object assetIdsObject = getDataFromContext(selectedAssetIds, jobContext);

        AssetIdsSelectionContext assetIdsSelectionContext = null;
        if (assetIdsObject != null) {
            assetIdsSelectionContext = new AssetIdsSelectionContext();
            List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);
            List<TeamsIdentifier> teamsIdentifierList = new ArrayList<TeamsIdentifier>();
            for (AssetIdentifier assetId : assetIdList) {
                teamsIdentifierList.add(new TeamsIdentifier(assetId.asString()));
            }
            assetIdsSelectionContext.setAssetIds(teamsIdentifierList);
        }

        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        Collection collection = jaxbSerializer.deserializeBean(collectionData, Collection.class);

        // Share entries are rewritten only for SHARED collections; other types keep their share
        // list as deserialized.
        if (collection.getCollectionType() == CollectionType.SHARED) {
            List<CollectionShareAccessInfo> collectionShareAccessInfo = collection.getCollectionShareAccessInfo();
            // The rebuilt list replaces the original one, so any entry whose value resolves to
            // null is dropped.
            List<CollectionShareAccessInfo> afterJobContext = new ArrayList<CollectionShareAccessInfo>();
            for (CollectionShareAccessInfo collShareAccessInfo : collectionShareAccessInfo) {
                // A USER entry contributes its user ID. A USERGROUP entry contributes its group ID
                // as text, or its group name when there is no ID. Any other access level keeps the
                // empty string and is treated as a user.
                String idString = "";
                boolean isUser = true;
                if (collShareAccessInfo.getAccessLevel() == CollectionAccessLevel.USER) {
                    idString = collShareAccessInfo.getUserId().getId();
                } else if (collShareAccessInfo.getAccessLevel() == CollectionAccessLevel.USERGROUP) {
                    if (collShareAccessInfo.getUserGroupId() != null) {
                        idString = collShareAccessInfo.getUserGroupId().getId().toString();
                    } else if (collShareAccessInfo.getUserGroupName() != null) {
                        idString = collShareAccessInfo.getUserGroupName();
                    }
                    isUser = false;
                }

                // Resolve job context expressions; a list value expands into one share entry per item
                Object userFromJobContext = ActivityUtils.parseExpression(idString, jobContext);
                if (userFromJobContext != null) {
                    if (userFromJobContext instanceof ListContextWrapper) {
                        List<Object> userList = ((ListContextWrapper) userFromJobContext).getListData();
                        for (Object user : userList) {
                            // Each list item becomes a new entry that copies only the access ID
                            // and level from the template. For example, a list of three user names
                            // gives three user entries.
                            CollectionShareAccessInfo coll = new CollectionShareAccessInfo();
                            coll.setAccessId(collShareAccessInfo.getAccessId());
                            coll.setAccessLevel(collShareAccessInfo.getAccessLevel());
                            if (isUser) {
                                coll.setUserId(new UserIdentifier(user.toString()));
                            } else {
                                // A numeric group value is the group ID; any other value is a
                                // group name.
                                coll.setUserGroupId(getUserGroupId(user.toString(), getTaskRequest(), securitySession));
                            }
                            afterJobContext.add(coll);
                        }
                    } else {
                        // A single value updates the original entry in place, so its other fields
                        // stay as they were.
                        if (isUser) {
                            collShareAccessInfo.setUserId(
                                    new UserIdentifier(userFromJobContext.toString()));
                        } else {
                            collShareAccessInfo.setUserGroupId(
                                    getUserGroupId(userFromJobContext.toString(), getTaskRequest(), securitySession));
                        }
                        afterJobContext.add(collShareAccessInfo);
                    }
                }
            }
            collection.setCollectionShareAccessInfo(afterJobContext);
        }
        // The name is resolved twice: first as a context lookup, then as an expression.
        String name = (String) getDataFromContext(collection.getName(), jobContext);

        name = (String) ActivityUtils.parseExpression(name, jobContext);
        collection.setName(name);

        // An empty microsite is stored as null.
        if (StringUtils.isEmpty(collection.getMicrosite())) {
            collection.setMicrosite(null);
        }

        log.debug("Creating a new collection. Name - " + name + ", Collection Type Id - " + collection.getId());
        Collection result = null;
        Context ctx = null;
        try {
            // The local collection service is looked up by its module-scoped JNDI name, and the
            // context is closed in the finally block.
            ctx = new InitialContext();
            CollectionServiceLocal collectionServiceLocal = (CollectionServiceLocal) ctx
                    .lookup("java:module/CollectionBean"
                            + "!com.weldero.collection.interfaces.CollectionServiceLocal");

            // A null selection context is passed when there were no assets.
            result = collectionServiceLocal.createCollectionInternal(collection, assetIdsSelectionContext,
                    securitySession);
            log.debug("<<executeStep CreateCollection");

            // Publishing follows creation, and the published collection replaces result; its ID is
            // what gets stored below.
            PublishCollectionTask publishTask = new PublishCollectionTask(result.getId(), null, false);
            result = publishTask.execute(getTaskRequest(), securitySession).getResultObject();
            log.debug("<<executeStep PublishCollection");

        } catch (Exception e) {
            throw new BaseTeamsException("Unable to create collection ", e.getMessage(), e);
        } finally {
            // An exception thrown while closing is also rethrown, and under Java semantics it
            // takes the place of any exception already propagating from the try block.
            try {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (Exception e) {
                throw new BaseTeamsException("Unable to create collection ", e.getMessage(), e);
            }
        }
        // The ID is stored in the variable named by the output property; there is no placeholder
        // fallback here when the property is absent.
        setDataToContext(collectionIdStr, result.getId(), jobContext);
        log.debug("Newly created collection id - " + result.getId());

        log.trace("<<executeBaseStep CreateCollection");
        return StepStatus.COMPLETED;
    }

    /**
     * The ID of the user group that a resolved share value gives: the value itself when it is
     * numeric, else the ID of the user group of that name (UpdateCollectionStep resolves its shares
     * the same way).
     */
    static TeamsNumberIdentifier getUserGroupId(String value, TaskRequest request, SecuritySession securitySession)
            throws BaseTeamsException {
        // A digit-only value such as "42" becomes group ID 42 with no lookup. A digit string
        // beyond the long range makes parseLong throw NumberFormatException.
        if (StringUtils.isNumeric(value)) {
            return new TeamsNumberIdentifier(Long.valueOf(Long.parseLong(value)));
        }
        // Otherwise the value is treated as a group name and looked up by name.
        UserGroup[] userGroups = (UserGroup[]) new RetrieveUserGroupsByNameTask(value, false)
                .execute(request, securitySession).getResultObject();
        if (userGroups == null || userGroups.length == 0) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "No user group named " + value + ".");
        }
        // If several groups match, the first one returned is used; no match fails with
        // INVALID_REQUEST.
        return userGroups[0].getId();
    }

}
