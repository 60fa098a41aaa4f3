/*
 * Builds a metadata collection from a Shutterstock file's info, keeping only the fields that the
 * given metadata model defines. The model is loaded by id through RetrieveModelsTask, and if it is
 * not found the collection comes back without additions. Otherwise the Shutterstock id and
 * subscription id are added as scalar fields, and up to four userdata values go to the four custom
 * fields by position. Keyed metadata is routed through a fixed key-to-field table, with list-typed
 * entries added as table fields and the rest as scalars. All helpers append to the shared
 * metadataCollection field, which is the object returned.
 */
package com.weldero.server.shutterstock.tasks;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.task.RetrieveModelsTask;
import com.weldero.mediamanager.shutterstock.ShutterstockField;
import com.weldero.mediamanager.shutterstock.ShutterstockFileInfo;
import com.weldero.mediamanager.shutterstock.ShutterstockMetadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MapShutterstockMetadataTask extends TeamsTask<MetadataCollection> {

    private static final Log log = LogFactory.getLog(MapShutterstockMetadataTask.class);

    /**
     * Position i in the userdata field list maps to entry i here, and mapUserdata stops at four so
     * it stays within this array.
     */
    private static final TeamsIdentifier userdataMetadataFieldIds[] = {
        MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_CUSTOM1,
        MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_CUSTOM2,
        MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_CUSTOM3,
        MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_CUSTOM4
    };

    /**
     * Holds the Shutterstock metadata keys that have a destination field; mapMetadata logs and
     * drops any key absent from this table.
     */
    private static final Map<String, TeamsIdentifier> METADATA_TO_FIELD_MAP = createMetadataToFieldMap();

    private static Map<String, TeamsIdentifier> createMetadataToFieldMap() {
        Map<String, TeamsIdentifier> result = new HashMap<String, TeamsIdentifier>();
        result.put("license_description", MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_LICENSE_DESCRIPTION);
        result.put("allotment_charge", MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_ALLOTMENT_CHARGE);
        result.put("description", MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_DESCRIPTION);
        result.put("has_model_release", MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_MODEL_RELEASE);
        result.put("has_property_release", MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_PROPERTY_RELEASE);
        result.put("categories", MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_CATEGORIES);
        result.put("keywords", MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_KEYWORDS);
        // Wrapped unmodifiable because the map is static state read by every task instance.
        return Collections.unmodifiableMap(result);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Members

    private TeamsIdentifier modelId;
    /**
     * Either the caller's collection, which is filled in place and returned, or a new one created
     * at the start of executeTask when null was given.
     */
    private MetadataCollection metadataCollection;
    private ShutterstockFileInfo fileInfo;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods

    public MapShutterstockMetadataTask(TeamsIdentifier modelId, MetadataCollection metadataCollection,
            ShutterstockFileInfo fileInfo) {
        this.modelId = modelId;
        this.metadataCollection = metadataCollection; //can be null
        this.fileInfo = fileInfo;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("modelId", modelId);
        super.assertParameterNotNull("fileInfo", fileInfo);
    }

    @Override
    protected TaskResult<MetadataCollection> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        if (metadataCollection == null) {
            metadataCollection = new MetadataCollection();
        }

        MetadataModel metadataModel = null;
        RetrieveModelsTask retrieveModelsTask =
            new RetrieveModelsTask(modelId);
        // The result object is cast to MetadataModelEntity. A null entity leaves metadataModel
        // null and skips all the mapping below.
        TaskResult result = retrieveModelsTask.executeTask(request, session);
        MetadataModelEntity modelEntity = (MetadataModelEntity)result.getResultObject();

        if (modelEntity != null) {
            metadataModel = modelEntity.getModel();
        }

        if (metadataModel != null) {
            addScalarField(metadataModel, MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_ID, fileInfo.getShutterstockId());
            addScalarField(metadataModel, MetadataFieldConstants.METADATA_FIELD_ID_SHUTTERSTOCK_SUBSCRIPTION_ID, fileInfo.getSubscriptionId());
            mapUserdata(metadataModel);
            mapMetadata(metadataModel);
        }

        TaskResult<MetadataCollection> taskResult = new TaskResult<MetadataCollection>();
        taskResult.setResultObject(metadataCollection);
        log.trace("<<executeTask()");
        return taskResult;
    }

    /**
     * Adds one scalar field only when the model defines fieldId and the value is non-null. For
     * example, a null subscription id, or a model without the subscription field, adds nothing, so
     * absent data produces no empty fields.
     */
    private void addScalarField(MetadataModel metadataModel, TeamsIdentifier fieldId, Object value)
    {
        if (metadataModel.findElementById(fieldId) != null && value != null)
        {
            MetadataValue metadataValue = new MetadataValue(value);

            MetadataField metadataField = new MetadataField(fieldId);
            metadataField.setValue(metadataValue);

            metadataCollection.addMetadataElement(metadataField);
        }
    }

    /**
     * Adds a table field when the model defines fieldId and the list has at least one element.
     * Null entries are skipped, so a list holding only nulls still yields a table field with no
     * values.
     */
    private void addTabularField(MetadataModel metadataModel, TeamsIdentifier fieldId, List<String> valueList)
    {
        if (metadataModel.findElementById(fieldId) != null && valueList != null && !valueList.isEmpty())
        {
            MetadataTableField metadataTableField = new MetadataTableField(fieldId);
            for (String value : valueList) {
                if (value != null) {
                    metadataTableField.addValue(value);
                }
            }
            metadataCollection.addMetadataElement(metadataTableField);
        }
    }

    /**
     * Maps userdata fields by position. With six fields, only indexes 0 to 3 are read, and a null
     * field at index 1 leaves the second custom field unset without shifting the later fields into
     * other slots.
     */
    private void mapUserdata(MetadataModel metadataModel)
    {
        List<ShutterstockField> fieldList = null;

        ShutterstockMetadata userdata = fileInfo.getUserdata();
        if (userdata != null) {
            fieldList = userdata.getFields();
        }
        if (fieldList != null) {
            for (int i=0; i<fieldList.size() && i < 4; i++) {
                ShutterstockField field = fieldList.get(i);
                if (field != null) {
                    addScalarField(metadataModel, userdataMetadataFieldIds[i], field.getValue());
                }
            }
        }
    }

    /**
     * Routes each non-null metadata field by its key, then chooses the form by its data type. A
     * keywords field of type LIST becomes a table of its value list, while a field of any other
     * type uses its single value as a scalar.
     */
    private void mapMetadata(MetadataModel metadataModel)
    {
        List<ShutterstockField> fieldList = null;
        ShutterstockMetadata metadata = fileInfo.getMetadata();
        if (metadata != null) {
            fieldList = metadata.getFields();
        }
        if (fieldList != null) {
            for (ShutterstockField field : fieldList) {
                if (field != null) {
                    TeamsIdentifier metadataFieldId = METADATA_TO_FIELD_MAP.get(field.getKey());
                    if (metadataFieldId != null) {
                        if (ShutterstockField.FieldType.LIST.equals(field.getDataType())) {
                            addTabularField(metadataModel, metadataFieldId, field.getValueList());
                        }
                        else {
                            addScalarField(metadataModel, metadataFieldId, field.getValue());
                        }
                    }
                    else {
                        // Unknown keys are only logged, so unexpected Shutterstock fields do not
                        // fail the task.
                        log.warn("Unexpected Shutterstock metadata field found :["+field.getKey()+"]");
                    }
                }
            }
        }
    }
}
