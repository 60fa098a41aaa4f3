/*
 * Merges imported business units into the OTMM_BUSINESS_UNITS lookup table. It loads the table and
 * indexes the stored values by upper-cased id. Each import then either overwrites the matching
 * stored value's text when overwrite is set, is skipped, or is appended as new. mergedValueList
 * starts as the stored values and grows as imports are appended, so each import's name is checked
 * against the stored values and the earlier imports. The whole merged array is written back only
 * if something changed, and the result is that merged list.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.metadata.admin.LookupValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.admin.task.RetrieveLookupDomainTableByNameTask;
import com.eldanex.server.metadata.admin.task.UpdateLookupTableValuesTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminImportBusinessUnitsTask 
						extends AdminImportBaseTask<List<LookupValue>>
{
	private static final Log log = LogFactory.getLog(AdminImportBusinessUnitsTask.class);
	
	List<LookupValue> businessUnits;
	
	public AdminImportBusinessUnitsTask(List<LookupValue> businessUnits, boolean isOverwrite) {
		this.businessUnits = businessUnits;
		this.isOverwrite = isOverwrite;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession)
            throws BaseTeamsException
	{
		assertParameterNotNull("businessUnits", businessUnits);
	}
	
	@Override
	protected TaskResult<List<LookupValue>> executeTask(TaskRequest request, SecuritySession securitySession) 
			throws BaseTeamsException
    {
		// A null or empty import returns an empty result without reading or writing the table.
		if(super.isConfigurationEmpty(businessUnits)) {
			return new TaskResult<List<LookupValue>>();
		}
		
		// This list serves as both the pool for name-uniqueness checks and the exact array saved,
		// so stored values not mentioned in the import are kept.
		List<LookupValue> mergedValueList = new ArrayList();
		Map<String, LookupValue> existingIdToValueMap = new HashMap();
		
		LookupTable lookupTable = null;
		try {
			RetrieveLookupDomainTableByNameTask retrieveLookupDomainTableTask = new RetrieveLookupDomainTableByNameTask("OTMM_BUSINESS_UNITS", true);
			
			lookupTable = retrieveLookupDomainTableTask.execute(request, securitySession).getResultObject();
			
			LookupValue[] existingValues = lookupTable.getLookupValues();
			if (existingValues != null) {
				for (int i = 0; i < existingValues.length; i++) 
				{
					// Keys are the stored ids upper-cased, matching the upper-cased imported ids
					// so a stored id in lower or mixed case is still matched.
					existingIdToValueMap.put(existingValues[i].getId().toUpperCase(), existingValues[i]);
					// The map and the list hold the same objects, so setValue on a matched entry
					// later also changes the list without replacing anything.
					mergedValueList.add(existingValues[i]);
				}
			}
			
		} catch (BaseTeamsException bte) {
			log.error(String.format(IMPORT_GET_ALL_ERROR, "Business Units") + bte.getMessage());
			String errorText = "Error retrieving existing Business Units";			
			addErrorMessageToExceptionData(bte, errorText, true);
			throw bte;
		}
		
		boolean madeChange = false;
		for(LookupValue importedValue : businessUnits) {
			// The caller's object is changed in place, so a new unit imported as "bu9" is saved
			// with id "BU9"; an import "bu1" matches a stored "BU1".
			importedValue.setId(importedValue.getId().toUpperCase());
			LookupValue existingValue = existingIdToValueMap.get(importedValue.getId());

			if (existingValue != null) { // ID already exists
				if(isOverwrite) {
					// The uniqueness check runs before setValue, and a conflict throws before the
					// table update, so no change from this run is saved.
					validateNameUnique(importedValue, existingValue, mergedValueList);
	 				log.info(String.format(IMPORT_INFO_OVERWRITE, "Business Unit", importedValue.getId(), importedValue.getValue()));
	 				// Only the value text is copied onto the stored entry; other fields of the
	 				// imported value are not used.
	 				existingValue.setValue(importedValue.getValue());
	 				madeChange = true;
				} else {
	 				log.info(String.format(IMPORT_INFO_SKIP, "Business Unit", importedValue.getId(), importedValue.getValue()));
				}	
			} else {
				// Passing null means no entry is exempt, so even a stored value with a different
				// id but the same name conflicts.
				validateNameUnique(importedValue, null, mergedValueList);  // Need to make sure the name is unique
 				log.info(String.format(IMPORT_INFO_NEW, "Business Unit", importedValue.getId(), importedValue.getValue()));
 				// Once appended, this entry takes part in later checks; two imports "X1" and "X2"
 				// both named "Sales" make the second one throw.
 				mergedValueList.add(importedValue); 
 				madeChange = true;
			}
			
		} // for loop ends
		
		// When every import was skipped, no update call is made, but the result below still holds
		// the stored values.
		if(madeChange) { // only update if we made any changes
			try {		
				LookupValue[] saveArray = new LookupValue[mergedValueList.size()];
				saveArray = mergedValueList.toArray(saveArray);
				
				// The table's values are replaced as a whole by the merged array, in stored order
				// followed by new imports.
				lookupTable.setLookupValues(saveArray);
				
				UpdateLookupTableValuesTask updateTask = new UpdateLookupTableValuesTask(lookupTable);				
				updateTask.execute(request, securitySession);
			} catch (BaseTeamsException bte) {
				log.error(String.format(IMPORT_ERROR_GENERAL, "Business Units") + bte.getMessage());
				String errorText = "Error updating Business Units";
				addErrorMessageToExceptionData(bte, errorText, true);
				throw bte;
			}
		}
		
		TaskResult<List<LookupValue>> result = new TaskResult<List<LookupValue>>();
		// The result includes untouched stored values as well as new and overwritten ones.
		result.setResultObject(mergedValueList);
		
		return result;
		
    }

	private void validateNameUnique(LookupValue importedValue, LookupValue existingValue, List<LookupValue> mergedValueList) throws BaseTeamsException {
		// Throw if there is a duplicate value (by name) that is NOT the same as this entry (by id)
		
		for(LookupValue valueToCheck : mergedValueList) {
			// The entry being overwritten is exempt, matched by id case-insensitively, so keeping
			// a unit's current name is not a conflict.
			if (existingValue != null && existingValue.getId().equalsIgnoreCase(valueToCheck.getId())) {
				continue; // skip same id value
			}
			
			// Names are compared case-sensitively, so "Sales" and "sales" are not treated as a
			// conflict.
			if (valueToCheck.getValue().equals(importedValue.getValue())) {
				log.error(String.format(IMPORT_ERROR_NAME_CONFLICT, "Business Unit", importedValue.getId(), importedValue.getValue()));
				
				String typeText = (existingValue == null ? "create" : "update");
				String errorText = String.format("Unable to " + typeText + " Business Unit [Id: %s; Name: %s] due to a name conflict. Business Unit names must be unique", importedValue.getId(), importedValue.getValue());
	
				BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
				
				// false is passed because this exception is created here with no cause to report.
				addErrorMessageToExceptionData(bte, errorText, false);
				
				throw bte;
			}
			
		}
		
	}
	
}
