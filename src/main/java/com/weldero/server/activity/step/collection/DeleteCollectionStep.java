/*
 * Deletes one or more collections as a job step and records the outcome in the job context. The
 * collectionIds property holds a serialized Collection whose ID string is used as a job context
 * key. The value found under that key may be a single ID, a list, or a list in a
 * ListContextWrapper; it is turned into a list of TeamsIdentifier and handed to
 * DeleteCollectionTask. updateJobContext then maps the task's operation status to a result string.
 * That string goes into the context variable named by the deleteCollectionResult property. Both
 * properties are declared by initializeProperties and read back through getBeanProperties.
 */
package com.weldero.server.activity.step.collection;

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
import com.weldero.collection.CollectionOperationResult;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.collection.task.DeleteCollectionTask;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Step that contains the business logic for the Delete Collection activity.
 */
public class DeleteCollectionStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(DeleteCollectionStep.class);
    /**
     * Property key whose value is a JAXB-serialized Collection; only its ID is used, as the name
     * of the context variable that holds the IDs to delete.
     */
    private static final String COLLECTION_IDS = "collectionIds";
    /**
     * Property key whose configured value names the context variable that receives
     * PARTIAL_SUCCESS, SUCCESS or ERROR.
     */
    private static final String DELETE_COLLECTION_RESULT = "deleteCollectionResult";

    /**
     * {@inheritDoc}
     */
    protected void initializeProperties(Set<ActionProperty> actionProperties) {
        // Required input (Boolean true), chosen through the CollectionBrowse named view.
        ActionProperty collectionProperty = new ActionProperty(COLLECTION_IDS,
                "The job context variable that stores the IDs of one or more collections to be deleted.", "Collection ID",
                Boolean.valueOf(true), DisplayType.NAMED_VIEW, "CollectionBrowse", PropertyType.INPUT);
        collectionProperty.setViewClass("com.weldero.mediamanager.restapi.collection.representations.CollectionRepresentation");
        actionProperties.add(collectionProperty);

        // Optional (Boolean false) string output; updateJobContext reads this property's
        // configured value as the target variable name.
        actionProperties.add(new ActionProperty(DELETE_COLLECTION_RESULT, "The job context variable that stores the results of the deletion. Possible "
                + "results are success, error, or partial.", "Delete result", Boolean.valueOf(false), PropertyDataType.STRING, "{deleteCollectionResult}",
                PropertyType.OUTPUT));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeBaseStep DeleteCollection");

        String collectionIdStr = this.getBeanProperties().get(COLLECTION_IDS);
        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        // The property carries a whole serialized Collection, but only getId() is used below.
        Collection collection = jaxbSerializer.deserializeBean(collectionIdStr, Collection.class);

        // check for the collection list that came from previous activity
        Object collectionIdsObject = this.getDataFromContext(collection.getId().asString(), jobContext);
        // Unwrapping first lets the List branch below also handle wrapped lists; a wrapper holding
        // null reaches the null check.
        if (collectionIdsObject instanceof ListContextWrapper) {
            collectionIdsObject = ((ListContextWrapper<?>) collectionIdsObject).getListData();
        }

        if (collectionIdsObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Collection ids cannot be null");
        }

        // The task accepts a list; a list context value (or list wrapper) sends each of its IDs,
        // any other value sends one ID built from its string form.
        List<TeamsIdentifier> collectionId = new ArrayList<>();
        if (collectionIdsObject instanceof List) {
            for (Object id : (List<?>) collectionIdsObject) {
                // Elements already typed TeamsIdentifier are reused as they are; any other
                // element, such as the string "c1", becomes new TeamsIdentifier("c1").
                collectionId.add(id instanceof TeamsIdentifier ? (TeamsIdentifier) id : new TeamsIdentifier(id.toString()));
            }
        } else {
            collectionId.add(new TeamsIdentifier(collectionIdsObject.toString()));
        }
        // delete the collection
        DeleteCollectionTask deleteTask = new DeleteCollectionTask(collectionId);
        // Only the result object is kept; its status decides what updateJobContext writes.
        CollectionOperationResult result = deleteTask.execute(this.getTaskRequest(), securitySession).getResultObject();

        updateJobContext(result, jobContext);

        log.trace("<<executeBaseStep DeleteCollection");
        // COMPLETED is returned even when the task status is ERROR or PARTIAL; that status is
        // visible through the result variable instead.
        return StepStatus.COMPLETED;
    }

    /**
     * Sets the task results to the job context.
     *
     * @param result Collection information results
     * @param jobContext The job context
     * @throws BaseTeamsException if the job context cannot be updated
     */
    protected void updateJobContext(CollectionOperationResult result, JobContext jobContext) throws BaseTeamsException {
        log.trace(">>updateJobContext");

        // Each branch writes under the variable name taken from the deleteCollectionResult
        // property; a null result or a status other than these three leaves the context unchanged.
        if ((result != null) && (result.getResult() == CollectionOperationResult.STATUS.PARTIAL)) {
            this.setDataToContext(this.getBeanProperties().get(DELETE_COLLECTION_RESULT), "PARTIAL_SUCCESS", jobContext);
        } else if ((result != null) && (result.getResult() == CollectionOperationResult.STATUS.PASSED)) {
            this.setDataToContext(this.getBeanProperties().get(DELETE_COLLECTION_RESULT), "SUCCESS", jobContext);
        } else if ((result != null) && (result.getResult() == CollectionOperationResult.STATUS.ERROR)) {
            this.setDataToContext(this.getBeanProperties().get(DELETE_COLLECTION_RESULT), "ERROR", jobContext);
        }

        log.trace("<<updateJobContext");
    }
}
