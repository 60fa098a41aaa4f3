package com.weldero.server.activity.step.asset;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.AssetMetadataRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.InheritedMetadataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.container.ContainerConstants;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataFromCriteriaTask;
import com.eldanex.server.common.task.TaskRequest;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This step retrieves the assets by its id and returns the set of assets
 * objects (as ListContextWrapper) into job context. The type of data retrieved
 * is based on the data load type specified in the properties. If not specified,
 * it loads the metadata and inherited metadata of the assets.
 * 
 */
public class RetrieveAssetsStep extends AbstractBaseStep {

    private static final Log log = LogFactory
            .getLog(RetrieveAssetsStep.class);

    /**
     * This property specifies the data to be loaded along with the assets
     * during the asset retrieval. If this is specified as CUSTOM, then you need
     * provide the JSON string representation of data load request containing the
     * flags that indicate what data should be loaded.
     */
    private static final String LOAD_DATA_TYPE = "loadType";

    /**
     * Declares the inputs and outputs this step exposes: the asset id variable, the load type
     * combo, the optional JSON load request and the output variable for the retrieved assets.
     */
    protected void initializeProperties(
            Set<ActionProperty> actionProperties) {
        // input assetIds context variable
        actionProperties
                .add(new ActionProperty(
                        "assetIds",
                        "The job context variable that stores the IDs of the assets to be retrieved.",
                        "Assets", true,
                        PropertyDataType.STRING, "{assetIds}",
                        PropertyType.INPUT));
        // load type property
        ActionProperty actionProperty = new ActionProperty(
                LOAD_DATA_TYPE,
                "Data load type specifying what data on assets to be loaded during the retrieval."
                        + "If the load type is specified as CUSTOM, "
                        + "then you need provide the JSON string representation of data load request containing the flags "
                        + "that indicate what data should be loaded.",
                "Load data type", true,
                PropertyDataType.STRING, null,
                PropertyType.INPUT);
        // The map keys are the values compared in executeBaseStep and the map values are the
        // labels shown. Renaming a key here without changing the matching equals check makes that
        // choice fall through to the default metadata-only load.
        Map<Object, String> inputValues = new HashMap<Object, String>();
        inputValues.put("METADATA", "METADATA");
        inputValues.put("METADATA_AND_SECURITY_POLICIES",
                "METADATA and SECURITY_POLICIES");
        inputValues.put("ALL", "ALL");
        inputValues.put("CUSTOM", "CUSTOM");
        actionProperty.setInputValues(inputValues);
        actionProperty.setDisplayType(DisplayType.COMBO);
        actionProperties.add(actionProperty);
        // JSON data load request
        ActionProperty dataLoadRequestProperty = new ActionProperty(
                "assetDataLoadRequest",
                "Specify JSON representation of DataLoadRequest to load the data when retrieving asset.",
                "Load request", false,
                PropertyDataType.STRING,
                "{\"data_load_request\":{\"load_asset_content_info\":\"false\",\"load_metadata\":\"false\",\"load_thumbnail_info\":\"false\",\"load_preview_info\":\"false\",\"load_security_policies\":\"false\"}}",
                PropertyType.INPUT);
        // This view class shapes how the JSON load request is edited. The value is only read when
        // the load type is CUSTOM.
        dataLoadRequestProperty
                .setViewClass("com.weldero.mediamanager.restapi.params.DataLoadRequestParam");
        actionProperties.add(dataLoadRequestProperty);
        // output properties variable for storing the assets
        actionProperties.add(new ActionProperty(
                "assets",
                "The job context variable to store the retrieved assets objects into job context",
                "Asset details", false, PropertyDataType.STRING,
                "{assets}", PropertyType.OUTPUT));
    }

    /**
     * Builds a data load request from the load type, retrieves the assets by id and stores them as
     * a ListContextWrapper under the output variable. Any load type other than the four known
     * values leaves the default metadata and inherited metadata request in place.
     */
    @Override
    protected StepStatus executeBaseStep(JobData jobData,
            JobContext jobContext, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>executeBaseStep().. RetrieveAssetsStep");
        // get the assets ids context variable
        String assetIdStr = getBeanProperties().get("assetIds");
        Object assetIdsObject = getDataFromContext(assetIdStr, jobContext);
        // get the data load type
        String loadType = getBeanProperties().get(LOAD_DATA_TYPE);
        // The defaults below apply to METADATA, to a blank load type and to any unrecognised type.
        // METADATA_AND_SECURITY_POLICIES and ALL add flags on top of these defaults, while CUSTOM
        // discards them.
        AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
        // by default, load only the metadata of the assets
        assetDataLoadRequest.setLoadMetadata(true);
        assetDataLoadRequest.setMetadataRequest(new AssetMetadataRequest(true));
        // enable inherited metadata by default
        assetDataLoadRequest.setLoadInheritedMetadata(true);
        InheritedMetadataLoadRequest inheritedMetadataRequest = new InheritedMetadataLoadRequest();
        assetDataLoadRequest
                .setInheritedMetadataRequest(inheritedMetadataRequest);
        // The check runs after the request is built but before any ids are resolved, so a missing
        // context value fails the step instead of retrieving nothing.
        if (assetIdsObject == null) {
            throw new BaseTeamsException(
                    ErrorCode.ACTIVITIES.INVALID_REQUEST,
                    "Asset ids cannot be null.");
        }
        // get the assets ids from context variable if set
        List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);
        if (log.isDebugEnabled()) {
            log.debug("Retrieving the assets with id's:  ");
            for (AssetIdentifier assetId : assetIdList) {
                log.debug(assetId);
            }
        }
        if (StringUtils.isNotBlank(loadType)) {
            log.debug("Load data type - " + loadType);
            // Comparison is case sensitive, so "custom" does not count as CUSTOM.
            if (loadType.equals("CUSTOM")) {
                // get the JSON representation of data load request provided as
                // input, if it is not specified, then an empty data load
                // request is used.
                String dataLoadRequestStr = getBeanProperties().get(
                        "assetDataLoadRequest");
                // A missing JSON value replaces the defaults with a bare request, not the metadata
                // defaults. A present value is deserialized as is, and a malformed string surfaces
                // as an error from the serializer.
                if (dataLoadRequestStr == null) {
                    assetDataLoadRequest = new AssetDataLoadRequest();
                } else {
                    JAXBSerializer jaxbSerializer = new JAXBSerializer();
                    assetDataLoadRequest = jaxbSerializer.deserializeBean(
                            dataLoadRequestStr, AssetDataLoadRequest.class);
                }
            } else if (loadType.equals("METADATA_AND_SECURITY_POLICIES")) {
                assetDataLoadRequest.setLoadSecurityPolicies(true);
            } else if (loadType.equals("ALL")) {
                // ALL keeps the metadata defaults and adds content, path, links, policies, child
                // counts, review and multilingual data.
                assetDataLoadRequest.setLoadAssetContentInfo(true);
                assetDataLoadRequest.setLoadAssetContentWithText(true);
                ContentDataRequest contentDataRequest = new ContentDataRequest();
                assetDataLoadRequest.setContentDataRequest(contentDataRequest);
                assetDataLoadRequest.setLoadPath(true);
                assetDataLoadRequest.setLoadDestinationLinks(true);
                assetDataLoadRequest.setLoadSecurityPolicies(true);
                assetDataLoadRequest
                        .setContainerChildCountType(ContainerConstants.ChildType.ASSETS_AND_CONTAINERS);
                assetDataLoadRequest.setLoadCreativeReviewInfo(true);
                assetDataLoadRequest.setLoadMultilingualFieldValues(true);
            }
        }
        // The id list is passed as an array in the order returned by getAssetIds.
        RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria();
        criteria.setAssetIds(assetIdList
                .toArray(new AssetIdentifier[] {}));
        // for default we set the behavior to continue and process remaining
        // assets/containers even if failure.
        TaskRequest request = getTaskRequest();
        // With this action, one asset failing does not stop the rest, so the resulting array may
        // hold fewer assets than ids were given.
        request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
        // create and execute the task
        RetrieveAssetsAndDataFromCriteriaTask retrieveAssetsAndDataFromCriteriaTask = new RetrieveAssetsAndDataFromCriteriaTask(
                criteria, assetDataLoadRequest);
        Asset[] assetArray = retrieveAssetsAndDataFromCriteriaTask.execute(
                request, securitySession).getResultObject();

        ListContextWrapper<Asset> assetListContextWrapper = new ListContextWrapper<Asset>();
        // Arrays.asList gives a fixed-size view backed by the task's array, so the list cannot be
        // added to or removed from.
        assetListContextWrapper.setListData(Arrays.asList(assetArray));
        // set the result to context variable
        String assetObjectResult = getBeanProperties().get(
                "assets");
        // If no output variable is configured, the result is written to "{assets}", the same
        // default the property declares.
        if (assetObjectResult == null) {
            assetObjectResult = "{assets}";
        }
        setDataToContext(assetObjectResult, assetListContextWrapper,
                jobContext);
        log.trace("<<executeBaseStep()");
        return StepStatus.COMPLETED;
    }
}
