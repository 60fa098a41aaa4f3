/*
 * Walks a list of trigger field collections, one entry per execution, and publishes the current
 * entry's asset id, model id and per-field ids, names and old and new values to the job context.
 * The position is kept in the context under currentIndex, so repeated runs of this step within one
 * job advance through the list. iterationComplete tells TriggerFieldIterationDecider when the list
 * is exhausted. Values are read through braced keys and written under plain keys.
 */
package com.weldero.server.job.step;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.trigger.MetadataTriggerField;
import com.eldanex.metadata.trigger.ScalarMetadataTriggerField;
import com.eldanex.metadata.trigger.TabularMetadataTriggerField;
import com.eldanex.metadata.trigger.TriggerFieldCollection;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TriggerFieldIteratorStep<Type> extends AbstractBaseStep{

	private static final Log log = LogFactory
			.getLog(TriggerFieldIteratorStep.class);
	
	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession) throws BaseTeamsException {
		
		// The value under triggerFieldCollection must be a ListContextWrapper of collections.
		ListContextWrapper<TriggerFieldCollection> listContextWrapper = 
			(ListContextWrapper<TriggerFieldCollection>)getDataFromContext("{triggerFieldCollection}", jobContext);
		List<TriggerFieldCollection> triggerFieldCollections = listContextWrapper.getListData();
		
		Integer currentIndex = (Integer)getDataFromContext("{currentIndex}", jobContext);
		
		// advance to the next collection on each run
		if(currentIndex == null) {
			currentIndex = 0;
		} else {
			currentIndex = currentIndex + 1;
		}
			
		if(triggerFieldCollections != null && currentIndex < triggerFieldCollections.size()) {
			TriggerFieldCollection triggerFieldCollection = triggerFieldCollections.get(currentIndex);
			
			AssetIdentifier assetIdentifier = triggerFieldCollection.getAssetId();
			TeamsIdentifier modelId = triggerFieldCollection.getModelId();
			MetadataTriggerField<Type>[] metadataTriggerFields = triggerFieldCollection.getMetadataTriggerFields();
			
			// Ids and names get one entry per field; old and new values get an entry only for
			// tabular and scalar fields.
			List<String> metadataFieldIds = new ArrayList<String>();
			List<String> metadataFieldNames = new ArrayList<String>();
			List<String> oldValuesList = new ArrayList<String>();
			List<String> newValuesList = new ArrayList<String>();
			
			for(MetadataTriggerField<Type> metadataTriggerField : metadataTriggerFields){
				TeamsIdentifier metadataFieldId = metadataTriggerField.getMetadataFieldId();
				metadataFieldIds.add(metadataFieldId.asString());
				
				String metadataFieldName = metadataTriggerField.getName();
				metadataFieldNames.add(metadataFieldName);
				
				if(metadataTriggerField instanceof TabularMetadataTriggerField) {
					TabularMetadataTriggerField tabularField = (TabularMetadataTriggerField) metadataTriggerField;
					// Tabular values are flattened to one comma-separated string per field; for
					// example, rows "red" and "blue" become "red, blue".
					List<String> newValues = tabularField.getNewValue().getStrings();
					String csv = StringUtils.join(newValues, ", ");
					newValuesList.add(csv);
					
					List<String> oldValues = tabularField.getOldValue().getStrings();
					csv = StringUtils.join(oldValues, ", ");
					oldValuesList.add(csv);
				} else if(metadataTriggerField instanceof ScalarMetadataTriggerField) {
					ScalarMetadataTriggerField scalarMetadataTriggerField = (ScalarMetadataTriggerField)metadataTriggerField;
					newValuesList.add(scalarMetadataTriggerField.getNewValue());
					oldValuesList.add(scalarMetadataTriggerField.getOldValue());
				}
			}
			
			// Each run overwrites the previous entry's values under the same keys.
			setDataToContext("assetId", assetIdentifier.asString(), jobContext);
			setDataToContext("metadataModelId", modelId.asString(), jobContext);

			ListContextWrapper<String> fieldIds = new ListContextWrapper<String>();
			fieldIds.setListData(metadataFieldIds);
			
			setDataToContext("metadataFieldIds", fieldIds, jobContext);
			
			ListContextWrapper<String> fieldNames = new ListContextWrapper<String>();
			fieldNames.setListData(metadataFieldNames);
			setDataToContext("metadataFieldNames", fieldNames, jobContext);
			
			ListContextWrapper<String> oldValues = new ListContextWrapper<String>();
			oldValues.setListData(oldValuesList);
			setDataToContext("metadataOldValues", oldValues, jobContext);
			
			ListContextWrapper<String> newValues = new ListContextWrapper<String>();
			newValues.setListData(newValuesList);
			setDataToContext("newValues", newValues, jobContext);
			
			// false signals that the context now holds a fresh entry for the following steps to
			// use.
			setDataToContext("iterationComplete", false, jobContext);
		} else {
			setDataToContext("iterationComplete", true, jobContext);
		}
		
		// The index is saved on both branches, so after the end it keeps growing by one each run
		// and the list stays exhausted.
		setDataToContext("currentIndex", currentIndex, jobContext);
		
		return StepStatus.COMPLETED;
	}
}
