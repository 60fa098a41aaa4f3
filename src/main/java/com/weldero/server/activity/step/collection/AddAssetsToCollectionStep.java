/*
 * Adds assets named by a job context variable to an existing collection. initializeProperties
 * declares two required inputs: the asset ID variable and a collection picked through a named
 * view. executeBaseStep resolves the asset IDs and wraps them in an AssetIdsSelectionContext. It
 * then deserializes the collection property, resolves that collection's ID through the job context
 * and runs AddAssetsCollectionTask with both.
 */
package com.weldero.server.activity.step.collection;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.collection.Collection;
import com.weldero.job.JobContext;
import com.weldero.server.collection.task.AddAssetsCollectionTask;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddAssetsToCollectionStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(AddAssetsToCollectionStep.class);

    private static final String ASSET_IDS = "assetIds";

    private static final String COLLECTION_ID = "collectionId";

    @Override
    protected void initializeProperties(Set<ActionProperty> actionProperties) {
        // The value names a job context variable, defaulting to "{assetIds}".
        actionProperties.add(new ActionProperty(ASSET_IDS,
                "The job context variable that stores the " + "id's of the assets to be added.", "Assets",
                Boolean.valueOf(true), PropertyDataType.STRING, "{" + ASSET_IDS + "}", PropertyType.INPUT));

        // The collection is picked in the "CollectionBrowse" view, and its stored value is a
        // serialized Collection, as executeBaseStep shows.
        ActionProperty collectionProperty = new ActionProperty(COLLECTION_ID,
                "The job context variable that stores the id of the collection.",
                "Collection ID", Boolean.valueOf(true), DisplayType.NAMED_VIEW, "CollectionBrowse", PropertyType.INPUT);

        collectionProperty.setViewClass("com.weldero.mediamanager.restapi.collection.representations.CollectionRepresentation");

        actionProperties.add(collectionProperty);
    }

    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>executeBaseStep()");

        String selectedAssetIds = getBeanProperties().get(ASSET_IDS);
        String collectionIdStr = getBeanProperties().get(COLLECTION_ID);

        // The asset variable is resolved first, and a null value fails the step before the
        // collection is read.
        Object assetIdsObject = getDataFromContext(selectedAssetIds, jobContext);

        if (assetIdsObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Asset ids cannot be null");
        }

        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        // Only the ID of the deserialized collection is used below; a null result is rejected with
        // INVALID_REQUEST.
        Collection collection = jaxbSerializer.deserializeBean(collectionIdStr, Collection.class);

        if (collection == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Collection id cannot be null.");
        }

        AssetIdsSelectionContext assetIdsSelectionContext = null;
        if (assetIdsObject != null) {
            assetIdsSelectionContext = new AssetIdsSelectionContext();
            // Each AssetIdentifier is rebuilt as a TeamsIdentifier from its string form, because
            // the selection context holds TeamsIdentifiers.
            List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);
            List<TeamsIdentifier> teamsIdentifierList = new ArrayList<TeamsIdentifier>();
            for (AssetIdentifier assetId : assetIdList) {
                teamsIdentifierList.add(new TeamsIdentifier(assetId.asString()));
            }
            assetIdsSelectionContext.setAssetIds(teamsIdentifierList);
        }

        // The collection ID string goes through getDataFromContext too, and the resolved value's
        // toString becomes the task's target. A null resolution is rejected.
        Object collectionIdObject = getDataFromContext(collection.getId().asString(), jobContext);

        if (collectionIdObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Collection id cannot be null");
        }
        TeamsIdentifier collectionIdList = new TeamsIdentifier(collectionIdObject.toString());
        AddAssetsCollectionTask createTask = new AddAssetsCollectionTask(collectionIdList, assetIdsSelectionContext);

        // The task's result is not inspected; the step reports COMPLETED once execute returns
        // without throwing.
        createTask.execute(getTaskRequest(), securitySession);

        log.trace("<<executeBaseStep()");
        return StepStatus.COMPLETED;
    }
}
