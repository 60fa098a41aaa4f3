/*
 * Works out which metadata fields changed on each asset and publishes the changes as one JMS map
 * message. executeTask passes the new fields, the per-asset previous values and the asset-to-model
 * map to createMetadataTriggerFieldObject. That method compares old and new values with
 * checkValueChanged and wraps each changed field in a scalar or tabular trigger field. The
 * resulting array is serialized into the message along with the session's user id and sent through
 * JmsUtil. Nothing is sent when no asset has a change, and the sent message becomes the task
 * result only when exactly one message went out.
 */
package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.JNDIConstants;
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublishTriggerFieldMessageTask extends TeamsTask<MapMessage>
{

	private static final Log log = LogFactory.getLog(PublishTriggerFieldMessageTask.class);

	/**
	 * Placeholder that tabular trigger values use for null or blank cells.
	 */
	private static final String CONST_EMPTY_STR = "";
	
	/**
	 * Edited fields with their new values; the same array is compared against every asset's
	 * previous values.
	 */
	private MetadataField[] _newMetadataFields;
	
	/**
	 * Previous field values per asset. Its key set decides which assets are examined.
	 */
	private AssetIdMap<MetadataCollection> _previousValues;
	
	/**
	 * Metadata model id per asset, stamped onto each collection and trigger field built for that
	 * asset.
	 */
	private Map<AssetIdentifier, TeamsIdentifier> _assetEntitiesToModelIdMap;
	
	public PublishTriggerFieldMessageTask(){
		
	}
	
	/**
	 * Builds the model map from the entities. If two entities share an asset id, the later one's
	 * model id is kept.
	 */
	public PublishTriggerFieldMessageTask(MetadataField[] newMetadataFields,
			AssetIdMap<MetadataCollection> previousValues, List<AssetEntity> assetEntities)
	{
		_newMetadataFields = newMetadataFields;
		
		_previousValues = previousValues;
		
		_assetEntitiesToModelIdMap = new HashMap<AssetIdentifier, TeamsIdentifier>();
		for (AssetEntity assetEntity : assetEntities)
		{
			Asset asset = assetEntity.getAsset();
			_assetEntitiesToModelIdMap.put(asset.getAssetId(), asset.getMetadataModelId());
		}
	}
	
	public PublishTriggerFieldMessageTask(MetadataField[] newMetadataFields,
			AssetIdMap<MetadataCollection> previousValues, 
			Map<AssetIdentifier, TeamsIdentifier> assetEntitiesToModelIdMap)
	{
		_newMetadataFields = newMetadataFields;
		
		_previousValues = previousValues;
		
		_assetEntitiesToModelIdMap = assetEntitiesToModelIdMap;
	}
	
	
	
	
	@Override
	protected TaskResult<MapMessage> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		TriggerFieldCollection[] triggerFieldCollections = createMetadataTriggerFieldObject(
				_newMetadataFields, _previousValues, _assetEntitiesToModelIdMap);

		Collection<MapMessage> sentMessages = null;

		// A null or empty array skips sending, so sentMessages stays null and the result object is
		// left unset.
		if ((triggerFieldCollections != null) && (triggerFieldCollections.length > 0))
		{
			sentMessages = sendTriggerFieldMessage(triggerFieldCollections,
					session.getUserId().asString());
		}
		TaskResult<MapMessage> result = new TaskResult<MapMessage>();
		// The result object is set only when exactly one message was sent.
		if ((sentMessages != null) && (sentMessages.size() == 1))
		{
			MapMessage message = sentMessages.iterator().next();
			result.setResultObject(message);
		}

		return result;
	}

	/**
	 * No checks are made here, so nothing is checked before executeTask.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		
		
	}
	
	
	private Collection<MapMessage> sendTriggerFieldMessage(TriggerFieldCollection[] triggerFieldCollections,
			String eldanexUserId) throws BaseTeamsException
	{

		log.debug("Sending Trigger Field Message.");
		Map<String, Object> messageMap = new HashMap<String, Object>();
		try
		{
			// The whole array goes into the map as one serialized byte array under
			// "TriggerFieldCollection". An IOException is rethrown as BaseTeamsException.
			byte[] bytes = ObjectSerializationUtils.serializeObject(triggerFieldCollections);
			messageMap.put("TriggerFieldCollection", bytes);
		}
		catch (IOException e)
		{
			throw new BaseTeamsException("ERROR.CREATING.TRIGGERFIELD.MESSAGE",
					"Error create Triger Field Message.", e);
		}
		messageMap.put("UserId", eldanexUserId);
		// The destination is resolved under the local messaging JNDI prefix.
		String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX
				+ "/jms/eldanex/trigger-field-content";
		// A single message is built from the map and sent through the XA connection factory, and
		// the sent messages are returned to executeTask.
		return JmsUtil.sendMessages(
				JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName,
				"metadata",
				JmsUtil.buildMessageListForOneMessageMap(messageMap), true, true);
	}

	
	/**
	 * This method will create trigger fields for the update fields passed on parameter newMetadataFields
	 * @param newMetadataFields
	 * @param previoiusValues
	 * @param assetEntitiesToModelIdMap
	 * @return array of trigger fields 
	 * @throws BaseTeamsException 
	 */
	@SuppressWarnings("unchecked")
	public TriggerFieldCollection[] createMetadataTriggerFieldObject(MetadataField[] newMetadataFields, AssetIdMap previoiusValues,
			Map<AssetIdentifier, TeamsIdentifier> assetEntitiesToModelIdMap) throws BaseTeamsException
	{
		List<TriggerFieldCollection> triggerFieldCollection = new ArrayList<TriggerFieldCollection>();
		// Assets are taken from the previous values, not from the model map. An asset missing from
		// the model map gets a null model id from the HashMap lookup.
		Set<AssetIdentifier> assetIds = previoiusValues.getAssetIdSet();
		
		for (AssetIdentifier assetIdentifier : assetIds)
		{
			MetadataCollection oldValuesMetadataCollection = (MetadataCollection) previoiusValues.getAssociatedObjectForAssetId(assetIdentifier);
			
			List<MetadataTriggerField> metadataTriggerFields = createMetadataTriggerFields(newMetadataFields, oldValuesMetadataCollection);
			// Assets with no changed field contribute no collection, so the returned array may be
			// empty.
			if (metadataTriggerFields !=null && metadataTriggerFields.size() >0) {
				TeamsIdentifier metadataModelId =  assetEntitiesToModelIdMap.get(assetIdentifier);
				TriggerFieldCollection tFieldCollection = new TriggerFieldCollection();
				tFieldCollection.setModelId(metadataModelId);
				tFieldCollection.setAssetId(assetIdentifier);			
				tFieldCollection.setMetadataTriggerFields(metadataTriggerFields.toArray(new MetadataTriggerField[0]));
				// Each trigger field carries the same model id as its enclosing collection.
				for (MetadataTriggerField metadataTriggerField : tFieldCollection.getMetadataTriggerFields()) {
					metadataTriggerField.setModelId(metadataModelId);
				}
				triggerFieldCollection.add(tFieldCollection);
			}
		}
			
		return  triggerFieldCollection.toArray(new TriggerFieldCollection[0]);
	}

	/**
	 * Returns a list of {@link MetadataTriggerField}
	 * @param newMetadataFields
	 * @param oldValuesMetadataCollection
	 * @return trigger fields for the fields whose value has changed
	 * @throws BaseTeamsException
	 */
	private List<MetadataTriggerField> createMetadataTriggerFields(
			MetadataField[] newMetadataFields, MetadataCollection oldValuesMetadataCollection) throws BaseTeamsException
	{

		// Every new field must exist by id in the old collection, because the looked-up field is
		// dereferenced. The data type and name are taken from the old field.
		List<MetadataTriggerField> metadataTriggerFields = new ArrayList<MetadataTriggerField>();
		for (MetadataField metadataField : newMetadataFields)
		{
			
			boolean isMetadataFieldChange = false;
			TeamsIdentifier fieldId = metadataField.getId();
			MetadataTriggerField mTriggerField = null;
			MetadataField oldMetadataField = (MetadataField) oldValuesMetadataCollection
					.findElementById(fieldId);
			
			String dataType = oldMetadataField.getDataType();
			
			// Scalar path: one old/new pair, and a trigger field is added only when
			// checkValueChanged reports a change.
			if (metadataField.isField() && !(metadataField.isTabular()))
			{
				MetadataValue oldValue = oldMetadataField.getValue();
				MetadataValue newValue = metadataField.getValue();
				isMetadataFieldChange = checkValueChanged(oldValue, newValue, dataType);
				if (isMetadataFieldChange)
				{
					metadataTriggerFields.add(constructScalarTriggerField(fieldId, oldMetadataField.getName(),
							dataType, oldValue, newValue));
				}
				
			}
			else if (metadataField.isTabular())
			{
				MetadataTableField metadataTableField = (MetadataTableField) metadataField;
				
				//need to start comparing values
				MetadataValue[] oldValue = oldValuesMetadataCollection.getValuesForTabularField(fieldId);
				MetadataValue[] newValue = metadataTableField.getValues(); 
				// With equal row counts, rows are compared in order and the check stops at the
				// first changed row. The trigger field then carries every row, old and new.
				if (oldValue.length==newValue.length){
					for (int j = 0; j < oldValue.length; j++)
					{
						isMetadataFieldChange = checkValueChanged(oldValue[j], newValue[j], dataType);
						if (isMetadataFieldChange)
						{
							break;
						}
					}
					if (isMetadataFieldChange)
					{
						metadataTriggerFields.add(constructTabularTriggerField(fieldId, oldMetadataField.getName(), 
								dataType, oldValue, newValue));
					}
					
				}
				else{
					// A different row count counts as a change without comparing any values: for
					// example, 3 old rows against 4 new ones.
					isMetadataFieldChange = true; //no need to compare
					metadataTriggerFields.add(constructTabularTriggerField(fieldId, oldMetadataField.getName(), 
							dataType, oldValue, newValue));
				}
					
			}
			else
			{
				// A field that is neither plain nor tabular aborts the whole build with this
				// exception.
				throw new BaseTeamsException("METADATA.FIELD.UNKNOWN.TYPE",
						"Metadata field is of unknown type isField or isTabular must be set");
			}
	

			
		}
		return metadataTriggerFields;
	}

	
	/**
	 * Compare the new value and old value of the field.
	 * @param oldValue
	 * @param newValue
	 * @param dataType
	 * @return true if the value has changed
	 * @throws BaseTeamsException
	 */
	public boolean checkValueChanged(MetadataValue oldValue, MetadataValue newValue, String dataType)
			throws BaseTeamsException
	{

		// A null data type throws even when both values are null, because this check runs first.
		if (dataType == null){
			throw new BaseTeamsException("METADATA.FIELD.UNKNOWN.DATA_TYPE",
					"A data type for the field is required.");
		}
		boolean hasChanged = false;
		// Both sides missing, meaning a null MetadataValue or a null getValue(), counts as
		// unchanged.
		if (((oldValue == null || oldValue.getValue() == null) && (newValue == null || newValue.getValue() == null)) == true){

			hasChanged = false;
		}
		else if(((oldValue == null || oldValue.getValue() == null) ^ (newValue == null || newValue.getValue() == null)) == true) {
			// means only one is null/empty
			hasChanged = true;
		}
		else{
		
		boolean isEquals = false;

		// Domain checks come before the data-type checks, so domained values are compared as the
		// old domain field value's string against the new raw value, whatever the data type.
		if (oldValue.isDomainValue())
		{
			DomainValue oldDomainedValue = oldValue.getDomainValue();
			
			isEquals = oldDomainedValue.getFieldValue().toString().equals(newValue.getValue());
		}
		else if (oldValue.isCascadingDomainValue())
		{
			CascadingDomainValue oldDomainedValue = oldValue.getCascadingDomainValue();
			
			isEquals = oldDomainedValue.getFieldValue().toString().equals(newValue.getValue());
			
		}
		else if ("CHAR".equalsIgnoreCase(dataType))
		{
			isEquals = oldValue.getStringValue().equals(newValue.getStringValue());
		}
		else if ("INT".equals(dataType))
		{
			isEquals = (oldValue.getIntValue() == newValue.getIntValue());
		}
		else if ("FLOAT".equals(dataType))
		{
			// FLOAT values are compared with ==, with no tolerance.
			isEquals = (oldValue.getFloatValue() == newValue.getFloatValue());
		}
		else if ("LONG".equals(dataType))
		{
			isEquals = (oldValue.getLongValue() == newValue.getLongValue());
		}
		else if ("DATE".equals(dataType))
		{
			Date oldDateValue = ((Date) oldValue.getValue());
			Date newDateValue = ((Date) newValue.getValue());
			if (oldDateValue.compareTo(newDateValue) == 0)
			{
				isEquals = true;
			}
			else
			{
				isEquals = false;
			}
		}
		else if ("NUMBER".equals(dataType))
		{
			BigDecimal oldNumericValue = ((BigDecimal) oldValue.getValue());
			BigDecimal newNumericValue = ((BigDecimal) newValue.getValue());
			// compareTo ignores scale, so BigDecimal 1.0 and 1.00 count as equal.
			if (oldNumericValue.compareTo(newNumericValue) == 0)
			{
				isEquals = true;
			}
			else
			{
				isEquals = false;
			}
		}
		else
		{
			// Any other data type throws, and that also aborts createMetadataTriggerFieldObject.
			throw new BaseTeamsException("METADATA.FIELD.UNKNOWN.DATA_TYPE",
					"Metadata field is of unknown DATA_TYPE:" + dataType);
		}
		hasChanged = !isEquals;
		}
		return hasChanged;
	}
	
	

	/**
	 * Each cell becomes its string value. Null values and blank strings become CONST_EMPTY_STR, so
	 * ["a", null, "  "] gives ["a", "", ""].
	 */
	private TabularMetadataTriggerField constructTabularTriggerField(TeamsIdentifier fieldId, String fieldName, 
			String dataType, MetadataValue[] oldValues, MetadataValue[] newValues){
		TabularMetadataTriggerField mTriggerField = new TabularMetadataTriggerField();
		mTriggerField.setMetadataFieldId(fieldId);
		mTriggerField.setName(fieldName);
		mTriggerField.setDataType(dataType);
		
		List newValuesList = new LinkedList();
		for (MetadataValue metadataValue : newValues)
		{
			newValuesList.add(metadataValue!=null?(StringUtils.isNotBlank(metadataValue.getStringValue())?metadataValue.getStringValue():CONST_EMPTY_STR):CONST_EMPTY_STR);
		}
		mTriggerField.setNewValue(new TabularValues());
		mTriggerField.getNewValue().setStrings(newValuesList);
		
		List oldValuesList = new LinkedList();
		for (MetadataValue metadataValue : oldValues)
		{
			oldValuesList.add(metadataValue!=null?(StringUtils.isNotBlank(metadataValue.getStringValue())?metadataValue.getStringValue():CONST_EMPTY_STR):CONST_EMPTY_STR);
		}
		mTriggerField.setOldValue(new TabularValues());
		mTriggerField.getOldValue().setStrings(oldValuesList);
		return mTriggerField;
	}

	/**
	 * Unlike the tabular form, a null old or new value stays null here instead of becoming an
	 * empty string.
	 */
	private ScalarMetadataTriggerField constructScalarTriggerField(TeamsIdentifier fieldId, String fieldName, 
			String dataType, MetadataValue oldValue, MetadataValue newValue){
		ScalarMetadataTriggerField mTriggerField = new ScalarMetadataTriggerField();
		mTriggerField.setMetadataFieldId(fieldId);
		mTriggerField.setName(fieldName);
		mTriggerField.setDataType(dataType);
		mTriggerField.setOldValue(oldValue!=null?oldValue.getStringValue():null);
		mTriggerField.setNewValue(newValue!=null?newValue.getStringValue():null);
		
		return mTriggerField;
	}

}
