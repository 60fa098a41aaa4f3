/*
 * Appends text to the current values of an asset's simple-text and text-area metadata fields, and
 * saves each edited field with its own SaveMetadataTask. For each field in the collection, the map
 * gives the text to append, keyed by field id. A plain string is concatenated onto the current
 * string value, and multilingual entries are merged locale by locale in
 * mergeMultilingualValueLists. validateRequestAndParameters requires both the collection and the
 * map to be non-null. The result object lists the ids of fields that were skipped, failed to save
 * or threw; every other field was appended and saved.
 */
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

public class AppendMetadataForAssetTask
	extends AssetTask
{
	private static final Log log = LogFactory
			.getLog(AppendMetadataForAssetTask.class);
	
	/**
	 * Edit types that may be appended to. The field's edit type is upper-cased before the lookup,
	 * so "textarea" also qualifies.
	 */
	private static final List<String> editTypes = Arrays.asList("SIMPLE", "TEXTAREA");

	private MetadataCollection _metadataCollection;
	/**
	 * Append values keyed by field id. executeTask reads both the string and the multilingual part
	 * of each entry.
	 */
	private Map<TeamsIdentifier, MetadataValue> _idValueMap;
	
	
	public AppendMetadataForAssetTask(AssetIdentifier assetId, 
			MetadataCollection metadataCollection,
			Map<TeamsIdentifier, MetadataValue> idValueMap)
	{
		super(assetId);
		_metadataCollection = metadataCollection;
		_idValueMap = idValueMap;

	}

	/**
	 * Wraps the single entity in an array, so that saves later use the entity-based
	 * SaveMetadataTask constructor instead of the id-based one.
	 */
	public AppendMetadataForAssetTask(AssetEntity assetEntity, 
			MetadataCollection metadataCollection,
			Map<TeamsIdentifier, MetadataValue> idValueMap)
	{
		super(new AssetEntity[]{assetEntity});
		_metadataCollection = metadataCollection;
		_idValueMap = idValueMap;
	}
	
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		super.validateRequestAndParameters(request, session);
		super.assertParameterNotNull("metadataCollection", _metadataCollection);
		super.assertParameterNotNull("idValueMap", _idValueMap);
	}

	public TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		TaskResult result = new TaskResult();
		List<MetadataField> metadataFields = Arrays.asList(_metadataCollection
				.getAllMetadataFields());
		List<TeamsIdentifier> failedFieldIds = new ArrayList<TeamsIdentifier>();
		for (MetadataField field : metadataFields)
		{
			// The map must hold an entry for every field id in the collection, because the
			// looked-up value is dereferenced directly.
			String appendValue = _idValueMap.get(field.getId()).getStringValue();
			List<MultilingualMetadataValue> appendMultilingualValueList = _idValueMap.get(field.getId()).getMultilingualValues();
			// A null or empty string counts as nothing to append, the same rule
			// checkForMLValuesToAppend applies per locale.
			boolean haveValueToAppend = ( appendValue != null && !appendValue.equals("") );
			boolean haveMLValuesToAppend = checkForMLValuesToAppend(appendMultilingualValueList);
			try
			{
				//only simple text and text area fields that are not domained and that have values to append should continue
				if ( validateMetadataField(field)
						&& (haveValueToAppend || haveMLValuesToAppend))
				{
					MetadataValue newMetadataValue = field.getValue();
					
					// The original string and multilingual values are read before newMetadataValue
					// is overwritten, since both come from field.getValue().
					String originalValue = field.getValue().getStringValue();
					List<MultilingualMetadataValue> originalMultilingualValueList = field.getValue().getMultilingualValues();
					
					//determine new value
					if ( haveValueToAppend )
					{
						boolean isValueEmpty = ( originalValue == null || originalValue.equals("") );
						if ( !isValueEmpty )
						{
							// No separator is inserted: for example, original "Draft" plus append
							// " v2" gives "Draft v2".
							StringBuilder newVal = new StringBuilder(originalValue).append(appendValue);
							newMetadataValue.setValue(newVal.toString());
						}
						else
						{
							newMetadataValue.setValue(appendValue);
						}
					}
					else
					{
						// When only multilingual values are appended, the string value is written
						// back unchanged.
						newMetadataValue.setValue(originalValue);
					}
					//determine new ml value
					if ( haveMLValuesToAppend )
					{
						newMetadataValue.setMultilingualValues(mergeMultilingualValueLists(originalMultilingualValueList, appendMultilingualValueList));
					}
					else
					{
						newMetadataValue.setMultilingualValues(originalMultilingualValueList);
					}
					
					field.setValue(newMetadataValue);

					//save the edited metadata field 
					MetadataCollection mc = new MetadataCollection();
					// A one-field collection, so each save touches only the field just edited.
					mc.setMetadataElements(new ArrayList(Arrays.asList(field)));
					SaveMetadataTask task = null;
					
					// Saves through whichever form the task was built with: entities if the entity
					// constructor was used, otherwise asset ids.
					if (super.getAssetList() != null && !super.getAssetList().isEmpty())
					{
						task = new SaveMetadataTask(super.getAssets(), mc);
					}
					else
					{
						task = new SaveMetadataTask(super.getAssetIds(), mc);
					}
					
					TaskResult saveResult = task.executeTask(request, session);
					// An unsuccessful save is recorded as a failure and the loop goes on to the
					// next field.
					if ( !saveResult.isResultSuccessful() )
					{
						//SaveMetadataTask unexpectedly failed.
						failedFieldIds.add(field.getId());
					}
				}
				else
				{
					// Ineligible fields, and fields with nothing to append, are reported in the
					// same failed list as save failures.
					failedFieldIds.add(field.getId());
				}
			}
			catch (BaseTeamsException e)
			{
				// When the message carries both markers, every field in the collection is added to
				// the failed list without duplicates, including fields already saved in this run.
				// The method then returns at once and skips the remaining fields.
				if(e.getMessage()!=null && e.getMessage().contains("ComponentMsg131119") && e.getMessage().contains("ComponentMsg131135")){
					for(MetadataField mFields : metadataFields){
						if (!failedFieldIds.contains(mFields.getId()))
						{
							failedFieldIds.add(mFields.getId());
						}
					}
					result.setResultObject(failedFieldIds);
					return result;
				}
				failedFieldIds.add(field.getId());
				
				// The asset id is resolved only for the log message, and only the first asset is
				// named.
				String assetId = null;
				if (super.getAssetList() != null && !super.getAssetList().isEmpty())
				{
					assetId = super.getAssets()[0].getAsset().getTeamsId().getTeamsId();
				}
				else
				{
					assetId = super.getAssetIds()[0].getTeamsId();
				}
				
				log.error("Error appending the metadata to the field " + field.getId().getTeamsId() + 
						" for asset " + assetId + " " + e);
				LogUtils.logException(e);
			}
		}// end of loop over fields

		result.setResultObject(failedFieldIds);
		log.trace("<<executeTask()");
		return result;
	}

	/**
	 * Eligible means non-null, with a non-null edit type in editTypes, and not domained.
	 */
	private boolean validateMetadataField(MetadataField field)
	{
		if (field != null && 
				field.getEditType() != null && 
				editTypes.contains(field.getEditType().toUpperCase()) && 
				!field.isDomained())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns true as soon as one entry has a non-empty value; a null or empty list gives false.
	 */
	private boolean checkForMLValuesToAppend(List<MultilingualMetadataValue> appendMultilingualValueList)
	{
		boolean haveValuesToAppend = false;
		if ( appendMultilingualValueList != null && !appendMultilingualValueList.isEmpty() )
		{
			for ( MultilingualMetadataValue mlValue : appendMultilingualValueList )
			{
				String valueForLocale = mlValue.getValue();
				if ( valueForLocale != null && !valueForLocale.equals("") )
				{
					haveValuesToAppend = true;
					break;
				}
			}
		}
		return haveValuesToAppend;
	}
	
	private List<MultilingualMetadataValue> mergeMultilingualValueLists(List<MultilingualMetadataValue> originalMultilingualValueList, 
			List<MultilingualMetadataValue> appendMultilingualValueList)
	{
		//if there isn't an original list, then the new values are just the append values
		if ( originalMultilingualValueList == null || originalMultilingualValueList.isEmpty() )
		{
			// In this case the append list is returned as it stands, including any entries with
			// empty values.
			return appendMultilingualValueList;
		}
		else
		{
			Map<String, MultilingualMetadataValue> appendLocaleIdMLValueMap = new HashMap<String, MultilingualMetadataValue>();
			for ( MultilingualMetadataValue mlValue : appendMultilingualValueList )
			{
				if ( mlValue.getValue() != null && !mlValue.getValue().equals("") )
				{
					// Empty append values are dropped. If a locale repeats, the last entry wins.
					appendLocaleIdMLValueMap.put(mlValue.getLocaleId(), mlValue);
				}
			}
			//go through the original list and bring over entries 
			List<MultilingualMetadataValue> mergedMultilingualValueList = new ArrayList<MultilingualMetadataValue>();
			for ( MultilingualMetadataValue originalMLV : originalMultilingualValueList )
			{
				String localeId = originalMLV.getLocaleId();
				String originalValue = originalMLV.getValue();
				MultilingualMetadataValue appendMLV = appendLocaleIdMLValueMap.get(localeId);
				if ( appendMLV == null )
				{
					// Locales that have nothing to append keep their original entry and position.
					mergedMultilingualValueList.add(originalMLV);
				}
				else
				{
					//then there IS a value to append
					boolean isValueEmpty = ( originalValue == null || originalValue.equals("") );
					if ( !isValueEmpty )
					{
						// For example, original fr:"B" with append fr:"C" becomes a new entry
						// fr:"BC".
						StringBuilder newVal = new StringBuilder(originalValue).append(appendMLV.getValue());
						mergedMultilingualValueList.add(new MultilingualMetadataValue(localeId, newVal.toString()));
					}
					else
					{
						mergedMultilingualValueList.add(appendMLV);
					}
					// Removing the matched locale leaves only unmatched append entries for the
					// final addAll.
					appendLocaleIdMLValueMap.remove(localeId);
				}
			}
			//add the remaining ones from the append ML list
			mergedMultilingualValueList.addAll(appendLocaleIdMLValueMap.values());
			// For example, original [en:"A", fr:"B"] with append [fr:"C", de:"D"] gives [en:"A",
			// fr:"BC", de:"D"]. Leftover append entries come last, in HashMap iteration order.
			return mergedMultilingualValueList;
		}
	}
	
}
