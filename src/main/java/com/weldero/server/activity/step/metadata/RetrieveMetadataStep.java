/*
 * Retrieves selected metadata field values for a set of assets or folders and stores them in the
 * job context. The asset IDs come from the context variable named by the assetIds property, and
 * the field list comes from an HTML-escaped, JAXB-serialized MetadataFieldArray.
 * RetrieveMetadataTask fetches the values, and each requested ID string is mapped to its
 * MetadataCollection. The result is stored in a MapContextWrapper under the
 * retrieveMetadataDetails variable.
 */
package com.weldero.server.activity.step.metadata;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataFieldArray;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.job.context.MapContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMetadataStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(RetrieveMetadataStep.class);

    protected void initializeProperties(Set<ActionProperty> actionProperties) {
        // Required property holding an escaped serialized MetadataFieldArray, chosen through the
        // "MetadataCollection" named view.
        ActionProperty actionProperty = new ActionProperty("metadataFieldIds", "Specify the metadata fields to retrieve.", "Metadata", Boolean.valueOf(true), DisplayType.NAMED_VIEW, "MetadataCollection", PropertyType.INPUT);
        actionProperty.setViewClass("com.weldero.mediamanager.restapi.metadatafields.representations.MetadataFieldsCollectionRepresentation");
        actionProperties.add(actionProperty);
        // Required name of the context variable holding the IDs, "{assetIds}" by default.
        actionProperties.add(new ActionProperty("assetIds", "The ids of the assets/folders", "Assets", Boolean.valueOf(true), PropertyDataType.STRING, "{assetIds}", PropertyType.INPUT));
        // Optional output property; executeBaseStep falls back to "{retrieveMetadataDetails}" when
        // it is unset.
        actionProperties.add(new ActionProperty("retrieveMetadataDetails", "The activity context variable that stores the IDs of assets whose metadata is retrieved.", "Metadata details", Boolean.valueOf(false), PropertyDataType.STRING, "{retrieveMetadataDetails}", PropertyType.OUTPUT));
    }

    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeBaseStep()");

        String assetIdStr = getBeanProperties().get("assetIds");
        // Now get the asset ids as list from the context object.
        Object assetIdsObject = getDataFromContext(assetIdStr, jobContext);
        // Missing IDs fail the step before the field list is parsed.
        if (assetIdsObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Asset ids cannot be null.");
        }

        List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);

        if (log.isDebugEnabled()) {
            log.debug("Retrieving metadata of the assets with id's:  ");
            for (AssetIdentifier assetId : assetIdList) {
                log.debug(assetId);
            }
        }
        String metadataFieldIdsStr = getBeanProperties().get("metadataFieldIds");
        // The field list is checked for null before unescaping, since it cannot be deserialized
        // without a value.
        if (metadataFieldIdsStr == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Metadata field ids cannot be null.");
        }
        metadataFieldIdsStr = StringEscapeUtils.unescapeHtml(metadataFieldIdsStr);
        JAXBSerializer jaxbSerializer = new JAXBSerializer();
        MetadataFieldArray metadataFieldArray = jaxbSerializer.deserializeBean(metadataFieldIdsStr, MetadataFieldArray.class);
        // Only the field IDs are passed to the task; a null array leaves fieldIds empty, so the
        // task receives a zero-length field array.
        MetadataField[] metadataFieldIds = metadataFieldArray.getMetadataFields();
        List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();
        if (metadataFieldIds != null) {
            for (MetadataField metadataField : metadataFieldIds) {
                fieldIds.add(metadataField.getId());
            }
        }
        log.debug("Retrieving assets/folders metadata");
        // Passing zero-length arrays to toArray lets it allocate correctly typed arrays of the
        // right size.
        RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(assetIdList.toArray(new AssetIdentifier[0]), fieldIds.toArray(new TeamsIdentifier[0]));
        TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataTask.execute(getTaskRequest(), securitySession);

        // If the task returns nothing, no output is written but the step still reports COMPLETED.
        if ((taskResult != null) && (taskResult.getResultObject() != null)) {
            AssetIdMap<MetadataCollection> assetIdMap = taskResult.getResultObject();
            if (assetIdMap != null) {
                Map<String, MetadataCollection> map = new HashMap<String, MetadataCollection>();
                // The map holds one entry per requested ID, keyed by its string form, and
                // duplicate IDs collapse into a single entry; for example, requesting A, B and A
                // yields two entries.
                for (AssetIdentifier assetIdentifier : assetIdList) {
                    map.put(assetIdentifier.asString(), assetIdMap.getAssociatedObjectForAssetId(assetIdentifier));
                }
                // The map is empty only when the ID list was empty, and in that case no context
                // variable is set.
                if (map.size() > 0) {
                    MapContextWrapper<MetadataCollection> mapContextWrapper = new MapContextWrapper<MetadataCollection>();
                    mapContextWrapper.setMapData(map);

                    String retrieveMetadataResultDetails = getBeanProperties().get("retrieveMetadataDetails");
                    if (retrieveMetadataResultDetails == null) {
                        // Unlike the folder retrieval step, this fallback keeps the braces of the
                        // declared default.
                        retrieveMetadataResultDetails = "{retrieveMetadataDetails}";
                    }

                    setDataToContext(retrieveMetadataResultDetails, mapContextWrapper, jobContext);
                }
            }
        }
        log.trace("<<executeBaseStep()");
        return StepStatus.COMPLETED;
    }

}
