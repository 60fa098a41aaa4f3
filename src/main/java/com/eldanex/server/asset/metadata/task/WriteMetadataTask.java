package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.MultilingualMetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The WriteMetadataTask is a class that applies the new metadata values with the existing the asset(s). It appends the metadata 
 * values on top of already used metadata values.
 * 
 *
 */
public class WriteMetadataTask extends AssetTask {
	private static final Log log = LogFactory.getLog(WriteMetadataTask.class);
	/**
	 * Appending is allowed only for these edit types, compared after upper-casing, so "simple"
	 * also matches.
	 */
	private static final List<String> editTypes = Arrays.asList("SIMPLE", "TEXTAREA");
    private MetadataCollection _metadataCollection;
    private Map<TeamsIdentifier,MetadataValue> _idValueMap;
	
    /**
     * Constructor that takes in the AssetIdentifier that this task should operate against.
     * It appends the new values on top of the existing MetadataValues of the fields.
     * @param assetId - AssetIdentifier of the asset that this task should operate against.
     * @param metadataCollection - Instance of MetadataCollection that represents the metadata set that this task should apply. Note this 
     * collection should contain a series of MetadataField instances - each field is saved separately.
     * @param idValueMap - Map that contains the MetadataValues that will be appended, keyed by the MetadataField's TeamsIdentifier.
     */
    public WriteMetadataTask(AssetIdentifier assetId, MetadataCollection metadataCollection, Map<TeamsIdentifier, MetadataValue> idValueMap) {
        super(assetId);
        _metadataCollection = metadataCollection;
        _idValueMap = idValueMap;
    }	
    
    /**
     * Constructor that takes in the AssetEntity that this task should operate against.
     * It appends the new values on top of the existing MetadataValues of the fields.
     * @param assetEntity - AssetEntity of the asset that this task should operate against.
     * @param metadataCollection - Instance of MetadataCollection that represents the metadata set that this task should apply. Note this 
     * collection should contain a series of MetadataField instances - each field is saved separately.
     * @param idValueMap - Map that contains the MetadataValues that will be appended, keyed by the MetadataField's TeamsIdentifier.
     */
     public WriteMetadataTask(AssetEntity assetEntity, MetadataCollection metadataCollection, Map<TeamsIdentifier, MetadataValue> idValueMap) {
    	super(new AssetEntity[] { assetEntity });
        _metadataCollection = metadataCollection;
        _idValueMap = idValueMap;
     }
    
     	@Override
    protected void validateRequestAndParameters(TaskRequest request,
    		SecuritySession session) throws BaseTeamsException {
        super.validateRequestAndParameters(request, session);

        super.assertParameterNotNull("metadataCollection", _metadataCollection);
        super.assertParameterNotNull("idValueMap", _idValueMap);
    }


	/**
	 * This method contains the actual logic for the task performed.
	 * 
	 * @param request
	 *            TaskRequest instance that encapsulates the details of what this
	 *            task should do.
	 * @param session
	 *            Security session used for validation.
	 * @return TaskResult instance whose result object is the list of ids of
	 *         the fields that could not be appended.
	 * @exception BaseTeamsException
	 *                thrown if an error occurs while this method is trying to
	 *                perform its task.
	 */
	@Override
	public TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		TaskResult result = new TaskResult();
		// Wrapper around metadata fields from original MetadataCollection
		List<MetadataField> metadataFields = Arrays.asList(_metadataCollection.getAllMetadataFields());
		List<TeamsIdentifier> failedFieldIds = new ArrayList<TeamsIdentifier>();
		
		for (MetadataField field : metadataFields) {
			
			// Value to append in string format.
			String appendValue = _idValueMap.get(field.getId()).getStringValue();
			
			List<MultilingualMetadataValue> appendMultilingualValueList = _idValueMap.get(field.getId()).getMultilingualValues();
			
			// An empty string counts as nothing to append, so a field with only empty values is
			// reported as failed rather than saved unchanged.
			boolean haveValueToAppend =	appendValue != null && !appendValue.equals("");
			boolean haveMLValuesToAppend = checkForMLValuesToAppend(appendMultilingualValueList);
			
			try {
				// Fields that are domained, have another edit type, or have nothing to append are
				// added to the failed list without any save.
				if (validateMetadataField(field) && (haveValueToAppend || haveMLValuesToAppend)) {
					// Set the metadata value with new appended value and then
					// assign to the current field.
					MetadataValue newMetadataValue = field.getValue();
					String originalValue = field.getValue().getStringValue();
					List<MultilingualMetadataValue> originalMultilingualValueList = field.getValue().getMultilingualValues();
					
					// this may occur if they are appending to a field that has no value yet. if not empty
					// build NewValue, otherwise NewValue is just AppendValue
					if (haveValueToAppend) {
					
						// Plain concatenation with no separator: original "abc" plus append "def"
						// gives "abcdef".
						boolean isValueEmpty = (originalValue == null || originalValue.equals("")) ? true : false;
						
						if (!isValueEmpty) {
							StringBuilder newVal = new StringBuilder(originalValue).append(appendValue);
							newMetadataValue.setValue(newVal.toString());		
						} else {
							newMetadataValue.setValue(appendValue);
						}
					} else {
						// Setting the original string back keeps the scalar unchanged when only
						// multilingual values are appended.
						newMetadataValue.setValue(originalValue);
					}
					
					if (haveMLValuesToAppend) {
						
						newMetadataValue.setMultilingualValues(mergeMultilingualValueLists(originalMultilingualValueList, appendMultilingualValueList));
						
					} else {
						
						newMetadataValue.setMultilingualValues(originalMultilingualValueList);
					}
					
					field.setValue(newMetadataValue);
					
					MetadataCollection mc = new MetadataCollection();
					// Each field is saved in its own one-field collection, so a failure on one
					// field does not stop the others.
					mc.setMetadataElements(new ArrayList<>(Arrays.asList(field)));
					
					// Call the SaveMetadataTask passing the asset and the
					// metadata field as the params.
					SaveMetadataTask task = null;
					// Loaded asset entities are preferred over bare identifiers when both are
					// available.
					if (super.getAssetList() != null && !super.getAssetList().isEmpty()) {
						task = new SaveMetadataTask(super.getAssets(), mc);
					} else {
						task = new SaveMetadataTask(super.getAssetIds(), mc);
					}
					TaskResult saveResult = task.executeTask(request, session);
					
					// Store the failed metadatafieldids in a list container
					if (!saveResult.isResultSuccessful()) {
						failedFieldIds.add(field.getId());
					}
				} else {
					failedFieldIds.add(field.getId());
				}
			} catch (BaseTeamsException e) {
				/* If the error carries both of these message codes, all MetadataField ids are
				   marked as failed and returned through the TaskResult at once. */
				if (e.getMessage() != null 
						&& e.getMessage().contains("ComponentMsg131119")
						&& e.getMessage().contains("ComponentMsg131135")) {
					for (MetadataField mFields : metadataFields) {
						if (!failedFieldIds.contains(mFields.getId())) {
							failedFieldIds.add(mFields.getId());
						}
					}
					result.setResultObject(failedFieldIds);
					return result;
				} else {
					failedFieldIds.add(field.getId());
					String assetId = null;
					if (super.getAssetList() != null && !super.getAssetList().isEmpty()) {
						// Only the first asset is named in the log, because both constructors
						// supply a single asset.
						assetId = super.getAssets()[0].getAsset().getTeamsId().getTeamsId();
					} else {
						assetId = super.getAssetIds()[0].getTeamsId();
					}
					log.error("Error appending the metadata to the field " + field.getId().getTeamsId() + " for asset " + assetId + " " + e);
					LogUtils.logException(e);
				}
			}
		}
		result.setResultObject(failedFieldIds);
		log.trace("<<executeTask()");
		return result;
	}
	
	/**
	 * Private helper method to check whether the metadata field is one on which
	 * an append can be performed.
	 * 
	 * @param field - MetadataField to check
	 * @return true if the field has an appendable edit type and is not domained
	 */
	private boolean validateMetadataField(MetadataField field) {
		if(field != null && field.getEditType() != null && editTypes.contains(field.getEditType().toUpperCase()) && !field.isDomained()){
			return true;
		} else {
			return false;
		}
	}
	
	private boolean checkForMLValuesToAppend(List<MultilingualMetadataValue> appendMultilingualValueList) {
		
		boolean haveValuesToAppend = false;
		
		// True as soon as one locale has a non-empty value; a list holding only empty values
		// counts as nothing to append.
		if (appendMultilingualValueList != null && !appendMultilingualValueList.isEmpty()) {
			
			for (MultilingualMetadataValue mlValue : appendMultilingualValueList) {
				
				String valueForLocale = mlValue.getValue();
				
				if (valueForLocale != null && !valueForLocale.equals("")) {
					
					haveValuesToAppend = true;
					break;
				}
				
			}
		}
		
		return haveValuesToAppend;
	}
	
	private List<MultilingualMetadataValue> mergeMultilingualValueLists(List<MultilingualMetadataValue> originalMultilingualValueList, 
			List<MultilingualMetadataValue> appendMultilingualValueList) {
		
		List<MultilingualMetadataValue> mergedMultilingualValueList = null;
		
		// With no original values the append list is returned as is, including any empty entries
		// in it.
		if (originalMultilingualValueList == null || originalMultilingualValueList.isEmpty()) {
			
			return appendMultilingualValueList;
		
		} else {
			
			Map<String,MultilingualMetadataValue> appendLocaleIdMLValueMap = new HashMap<String,MultilingualMetadataValue>();
			
			for (MultilingualMetadataValue mlValue : appendMultilingualValueList) {
				
				if (mlValue.getValue() != null && !mlValue.getValue().equals("")) {
					
					// Empty append values are dropped, and if two entries share a locale id the
					// later one wins.
					appendLocaleIdMLValueMap.put(mlValue.getLocaleId(), mlValue);
				}
			}
			
			mergedMultilingualValueList = new ArrayList<MultilingualMetadataValue>();
			
			for (MultilingualMetadataValue originalMLV : originalMultilingualValueList) {
				
				String localeId = originalMLV.getLocaleId();
				String originalValue =originalMLV.getValue();
				
				MultilingualMetadataValue appendMLV = appendLocaleIdMLValueMap.get(localeId);
				
				if (appendMLV == null) {
					
					mergedMultilingualValueList.add(originalMLV);
					
				} else {
					
					if (originalValue == null || originalValue.equals("")) {
						
						mergedMultilingualValueList.add(appendMLV);
						
					} else {
						
						// Per locale, the same plain concatenation as the scalar value: "abc" plus
						// "def" gives "abcdef" for that locale.
						StringBuilder newVal = new StringBuilder(originalValue).append(appendMLV.getValue());
						mergedMultilingualValueList.add(new MultilingualMetadataValue(localeId, newVal.toString()));
					}
					
					// Removing the used locale leaves only locales the original lacked, and these
					// are added at the end.
					appendLocaleIdMLValueMap.remove(localeId);
					
				}
				
			}
			
			// The new locales come from a HashMap, so their order in the merged list is not
			// defined.
			mergedMultilingualValueList.addAll(appendLocaleIdMLValueMap.values());
		}
		
		return mergedMultilingualValueList;
	}
}
