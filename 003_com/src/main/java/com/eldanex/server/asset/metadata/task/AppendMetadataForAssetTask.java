/*
 * Appends text to the current values of an asset's metadata fields and saves each changed field
 * separately. For every field in the collection, the text to append is looked up in the
 * id-to-value map by field id. Only fields with a SIMPLE or TEXTAREA edit type that are not
 * domained are changed. A changed field is wrapped in a one-field collection and saved through
 * SaveMetadataTask, against either the asset entities or the asset ids the task was built with.
 * The result object lists the ids of fields that were rejected, failed to save or threw.
 */
package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppendMetadataForAssetTask extends AssetTask {
	
	private static final Log log = LogFactory.getLog(AppendMetadataForAssetTask.class);
	
	/**
	 * Edit types accepted by validateMetadataField; the field's edit type is upper-cased before
	 * the lookup, so a lower-case 'simple' also matches.
	 */
	private static final List<String> editTypes = Arrays.asList("SIMPLE", "TEXTAREA");

	private MetadataCollection _metadataCollection;
	/**
	 * Text to append, keyed by field id; each field of the collection is looked up here by its id.
	 */
	private Map<TeamsIdentifier, MetadataValue> _idValueMap;

	public AppendMetadataForAssetTask(AssetIdentifier assetId, MetadataCollection metadataCollection, Map<TeamsIdentifier, MetadataValue> idValueMap) {
		// This form keeps only the asset id, so the save below goes through the id branch.
		super(assetId);
		_metadataCollection = metadataCollection;
		_idValueMap = idValueMap;
	}
	
	public AppendMetadataForAssetTask(AssetEntity assetEntity, MetadataCollection metadataCollection, Map<TeamsIdentifier, MetadataValue> idValueMap) {
		// The single entity is wrapped in a one-element array; a non-empty asset list later
		// selects the entity branch of the save.
		super(new AssetEntity[]{assetEntity});
		_metadataCollection = metadataCollection;
		_idValueMap = idValueMap;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Base checks run first, then both constructor arguments must be non-null before
		// executeTask runs.
		super.validateRequestAndParameters(request, session);
		super.assertParameterNotNull("metadataCollection", _metadataCollection);
		super.assertParameterNotNull("idValueMap", _idValueMap);
	}

	@Override
	public TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		TaskResult<List<TeamsIdentifier>> result = new TaskResult<List<TeamsIdentifier>>();
		
		// The same list is rescanned when the operation is aborted, to mark every field as failed.
		List<MetadataField> metadataFields = Arrays.asList(_metadataCollection.getAllMetadataFields());
		List<TeamsIdentifier> failedFieldIds = new ArrayList<TeamsIdentifier>();
		for (MetadataField field : metadataFields) {
			String appendValue = _idValueMap.get(field.getId()).getStringValue();
			try {
				
				// A null append value or a rejected field goes to the failed list; an empty append
				// string passes here but changes nothing, so that field is neither saved nor
				// reported as failed.
				if(validateMetadataField(field) && appendValue != null) {
					// newMetadataValue is the field's own value object, so setValue below changes
					// it in place while value keeps the text read before the change.
					MetadataValue newMetadataValue = field.getValue();
					String value = field.getValue().getStringValue();
					
					boolean isValueEmpty = (value == null) || (value.equals(""));
					boolean isAppendValueEmpty = (appendValue == null) || appendValue.equals("");
					
					// Example: current 'abc' with append 'def' gives 'abcdef'; an empty current
					// value with append 'def' gives 'def'.
					if(!isValueEmpty && !isAppendValueEmpty) {
						StringBuilder newVal = new StringBuilder(value).append(appendValue);
						newMetadataValue.setValue(newVal.toString());
					} else if(isValueEmpty && !isAppendValueEmpty) {
						newMetadataValue.setValue(appendValue);
					}
					
					// Only text that differs from what was read before is saved; when nothing was
					// appended the stored text still equals value and no save runs.
					if(newMetadataValue.getStringValue() != null && !newMetadataValue.getStringValue().equals(value)) {
						// append the current value with the new value
						field.setValue(newMetadataValue);
						
						// set the new metadata field to new metadata collection
						MetadataCollection mc = new MetadataCollection();
						mc.setMetadataElements(new ArrayList<MetadataField>(Arrays.asList(new MetadataField[] {field})));
						SaveMetadataTask task = null;
						if(super.getAssetList() != null && (!super.getAssetList().isEmpty())) {
							task = new SaveMetadataTask(super.getAssets(), mc);
						} else {
							task = new SaveMetadataTask(super.getAssetIds(), mc);
						}
						
						TaskResult saveResult = task.executeTask(request, session);
						
						// Adding to failed field list if it is not saved.
						if(!saveResult.isResultSuccessful()) {
							failedFieldIds.add(field.getId());
						}
					}
				} else {
					// the field is invalid or there is nothing to append
					failedFieldIds.add(field.getId());
				}
			}
			catch (BaseTeamsException e) {
				
				// On these error codes stop the operation and mark every field as failed
				if(e.getMessage() != null && e.getMessage().contains("ComponentMsg131119") && e.getMessage().contains("ComponentMsg131135")) {
					for(MetadataField mFields : metadataFields) {
						if(!failedFieldIds.contains(mFields.getId()))
							failedFieldIds.add(mFields.getId());
					}
					
					result.setResultObject(failedFieldIds);
					return result;
				}
				
				// Any other failure marks only this field and the loop moves on to the next one.
				failedFieldIds.add(field.getId());

				String assetId = null;
				// The asset id for the log line comes from the first entity when entities were
				// given, otherwise from the first asset id.
				if(super.getAssetList() != null && (!super.getAssetList().isEmpty())) {
					assetId = super.getAssets()[0].getAsset().getTeamsId().getTeamsId();
				} else {
					assetId = super.getAssetIds()[0].getTeamsId();
				}
				log.error("Error appending the metadata to the field " + field.getId().getTeamsId() + " for asset " + assetId + " "+ e);
				LogUtils.logException(e);
			}
		}
		
		result.setResultObject(failedFieldIds);
		log.trace("<<executeTask()");
		return result;
	}
	
	/**
	 * A null field, a missing or unlisted edit type, or a domained field returns false.
	 */
	private boolean validateMetadataField(MetadataField field) {
		// 1. SIMPLE and TEXTAREA edit types are only allowed
		// 2. field should not be a domained field
		
		if( (field != null) && 
				(field.getEditType() != null && editTypes.contains(field.getEditType().toUpperCase())) && 
				(!field.isDomained())) {
			return true;
		}
		return false;
	}
}
