/*
 * Returns the field value strings of one cascading group that match a partial set of element
 * values. The group's values come from RetrieveFieldValueToDomainValueForCascadingGroupTask, and
 * with no filter every field value key is returned. With a filter,
 * RetrieveCascadingGroupElementsTask supplies the group's elements. This lets the filter, keyed by
 * element id, be re-keyed by element sequence number, which is how each CascadingDomainValue
 * stores its element values.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.CascadingTableElementId;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveFieldValuesOfCascadingDomainTask extends
		TeamsTask<List<String>>
{
    private static final Log log = LogFactory
		    .getLog(RetrieveFieldValuesOfCascadingDomainTask.class);
    
    private TeamsIdentifier groupId;
    
    /**
     * Filter from element id to the value wanted for that element; null or empty means no
     * filtering.
     */
    private Map<CascadingTableElementId, Object> elementFieldValues;
    
    /**
     * Constructor
     * @param groupId
     * @param elementFieldValues
     */
    public RetrieveFieldValuesOfCascadingDomainTask(TeamsIdentifier groupId,
	    Map<CascadingTableElementId, Object> elementFieldValues)
    {
	this.groupId = groupId;
	this.elementFieldValues = elementFieldValues;
    }
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException
    {
	assertParameterNotNull(" Cascading Group Id ", groupId);
    }
    @Override
    protected TaskResult<List<String>> executeTask(TaskRequest req,
	    SecuritySession session) throws BaseTeamsException
    {
	log.trace(">>>RetrieveFieldValueForCascadingDomainTask");
	
	List<String> fieldValues = new ArrayList<String>();
	
	RetrieveFieldValueToDomainValueForCascadingGroupTask groupTask = 
		new RetrieveFieldValueToDomainValueForCascadingGroupTask(groupId.asTeamsIdList());
	
	Map<TeamsIdentifier, Map<String, CascadingDomainValue>> group = 
		groupTask.execute(req, session).getResultObject();
	
	Map<String, CascadingDomainValue> groupVals = group.get(groupId);
	if (elementFieldValues == null
		|| elementFieldValues.isEmpty())
	{
	    fieldValues.addAll(groupVals.keySet());
	}
	else
	{
	    RetrieveCascadingGroupElementsTask elementTask = 
		    new RetrieveCascadingGroupElementsTask(groupId);
	    Map<Integer, CascadingElement> elements = elementTask.execute(req, session).getResultObject();
	    
	    Map<Integer,Object> elementSeqFieldValueMap = new HashMap<Integer, Object>();
	    // Filter entries whose element id is not among the group's elements are dropped here.
	    for (CascadingElement element : elements.values())
	    {
		if (elementFieldValues.containsKey(element.getId()))
		{
		    elementSeqFieldValueMap.put(new Integer(element.getSeq()), elementFieldValues.get(element.getId()));
		}
	    }
	    
	    Set<Integer> keys = elementSeqFieldValueMap.keySet();
	    
	    List<CascadingDomainValue> values = new ArrayList<CascadingDomainValue>(groupVals
		    .values());
	    for (CascadingDomainValue val : values)
	    {
		Map<Integer, DomainValue> elemValues = val.getElementValues();
		boolean addFlag = false;
		// A value matches only if every filtered sequence has an element value equal to the filter
		// value, compared as strings ignoring case, and the first mismatch stops the check. With
		// no filtered sequences the flag stays false and nothing is added.
		for (Integer key : keys)
		{
		    if (elemValues.get(key) != null
			    && elementSeqFieldValueMap.get(key).toString().equalsIgnoreCase(
				    elemValues.get(key).getFieldValue().toString()))
		      addFlag = true;
		    else
		    {
			addFlag = false;
			break;
		    }
		}
		
		// Incomplete values
		if (addFlag && keys.size() != elemValues.keySet().size())
		{
		    // When the filter covers fewer sequences than the matched value has, the filter values
		    // themselves are joined with ^ in the map's iteration order. For example, seq 1 "A"
		    // and seq 2 "B" against a three-element value give "A^B". The loop then stops after
		    // this first such match.
		    Iterator<Object> valueIterator = elementSeqFieldValueMap.values().iterator();
		    String fieldValue = "";
		    while(valueIterator.hasNext())
		    {
			fieldValue += valueIterator.next().toString();
			if (valueIterator.hasNext())
			  fieldValue += "^";
		    }
		    fieldValues.add(fieldValue);
		    break;
		}
		else if (addFlag)
		{
		    // A fully specified match adds the value's own field value, skipping any value already
		    // in the list.
		    if (!fieldValues.contains(val.getFieldValue().toString()))
			fieldValues.add(val.getFieldValue().toString());
		}
	    }
	}
	
	log.trace("<<<RetrieveFieldValueForCascadingDomainTask");
	
	return MetadataAdminUtils.getInstance().createTaskResult(fieldValues);
    }

}
