/*
 * Detects which metadata fields changed for each asset and publishes those changes as one JMS map
 * message. The task holds new field values, each asset's previous metadata collection and a map
 * from asset id to metadata model id. When it runs, createMetadataTriggerFieldObject compares the
 * same new fields against every asset's previous collection through createMetadataTriggerFields
 * and checkValueChanged. Only assets with at least one changed field yield a
 * TriggerFieldCollection. The collections are then serialized into a single message together with
 * the calling user's id, and that message becomes the task result.
 */
package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.trigger.MetadataTriggerField;
import com.eldanex.metadata.trigger.ScalarMetadataTriggerField;
import com.eldanex.metadata.trigger.TabularMetadataTriggerField;
import com.eldanex.metadata.trigger.TabularValues;
import com.eldanex.metadata.trigger.TriggerFieldCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.MapMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * <b>PublishTriggerFieldMessageTask.java</b>
 * </p>
 * 
 * <p>
 * This class is responsible for triggering a message event for a Metadata update.
 * </p>
 */
public class PublishTriggerFieldMessageTask extends TeamsTask<MapMessage>
{
    private static final Log log = LogFactory
            .getLog(PublishTriggerFieldMessageTask.class);

    /**
     * New field values; the same array is compared against the previous collection of every asset.
     */
    private MetadataField[] _newMetadataFields;
    /**
     * Previous metadata per asset; its asset id set alone decides which assets are examined.
     */
    private AssetIdMap<MetadataCollection> _previousValues;
    /**
     * Asset id to metadata model id, used to stamp each collection and each trigger field with its
     * model id.
     */
    private Map<AssetIdentifier, TeamsIdentifier> _assetEntitiesToModelIdMap;


    /**
     * Leaves all three fields null.
     */
    public PublishTriggerFieldMessageTask()
    {
    }


    @SuppressWarnings("unchecked")
    public PublishTriggerFieldMessageTask(MetadataField[] newMetadataFields,
            AssetIdMap<MetadataCollection> previousValues,
            List<AssetEntity> assetEntities)
    {
        _newMetadataFields = newMetadataFields;
        _previousValues = previousValues;

        // Create a convenient Map of Asset Id to Metadata Model Id from the
        // passed in Asset entity beans.
        _assetEntitiesToModelIdMap = new HashMap<AssetIdentifier, TeamsIdentifier>();

        // For duplicate asset ids in the list, the last entity's model id wins, because put
        // overwrites the earlier entry.
        AssetEntity assetEntity;
        Asset asset;
        for (AssetEntity element : assetEntities)
        {
            assetEntity = (AssetEntity) element;
            asset = assetEntity.getAsset();
            _assetEntitiesToModelIdMap.put(asset.getAssetId(), asset
                    .getMetadataModelId());
        }
    }


    @SuppressWarnings("unchecked")
    public PublishTriggerFieldMessageTask(MetadataField[] newMetadataFields,
            AssetIdMap<MetadataCollection> previousValues,
            Map<AssetIdentifier, TeamsIdentifier> assetEntitiesToModelIdMap)
    {
        _newMetadataFields = newMetadataFields;
        _previousValues = previousValues;

        // The caller's map is kept as given rather than rebuilt.
        _assetEntitiesToModelIdMap = assetEntitiesToModelIdMap;
    }


    /**
     * Runs compare, then send; nothing is sent when no asset has a changed field.
     */
    @Override
    protected TaskResult<MapMessage> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // Create the TriggerField java object.
        TriggerFieldCollection[] triggerFieldCollections = createMetadataTriggerFieldObject(
                _newMetadataFields, _previousValues, _assetEntitiesToModelIdMap);

        // Send the message to be processed by those that are interested
        // in the content of the edit values for a trigger field
        Collection<MapMessage> sentMessages = null;

        // createMetadataTriggerFieldObject returns an empty array, not null, when nothing changed,
        // so the length check is what skips sending in that case.
        if (triggerFieldCollections != null && triggerFieldCollections.length > 0)
        {
            sentMessages = sendTriggerFieldMessage(triggerFieldCollections, session
                    .getUserId().asString());
        }

        TaskResult<MapMessage> result = new TaskResult<MapMessage>();

        // The message is set as the result object only when exactly one message was sent;
        // otherwise the result carries no object.
        if (sentMessages != null && sentMessages.size() == 1)
        {
            MapMessage message = sentMessages.iterator().next();
            result.setResultObject(message);
        }
        return result;
    }


    @Override
    /* No Validation  */
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {

    }


    /**
     * Send a JMS message for the trigger field message.
     * 
     * @param triggerFieldCollections
     * @param eldanexUserId
     * @return
     * @throws BaseTeamsException
     */
    private Collection<MapMessage> sendTriggerFieldMessage(
            TriggerFieldCollection[] triggerFieldCollections, String eldanexUserId)
            throws BaseTeamsException
    {
        // Every trigger message goes to this one fixed destination name.
        String destinationName = "jms/eldanex/trigger-field-content";
        log.debug("Sending Trigger Field Message.");

        // Create a new map message to send.
        Map<String, Object> messageMap = new HashMap<String, Object>();

        // Add the serialized trigger field collections to this map.
        try
        {
            // The whole array of collections goes into one byte array, so a receiver gets all
            // assets' changes in a single message under the key TriggerFieldCollection.
            byte[] bytes = ObjectSerializationUtils.serializeObject(triggerFieldCollections);
            messageMap.put("TriggerFieldCollection", bytes);
        } catch (IOException e)
        {
            // A serialization failure is rethrown as BaseTeamsException, so nothing is sent.
            throw new BaseTeamsException("ERROR.CREATING.TRIGGERFIELD.MESSAGE",
                    "Error create Triger Field Message.", e);
        }

        messageMap.put("UserId", eldanexUserId);

        // One map becomes a one-element message list, so a successful send normally returns the
        // single message that executeTask checks for.
        Collection<MapMessage> sentMessages = JmsUtil.sendMessages(
                JmsUtil.CONNECTION_FACTORY_JNDI_NAME, destinationName,
                "metadata", JmsUtil.buildMessageListForOneMessageMap(messageMap),
                true);

        return sentMessages;
    }


    /**
     * create MetadataTriggerField object for set of Metadata fields, previous
     * metadata values and corresponding assets Only if any of the scalar, tabular
     * field value changed and assets that have metadata change, then add
     * MetadataTriggerField fo as input for rule to process
     * 
     * @param newMetadataFields
     * @param previoiusValues
     * @param assetEntitiesToModelIdMap
     * @return
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    public TriggerFieldCollection[] createMetadataTriggerFieldObject(
            MetadataField[] newMetadataFields, AssetIdMap previoiusValues,
            Map<AssetIdentifier, TeamsIdentifier> assetEntitiesToModelIdMap)
            throws BaseTeamsException
    {
        // Collected in the order the asset id set yields ids, then copied to an array.
        List<TriggerFieldCollection> triggerFieldCollection = new ArrayList<TriggerFieldCollection>();
        TriggerFieldCollection tFieldCollection;

        Set<AssetIdentifier> assetIds = previoiusValues.getAssetIdSet();

        for (AssetIdentifier assetIdentifier : assetIds)
        {
            MetadataCollection oldValuesMetadataCollection = (MetadataCollection) previoiusValues
                    .getAssociatedObjectForAssetId(assetIdentifier);

            // Every new field must also exist in the asset's previous collection, because the old
            // field is looked up by the new field's id.
            List<MetadataTriggerField> metadataTriggerFields = createMetadataTriggerFields(
                    newMetadataFields, oldValuesMetadataCollection);

            // Only create an event trigger field if there is any data in the
            // list, thus trigerring ONLY on those that have a change value.
            if (metadataTriggerFields != null && metadataTriggerFields.size() > 0)
            {
                // Map.get yields null for an asset missing from the map, so such a collection and
                // its fields carry a null model id.
                TeamsIdentifier metadataModelId = assetEntitiesToModelIdMap
                        .get(assetIdentifier);

                tFieldCollection = new TriggerFieldCollection();
                tFieldCollection.setModelId(metadataModelId);
                tFieldCollection.setAssetId(assetIdentifier);
                tFieldCollection.setMetadataTriggerFields(metadataTriggerFields
                        .toArray(new MetadataTriggerField[0]));

                // For each new MetadataTriggerField set the metadata tigger
                // field model id
                for (MetadataTriggerField metadataTriggerField : tFieldCollection
                        .getMetadataTriggerFields())
                {
                    // Each trigger field gets the same model id as its enclosing collection.
                    metadataTriggerField.setModelId(metadataModelId);
                }

                triggerFieldCollection.add(tFieldCollection);
            }

        }

        // Never null; an empty array means no asset had a change.
        return triggerFieldCollection.toArray(new TriggerFieldCollection[0]);
    }


    /**
     * Create Metadata trigger field data with old value and new value included
     * 
     * @param newMetadataFields
     * @param oldValuesMetadataCollection
     * @return
     * @throws BaseTeamsException
     */
    private List<MetadataTriggerField> createMetadataTriggerFields(
            MetadataField[] newMetadataFields,
            MetadataCollection oldValuesMetadataCollection) throws BaseTeamsException
    {
        // Collects one trigger field per changed field, in the order of newMetadataFields.
        List<MetadataTriggerField> metadataTriggerFields = new ArrayList<MetadataTriggerField>();
        for (MetadataField metadataField : newMetadataFields)
        {
            boolean isMetadataFieldChange = false;
            TeamsIdentifier fieldId = metadataField.getId();
            MetadataTriggerField mTriggerField = null;

            // find out old values for that field
            MetadataField oldMetadataField = (MetadataField) oldValuesMetadataCollection
                    .findElementById(fieldId);

            // The data type is taken from the old field and used for comparison of both values.
            String dataType = oldMetadataField.getDataType();

            // A field marked tabular takes the tabular branch whatever isField says; only
            // non-tabular fields with isField set are treated as scalars.
            if (metadataField.isField() && !metadataField.isTabular())
            {
                MetadataValue oldValue = oldMetadataField.getValue();
                MetadataValue newValue = metadataField.getValue();

                // When both raw values are null the comparison is skipped and the field counts as
                // unchanged.
                if (oldValue.getValue() != null || newValue.getValue() != null)
                    isMetadataFieldChange = checkValueChanged(oldValue, newValue,
                            dataType);
                if (isMetadataFieldChange)
                    metadataTriggerFields.add(constructScalarTriggerField(fieldId,
                            oldMetadataField.getName(), dataType, oldValue, newValue));

            }

            else if (metadataField.isTabular())
            {

                // The new field must be a MetadataTableField, otherwise the cast throws
                // ClassCastException.
                MetadataTableField metadataTableField = (MetadataTableField) metadataField;
                MetadataValue[] oldValue = oldValuesMetadataCollection
                        .getValuesForTabularField(fieldId);
                MetadataValue[] newValue = metadataTableField.getValues();

                // A different row count counts as a change without comparing rows; for example 2
                // old rows against 3 new rows adds a trigger field at once.
                if (oldValue.length != newValue.length)
                {
                    isMetadataFieldChange = true;
                    metadataTriggerFields.add(constructTabularTriggerField(fieldId,
                            oldMetadataField.getName(), dataType, oldValue, newValue));

                }

                else
                {

                    // Rows are compared pairwise by index, skipping rows where both values are
                    // null, and the loop stops at the first changed row; for old rows a,b and new
                    // rows a,c, row 0 compares equal and row 1 sets the flag and breaks.
                    for (int j = 0; j < oldValue.length; j++)
                    {
                        if (oldValue[j].getValue() != null
                                || newValue[j].getValue() != null)
                        {
                            isMetadataFieldChange = checkValueChanged(oldValue[j],
                                    newValue[j], dataType);
                            if (isMetadataFieldChange)
                                break;
                        }
                    }

                    // The trigger field carries all old and all new rows, not only the rows that
                    // differ.
                    if (isMetadataFieldChange)
                    {
                        metadataTriggerFields.add(constructTabularTriggerField(fieldId,
                                oldMetadataField.getName(), dataType, oldValue, newValue));
                    }
                }

            }

            else
                throw new BaseTeamsException("METADATA.FIELD.UNKNOWN.TYPE",
                        "Metadata field is of unknown type " + "isField or isTabular must be set");

        }

        // An empty list tells the caller this asset has no changes.
        return metadataTriggerFields;

    }


    /**
     * compare metadate value fo raprticular datatype and return boolean value field
     * changed
     * 
     * @param oldValue
     * @param newValue
     * @param dataType
     * @return
     * @throws BaseTeamsException
     */
    public boolean checkValueChanged(MetadataValue oldValue, MetadataValue newValue,
            String dataType) throws BaseTeamsException
    {
        // A null data type throws even when both values are null, since this check comes first.
        if (dataType == null)
            throw new BaseTeamsException("METADATA.FIELD.UNKNOWN.DATA_TYPE",
                    "A data type for the field is required.");

        boolean isEquals = false;

        // if both of them null values set as equal Metadata fields(null==null)
        if (oldValue.getValue() == null && newValue.getValue() == null)
            isEquals = true;

        else if (oldValue.getValue() == null || newValue.getValue() == null)
            isEquals = false;

        else
        {
            // Domain and cascading domain flags are read from the old value only and take priority
            // over the data type, so an unrecognised data type does not throw for them.
            if (oldValue.getDomainValue())
            {
                // The old domain value's field value, as text, is passed to String.equals with the
                // new raw value, which is true only when that raw value is a String with the same
                // characters.
                isEquals = ((DomainValue) oldValue.getValue()).getFieldValue()
                        .toString().equals(newValue.getValue());
            }
            else if (oldValue.getCascadingDomainValue())
            {
                isEquals = ((CascadingDomainValue) oldValue.getValue()).getFieldValue()
                        .toString().equals(newValue.getValue());
            }
            else if ("CHAR".equalsIgnoreCase(dataType))
            {
                isEquals = oldValue.getStringValue().equals(newValue.getStringValue());
            }
            else if ("INT".equals(dataType))
            {
                isEquals = oldValue.getIntValue() == newValue.getIntValue();
            }
            else if ("FLOAT".equals(dataType))
            {
                isEquals = oldValue.getFloatValue() == newValue.getFloatValue();
            }
            else if ("LONG".equals(dataType))
            {
                isEquals = oldValue.getLongValue() == newValue.getLongValue();
            }
            else if ("DATE".equals(dataType))
            {
                Date oldDateValue = (Date) oldValue.getValue();
                Date newDateValue = (Date) newValue.getValue();

                // Dates count as equal when compareTo returns zero, which means the same instant.
                if (oldDateValue.compareTo(newDateValue) == 0)
                    isEquals = true;
                else
                    isEquals = false;

            }
            else if ("NUMBER".equals(dataType))
            {
                BigDecimal oldNumericValue = (BigDecimal) oldValue.getValue();
                BigDecimal newNumericValue = (BigDecimal) newValue.getValue();

                // BigDecimal compareTo ignores scale, so 1.0 and 1.00 count as equal and report no
                // change, while equals would treat them as different.
                if (oldNumericValue.compareTo(newNumericValue) == 0)
                    isEquals = true;
                else
                    isEquals = false;

            }
            else
                throw new BaseTeamsException("METADATA.FIELD.UNKNOWN.DATA_TYPE",
                        "Metadata field is of unknown DATA_TYPE:" + dataType);
        }

        // The method answers whether the value changed, so the equality result is inverted.
        boolean hasChanged = isEquals == false;

        return hasChanged;
    }


    /**
     * constrcut tabular metadata trigger field object with metadata values,
     * tabularvalues
     * 
     * @param fieldId
     * @param fieldName
     * @param dataType
     * @param oldValues
     * @param newValues
     * @return
     */
    private TabularMetadataTriggerField constructTabularTriggerField(
            TeamsIdentifier fieldId, String fieldName, String dataType,
            MetadataValue[] oldValues, MetadataValue[] newValues)
    {
        TabularMetadataTriggerField mTriggerField = new TabularMetadataTriggerField();
        mTriggerField.setMetadataFieldId(fieldId);
        mTriggerField.setName(fieldName);
        mTriggerField.setDataType(dataType);

        // Each row is stored as its string value, keeping the row order of the input array.
        List newValuesList = new LinkedList();
        for (MetadataValue metadataValue : newValues)
        {
            newValuesList.add(metadataValue.getStringValue());
        }

        // New and old rows each go in their own TabularValues object.
        mTriggerField.setNewValue(new TabularValues());
        mTriggerField.getNewValue().setStrings(newValuesList);

        List oldValuesList = new LinkedList();
        for (MetadataValue metadataValue : oldValues)
        {
            oldValuesList.add(metadataValue.getStringValue());
        }
        mTriggerField.setOldValue(new TabularValues());
        mTriggerField.getOldValue().setStrings(oldValuesList);

        return mTriggerField;
    }


    /**
     * constrcut scalar metadata trigger field object with metadata old value and
     * new value
     * 
     * @param fieldId
     * @param fieldName
     * @param dataType
     * @param oldValue
     * @param newValue
     * @return
     */
    private ScalarMetadataTriggerField constructScalarTriggerField(
            TeamsIdentifier fieldId, String fieldName, String dataType,
            MetadataValue oldValue, MetadataValue newValue)
    {
        ScalarMetadataTriggerField mTriggerField = new ScalarMetadataTriggerField();
        mTriggerField.setMetadataFieldId(fieldId);
        mTriggerField.setName(fieldName);
        mTriggerField.setDataType(dataType);
        // Both values are recorded as strings, so the trigger field carries text whatever the data
        // type is.
        mTriggerField.setOldValue(oldValue.getStringValue());
        mTriggerField.setNewValue(newValue.getStringValue());

        return mTriggerField;

    }
}
