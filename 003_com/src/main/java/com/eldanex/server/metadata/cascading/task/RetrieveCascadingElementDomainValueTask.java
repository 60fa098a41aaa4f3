/*
 * Computes the allowed domain values of one element in a cascading group, narrowed by the values
 * already chosen for its parent elements. It first maps the supplied parent element ids to element
 * sequence numbers using RetrieveCascadingGroupElementsTask. Next it loads the group with its
 * cascading values through RetrieveCascadingGroupByIdTask and keeps each cascading value whose
 * parent positions match the chosen values. From those it collects the target position's
 * DomainValue without duplicates. Finally it sorts the list with a comparator whose data type
 * comes from the column type of the target element's lookup domain.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.CascadingTableElementId;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.DomainValueComparator;
import com.eldanex.metadata.DomainValueComparator.DataTypes;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingElementDomainValueTask extends
		TeamsTask<List<DomainValue>> {

	private static final Log log = LogFactory.getLog(RetrieveCascadingElementDomainValueTask.class);

	/**
	 * Keyed by element id. Each value is compared as a string against stored field values. May be
	 * null, in which case it is replaced by an empty map at execution.
	 */
	private Map<CascadingTableElementId, Object> parentElementFieldValues = null;
	private CascadingTableElementId elementId =null;
	private TeamsIdentifier groupId =null;

	public RetrieveCascadingElementDomainValueTask(TeamsIdentifier groupId, CascadingTableElementId elementId,
						Map<CascadingTableElementId, Object>  parentElementFieldValues
			) {
		
		
		this.groupId = groupId;
		this.elementId = elementId;
		this.parentElementFieldValues = parentElementFieldValues;

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Parent values are optional, so only the element and group ids are required.
		super.assertParameterNotNull("Element Id ", elementId);
		super.assertParameterNotNull(" Cascading Group Id ", groupId);

	}

	/**
	 * retrieve valid values for a given element id
	 * 
	 */
	@Override
	protected TaskResult<List<DomainValue>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	
		
		log.trace(">>>RetrieveCascadingElementDomainValueTask");
		
		// create empty map when parentElementFieldValues is null 
		
		if(parentElementFieldValues == null) 
			parentElementFieldValues = new HashMap<CascadingTableElementId, Object>();
		
		//retrieve elements of the group
		
		RetrieveCascadingGroupElementsTask elementTask = 
			new RetrieveCascadingGroupElementsTask(groupId);
		
		// Elements are keyed by sequence, and only the values are read below.
		Map<Integer, CascadingElement> elements = elementTask.execute(request, session).getResultObject();
		
		//retrieve values from the parent elements
		
		Integer findValueAtPosition = null;
		// parent element field values keyed by element sequence
		Map<Integer, Object> parentSeqFieldValueMap = new HashMap<Integer,Object>();
		
		// Each element is sorted into one role. If its id was supplied, it is a parent and its
		// value is recorded under its sequence. If not supplied and its id equals elementId, it is
		// the target. If the target id is also among the supplied parents, it lands in the parent
		// map and findValueAtPosition stays null, which fails the check below.
		for(CascadingElement element : elements.values()) {
			
			if(parentElementFieldValues.containsKey(element.getId())) {
				
				
				parentSeqFieldValueMap.put(element.getSeq(), parentElementFieldValues.get(element.getId()));
				
			}else {
				
				if(this.elementId.equals(element.getId())) {
					
					// The target is tracked by its sequence, which also indexes each cascading
					// value's element value map.
					findValueAtPosition = new Integer( element.getSeq());
				
				}
			}
			
			
		}
		
		// check if the given element Id which has to retrieve domain values for this group is correct
		
		if(findValueAtPosition == null) 
			
			throw new BaseTeamsException("message.error.metadata.invalid-data",
					"Invalid element id for which the values have to be retrieved ");

		// Every supplied parent id must belong to this group. For example, two supplied ids of
		// which only one exists give sizes 1 and 2, and the call fails.
		if(parentSeqFieldValueMap.size() != parentElementFieldValues.size()) 
			
			throw new BaseTeamsException("message.error.metadata.invalid-data",
					"Invalid parent elements");

		// get the CascadingGroup
		
		RetrieveCascadingGroupByIdTask groupTask = 
			new RetrieveCascadingGroupByIdTask(true, true ,groupId );
		
		// Both flags are true, so values load whatever domain manager the group has.
		CascadingGroup group = groupTask.execute(request, session).getResultObject();
		
		//retrieve relevant domain values for the given element from the cascading values
		
		List<CascadingDomainValue> groupVals = group.getCascadingDomainValues();
		
		// Taken from the first kept value only, because every collected value sits at the same
		// target position.
		TeamsIdentifier domainIdOfCurrentCascadingValue = null;
		List<DomainValue> elementDomainValues = new ArrayList<DomainValue>();
		for(CascadingDomainValue val : groupVals) {
			
			Map<Integer, DomainValue> elementValues =  val.getElementValues();
			
			//validate cascading domain values for previous elements
			
			boolean validValue = true;
			// A cascading value is kept only if, at each parent sequence, its field value's string
			// form equals the supplied value's string form. For example, parents {1:"US"} keep a
			// value whose element 1 is "US" and drop one with "CA". With no parents, every value
			// is kept, since validValue starts true.
			for(Integer seq :  parentSeqFieldValueMap.keySet()) {
				
				
				if(! elementValues.get(seq).getFieldValue().toString()
						.equals(parentSeqFieldValueMap.get(seq).toString()) ) {
					
					validValue = false;
					break;
				}else {
					
					validValue = true;
				}
					
			}
			if(validValue) {
				// contains uses DomainValue equality, so a value shared by several cascading
				// values is added once, in first-seen order before sorting.
				if(! elementDomainValues.contains(elementValues.get(findValueAtPosition))) {
					elementDomainValues.add(elementValues.get(findValueAtPosition));
					if(domainIdOfCurrentCascadingValue == null) {
						// The group's element map is indexed by the same sequence used in each
						// value map.
						domainIdOfCurrentCascadingValue = ((CascadingElement)group.getElementMap().get(findValueAtPosition)).getDomainId();
					}
				}
				
				
			}
			
			
		}
		// When nothing matched, the domain id stays null and the empty list is returned without
		// sorting.
		if(domainIdOfCurrentCascadingValue != null){
			DataTypes dataType= getDomainValueDataType(domainIdOfCurrentCascadingValue,request,session);
			Collections.sort(elementDomainValues,new DomainValueComparator(dataType));

		}
		log.trace("<<<RetrieveCascadingElementDomainValueTask");

		return MetadataAdminUtils.getInstance().createTaskResult(
				elementDomainValues);
	} 

	/**
	 * Reads the database type of the lookup domain's display column from its query table and maps
	 * it to a DomainValueComparator data type.
	 */
	private DataTypes getDomainValueDataType(TeamsIdentifier domainIdOfCurrentCascadingValue,
			TaskRequest request, SecuritySession session) throws BaseTeamsException {

		
		MetadataFieldDomainEntity domainEntity = MetadataFieldDomainEntityStorageManager.getInstance().
				retrieveDomainById(domainIdOfCurrentCascadingValue,request.getStorageContext(),session);
		
		//get the data type

		String databaseDataType = 
			MetadataAdminStorageManager
				.getInstance().getDataTypeOfLookupDomainDisplayValueColumn(
										domainEntity.getDomain().getQueryTableName(),
										domainEntity.getDomain()
														.getQueryDisplayColumnName(),
										request.getStorageContext());
	
		// OTHER is used for a null type and for any name not listed below.
		DataTypes dataType= DataTypes.OTHER;

		if(databaseDataType != null) {

			// Matching is exact and case-sensitive. NUMBER and FLOAT both sort as FLOAT, while
			// "number" would fall back to OTHER.
			if(databaseDataType.equals("NUMBER")
					|| databaseDataType.equals("FLOAT")){

				dataType = DataTypes.FLOAT;

			}else if(databaseDataType.equals("INTEGER")){

				dataType = DataTypes.INTEGER;

			}else if(databaseDataType.equals("LONG")){

				dataType = DataTypes.LONG;

			}else if(databaseDataType.equals("DATE")){

				dataType = DataTypes.DATE;

			}else if(databaseDataType.equals("CHAR")){

				dataType = DataTypes.CHARACTER;

			}

		}

		return dataType;

	}
}
