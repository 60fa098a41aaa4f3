/*
 * Lists the distinct values one cascading element can take inside its group, given fixed values
 * for some of its parent elements and optional search criteria. executeTask first maps element ids
 * to sequence positions with RetrieveCascadingGroupElementsTask, then loads the group with
 * RetrieveCascadingGroupByIdTask, sorts its cascading domain value rows and narrows them to rows
 * whose field value starts with the parent values joined by '^'. The narrowing is a recursive
 * halving search in filterCascadingDomainValueListByParentElement, which relies on that sort. The
 * values left at the target position are de-duplicated, ordered by the data type of the element's
 * domain and returned.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingDomainValueRetrievalCriteria;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.CascadingTableElementId;
import com.eldanex.metadata.DomainFieldValueComparator;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.DomainValueComparator;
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves Domain Values for the given Group and element
 * 
 */
public class RetrieveCascadingElementDomainValueTask extends TeamsTask<List<DomainValue>> {
	
	  private static final Log log = LogFactory.getLog(RetrieveCascadingElementDomainValueTask.class);

	   private TeamsIdentifier groupId;
	   private CascadingTableElementId elementId;

	   /*All parent cascading elements values*/
	   private Map<CascadingTableElementId, Object> parentElementFieldValues;
	   
	   /**
	    * Optional; null keeps every value. When set, a non-blank domain value id selects one value
	    * by id; otherwise the search string, which must then be non-null, is matched as a
	    * case-insensitive prefix of display values.
	    */
	   private CascadingDomainValueRetrievalCriteria criteria;

	   /**
	    * Constructor with all required parameters to retrieve the domain values for given parent element.
	    * @param groupId - TeamsIdentifier
	    * @param elementId - CascadingTableElementId
	    * @param parentElementFieldValues - Map
	    */
	   public RetrieveCascadingElementDomainValueTask(TeamsIdentifier groupId, CascadingTableElementId elementId, Map<CascadingTableElementId, Object> parentElementFieldValues) {
	      this.groupId = groupId;
	      this.elementId = elementId;
	      this.parentElementFieldValues = parentElementFieldValues;
	   }
	   
       /**
        * Constructor with all required parameters to retrieve the domain values for given parent element and search string.
        * @param groupId
        * @param elementId
        * @param parentElementFieldValues
        * @param criteria
        */
      public RetrieveCascadingElementDomainValueTask(TeamsIdentifier groupId, CascadingTableElementId elementId, Map<CascadingTableElementId, Object> parentElementFieldValues, CascadingDomainValueRetrievalCriteria criteria) {
         this.groupId = groupId;
         this.elementId = elementId;
         this.parentElementFieldValues = parentElementFieldValues;
         this.criteria = criteria;
     }

	   
	   @Override
	   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	      // The parent map is not checked here; executeTask treats null as no parents.
	      assertParameterNotNull("Element Id ", elementId);
	      assertParameterNotNull(" Cascading Group Id ", groupId);  
	   }

	   /**
	    * Lists the distinct domain values of one element, narrowed by the fixed values of its
	    * parent elements and by the criteria. Without criteria, every distinct value of the
	    * element is returned.
	    */
	   @Override
	   protected TaskResult<List<DomainValue>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {      
	      log.trace(">>>RetrieveCascadingElementDomainValueTask");
	      
	      // An empty map keeps the later containsKey and size checks working when no parents are
	      // given.
	      if(parentElementFieldValues == null){
	         parentElementFieldValues = new HashMap<CascadingTableElementId, Object>();
	      }
	            
	      RetrieveCascadingGroupElementsTask elementTask = new RetrieveCascadingGroupElementsTask(groupId);
	      Map<Integer,CascadingElement> elements = elementTask.execute(request, session).getResultObject();
	      
	      Integer findValueAtPosition = null;
	      Map<Integer,Object> parentSeqFieldValueMap = new HashMap<Integer,Object>();
	      
	      // Each group element is either a parent, recorded by its seq, or the target. An id
	      // present in the parent map is never taken as the target, so naming the target as its
	      // own parent leaves findValueAtPosition null.
	      for(CascadingElement element : elements.values()){
	         
	         if(parentElementFieldValues.containsKey(element.getId())){
	            parentSeqFieldValueMap.put(element.getSeq(), parentElementFieldValues.get(element.getId()));
	         }else if(elementId.equals(element.getId())){
	            findValueAtPosition = new Integer(element.getSeq());
	         }
      }  
	      
      if(findValueAtPosition == null ){
         throw new BaseTeamsException("message.error.metadata.invalid-data", "Invalid element id for which the values have to be retrieved ");         
      }else if(parentSeqFieldValueMap.size() != parentElementFieldValues.size()){
         throw new BaseTeamsException("message.error.metadata.invalid-data", "Invalid parent elements");  
      }
          
	   RetrieveCascadingGroupByIdTask groupTask = new RetrieveCascadingGroupByIdTask(true, true,groupId);
      CascadingGroup group = groupTask.execute(request, session).getResultObject();
      
      List<CascadingDomainValue> groupVals = group.getCascadingDomainValues();
      
      // The group's value list is sorted in place and must not be null; the halving filter below
      // relies on this order.
      Collections.sort(groupVals, new DomainFieldValueComparator());
      
      StringBuilder sb = new StringBuilder();
      
      // Each parent value is appended with a '^' separator in the key order of the HashMap;
      // parents at seq 1 and 2 with values US and CA, iterated in that order, give the prefix
      // US^CA^, which is matched against the start of each row's field value string.
      for(Integer seq : parentSeqFieldValueMap.keySet()){
         sb.append(parentSeqFieldValueMap.get(seq).toString() + "^");
      }
      
      // The filter reads the middle row, so it is called only with a non-empty list and at least
      // one parent.
      if(StringUtils.isNotBlank(sb.toString()) && !groupVals.isEmpty()){
         groupVals = filterCascadingDomainValueListByParentElement(groupVals,sb.toString());
      }
      
      TeamsIdentifier domainIdOfCurrentCascadingValue = null; 
      List<DomainValue> domainValueList = new ArrayList<DomainValue>();
	  // Keyed by field value string, so rows sharing a value at the target position yield one
	  // entry, the last one seen.
	  HashMap<String,DomainValue> domainvalueHash = new HashMap<String,DomainValue>();
	  for(CascadingDomainValue val : groupVals){
		  Map<Integer, DomainValue> elementValues = val.getElementValues(); 
		  // Rows without a value or display value at the target position are skipped.
		  if(elementValues.get(findValueAtPosition) == null || elementValues.get(findValueAtPosition).getDisplayValue() == null){
		         continue;
		     }
		  // Without a domain value id, a null criteria keeps every value; otherwise a display
		  // value is kept when it starts with the search string, ignoring case, so 'to' keeps
		  // Toronto and TOKYO.
		  if(criteria == null || !StringUtils.isNotBlank(criteria.getDomainValueId())){
			  if(criteria == null || elementValues.get(findValueAtPosition).getDisplayValue().toLowerCase().startsWith(criteria.getSearchString().toLowerCase()))
			    domainvalueHash.put(elementValues.get(findValueAtPosition).getFieldValue().toString(),elementValues.get(findValueAtPosition));
			   
		  }else if(elementValues.get(findValueAtPosition).getFieldValue().toString().equalsIgnoreCase(criteria.getDomainValueId())) { 
			  domainvalueHash.put(elementValues.get(findValueAtPosition).getFieldValue().toString(),elementValues.get(findValueAtPosition));
			  // An id match keeps only the first matching row, so at most one value is returned.
			  break;
		  }
	  }
      
      if(domainIdOfCurrentCascadingValue == null){
         
         domainIdOfCurrentCascadingValue = group.getElementMap().get(findValueAtPosition).getDomainId();         
      }
      
      // When the element has no domain id the list stays empty, and the collected values are not
      // returned.
      if(domainIdOfCurrentCascadingValue != null){
         DomainValueComparator.DataTypes dataType = DomainValueComparator.DataTypes.OTHER;
         
         // The column data type is looked up only for groups without an implementation class; all
         // others sort as OTHER.
         if(StringUtils.isBlank(group.getImplementationClass())){
            dataType = getDomainValueDataType(domainIdOfCurrentCascadingValue,request, session);
         }
         domainValueList.addAll(domainvalueHash.values());
		 
         // The HashMap's order is discarded; values are sorted by the comparator for the data
         // type.
         Collections.sort(domainValueList, new DomainValueComparator(dataType));
      }  
	  
      log.trace("<<<RetrieveCascadingElementDomainValueTask");
      
      return MetadataAdminUtils.getInstance().createTaskResult(domainValueList);
	}
	
	/**
	 * Reads the database data type of the domain's display column in its query table and maps the
	 * name to a comparator type. Matching is exact and case-sensitive: NUMBER and FLOAT give
	 * FLOAT, INTEGER, LONG and DATE give their namesakes, CHAR gives CHARACTER, and null or any
	 * other name, such as lowercase number, gives OTHER.
	 */
	private DomainValueComparator.DataTypes getDomainValueDataType(TeamsIdentifier domainIdOfCurrentCascadingValue,TaskRequest request, SecuritySession session) throws BaseTeamsException{
		 MetadataFieldDomainEntity domainEntity = MetadataFieldDomainEntityStorageManager.getInstance().retrieveDomainById(domainIdOfCurrentCascadingValue, request.getStorageContext(), session);
		String databaseDataType = MetadataAdminStorageManager.getInstance().getDataTypeOfLookupDomainDisplayValueColumn(domainEntity.getDomain().getQueryTableName(),domainEntity.getDomain().getQueryDisplayColumnName(),request.getStorageContext());
		DomainValueComparator.DataTypes dataType = DomainValueComparator.DataTypes.OTHER;
		if(databaseDataType != null)
        {
        	if(databaseDataType.equals("NUMBER") || databaseDataType.equals("FLOAT")){
        		dataType = DomainValueComparator.DataTypes.FLOAT;                 		
        	}else if(databaseDataType.equals("INTEGER")){
        		dataType = DomainValueComparator.DataTypes.INTEGER;                   		
        	}else if(databaseDataType.equals("LONG")){
        		dataType = DomainValueComparator.DataTypes.LONG;                  		
        	}else if(databaseDataType.equals("DATE")){
        		dataType = DomainValueComparator.DataTypes.DATE;
        	}else if(databaseDataType.equals("CHAR")){
        		dataType = DomainValueComparator.DataTypes.CHARACTER;
        	}
        }
		return dataType;
	}

	/**
	 * Returns the rows whose field value string begins with parentElementFilter by halving the
	 * list around its middle row. The list must be non-empty and in ascending field value string
	 * order, so that matching rows form one contiguous run; executeTask sorts with
	 * DomainFieldValueComparator before calling. With rows A^a, A^b, B^a, C^a and filter B^, the
	 * middle B^a matches. The lower half holds no match and returns empty, and the upper half's
	 * middle C^a lies past the run, leaving B^a as the result.
	 */
	public static List<CascadingDomainValue> filterCascadingDomainValueListByParentElement(List<CascadingDomainValue> cascadingDomainValueList,String parentElementFilter) {
	      log.trace(">>>filterCascadingDomainValueListByParentElement");
	      
	       CascadingDomainValue cascadingDomainValue = cascadingDomainValueList.get(cascadingDomainValueList.size()/2);
	       int index = parentElementFilter.length();
	       
	       List<CascadingDomainValue> tempList = new ArrayList<CascadingDomainValue>();
	       int comparisonResult = 0;
	       
	       if(cascadingDomainValue.getFieldValue().toString().length() < parentElementFilter.length()){
	          
	          // A field value shorter than the filter cannot be cut to the filter's length, so the
	          // whole strings are compared and the sign flipped to keep its meaning; value A
	          // against filter A^ gives -1, placing the row before the matching run.
	          comparisonResult = 0 - parentElementFilter.compareTo(cascadingDomainValue.getFieldValue().toString());
	       }else{
	          comparisonResult = cascadingDomainValue.getFieldValue().toString().substring(0, index).compareTo(parentElementFilter);
	       }
	                         
	       // A middle row after the run means any matches lie in the lower half, which excludes
	       // the middle.
	       if(comparisonResult > 0){
	            
	            // A single non-matching row ends the search with an empty list.
	            if(cascadingDomainValueList.size()==1)
	                  return new ArrayList<CascadingDomainValue>();
	            
	            tempList.addAll(cascadingDomainValueList.subList(0, cascadingDomainValueList.size()/2));
	            cascadingDomainValueList = new ArrayList<CascadingDomainValue>();
	            cascadingDomainValueList = filterCascadingDomainValueListByParentElement(tempList,parentElementFilter);
	            
	         }else if(comparisonResult < 0){
	            
	            if(cascadingDomainValueList.size()==1)
	                  return new ArrayList<CascadingDomainValue>();
	            
	            // Before the run, the search continues in the upper half, which begins at the
	            // middle row itself.
	            tempList.addAll(cascadingDomainValueList.subList(cascadingDomainValueList.size()/2, cascadingDomainValueList.size()));
	            cascadingDomainValueList = new ArrayList<CascadingDomainValue>();
	            cascadingDomainValueList = filterCascadingDomainValueListByParentElement(tempList,parentElementFilter);
	         }else{
	         
	            if(cascadingDomainValueList.size()==1)
	            return cascadingDomainValueList;
	            List<CascadingDomainValue> lowerHalf = new ArrayList<CascadingDomainValue>();
	            List<CascadingDomainValue> upperHalf = new ArrayList<CascadingDomainValue>();
	            List<CascadingDomainValue> lowerHalfMatches = new ArrayList<CascadingDomainValue>();
	            List<CascadingDomainValue> upperHalfMatches = new ArrayList<CascadingDomainValue>();
	            lowerHalf.addAll(cascadingDomainValueList.subList(0, cascadingDomainValueList.size()/2));
	            upperHalf.addAll(cascadingDomainValueList.subList(cascadingDomainValueList.size()/2, cascadingDomainValueList.size()));
	            // Taking lowerHalf whole assumes its first row matches; by sort order, every row up to
	            // the matched middle then shares the prefix. For example, with filter "A^", a
	            // first row of "A^x" takes the entire lower half.
	            if(lowerHalf.size() != 0 && lowerHalf.get(0).getFieldValue().toString().length() > index && lowerHalf.get(0).getFieldValue().toString().substring(0, index).compareTo(parentElementFilter) == 0){
	               lowerHalfMatches.addAll(lowerHalf);
	            }else{
	                lowerHalfMatches = filterCascadingDomainValueListByParentElement(lowerHalf,parentElementFilter);
	            }
	            
	            // This mirrors the lower-half shortcut: when the last row of the upper half
	            // matches, every row from the middle to it matches too.
	            if(upperHalf.size() != 0 && upperHalf.get(upperHalf.size() -1).getFieldValue().toString().length() > index && upperHalf.get(upperHalf.size() -1).getFieldValue().toString().substring(0, index).compareTo(parentElementFilter) == 0){
	            upperHalfMatches.addAll(upperHalf);
	         }else
	            upperHalfMatches = filterCascadingDomainValueListByParentElement(upperHalf,parentElementFilter);
	            
	            // Lower matches come before upper ones, so the result keeps the sorted order.
	            cascadingDomainValueList = new ArrayList<CascadingDomainValue>();
	            cascadingDomainValueList.addAll(lowerHalfMatches);
	            cascadingDomainValueList.addAll(upperHalfMatches);
	         }
	      
	      log.trace("<<<filterCascadingDomainValueListByParentElement");
	      
	      return cascadingDomainValueList;
	   }
}
