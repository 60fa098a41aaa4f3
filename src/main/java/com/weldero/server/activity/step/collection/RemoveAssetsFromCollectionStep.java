/*
 * Removes a set of assets from one collection as a job step. Asset IDs are read from the context
 * variable named by the assetIds property. getAssetIds converts them, and they are stored as
 * TeamsIdentifier values in an AssetIdsSelectionContext. The collectionId property holds a
 * serialized Collection whose ID string is used as a context key, and the value found there
 * becomes the single target collection ID. A null asset value, null collection or null collection
 * context value stops the step with an INVALID_REQUEST exception before
 * RemoveAssetsFromCollectionTask runs.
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
import com.weldero.server.collection.task.RemoveAssetsFromCollectionTask;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes the assets selected from the collection.
 */
public class RemoveAssetsFromCollectionStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(RemoveAssetsFromCollectionStep.class);
    /**
     * Property key whose configured value is the name of the context variable holding the asset
     * IDs.
     */
    private static final String ASSET_IDS = "assetIds";
    /**
     * Property key whose value is a serialized Collection, used only for its ID as a context key.
     */
    private static final String COLLECTION_ID = "collectionId";

    /**
     * {@inheritDoc}
     */
    protected void initializeProperties(Set<ActionProperty> actionProperties) {
        // Required (Boolean true) string input.
        actionProperties.add(new ActionProperty(ASSET_IDS,
                "The job context variable that stores the IDs of the assets to be removed.", "Assets", Boolean.valueOf(true), PropertyDataType.STRING, "{assetIds}",
                PropertyType.INPUT));

        ActionProperty collectionProperty = new ActionProperty(COLLECTION_ID,
                "The job context variable that stores the ID of the collection.", "Collection ID", Boolean.valueOf(true), DisplayType.NAMED_VIEW,
                "CollectionBrowse", PropertyType.INPUT);
        collectionProperty.setViewClass("com.weldero.mediamanager.restapi.collection.representations.CollectionRepresentation");
        actionProperties.add(collectionProperty);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeBaseStep");

        String selectedAssetIds = this.getBeanProperties().get(ASSET_IDS);

        String collectionIdStr = this.getBeanProperties().get(COLLECTION_ID);

        // get the assets that are selected
        Object assetIdsObject = this.getDataFromContext(selectedAssetIds, jobContext);

        // Checked before the collection is resolved, so a missing asset value is reported first.
        if (assetIdsObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Asset ids cannot be null");
        }

        // Get asset list from previous activities and set to AssetIdSelectionContext
        AssetIdsSelectionContext assetIdsSelectionContext = null;

        // Always true after the check above, so a selection context is always passed to the task.
        if (assetIdsObject != null) {
            assetIdsSelectionContext = new AssetIdsSelectionContext();
            // Each AssetIdentifier is re-created as a TeamsIdentifier from its string form, so an
            // asset "a1" becomes new TeamsIdentifier("a1").
            List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);
            List<TeamsIdentifier> teamsIdentifierList = new ArrayList<>();

            for (AssetIdentifier assetId : assetIdList) {
                teamsIdentifierList.add(new TeamsIdentifier(assetId.asString()));
            }

            assetIdsSelectionContext.setAssetIds(teamsIdentifierList);
        }

        // Get collection id from the bean properties
        JAXBSerializer jaxbSerializer = new JAXBSerializer();

        // Only getId() of the deserialized Collection is used; a null result is rejected just
        // below.
        Collection collection = jaxbSerializer.deserializeBean(collectionIdStr, Collection.class);

        if (collection == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Collection id cannot be null.");
        }

        // check for the collection list that came from previous activity or from the local variable
        Object collectionIdsObject = this.getDataFromContext(collection.getId().asString(), jobContext);

        if (collectionIdsObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Collection ids cannot be null");
        }

        // No list handling here: whatever the context holds is converted through toString() into
        // exactly one collection identifier.
        TeamsIdentifier collectionId = new TeamsIdentifier(collectionIdsObject.toString());
        // remove the assets from collection
        RemoveAssetsFromCollectionTask removeAssetsFromCollectionTask = new RemoveAssetsFromCollectionTask(collectionId, assetIdsSelectionContext);
        // The task's return value is not read, so the step reports COMPLETED once execute returns
        // without throwing.
        removeAssetsFromCollectionTask.execute(this.getTaskRequest(), securitySession);
        log.debug("Removed assets from the collection successfully");
        log.trace("<<executeBaseStep");
        return StepStatus.COMPLETED;
    }
}
