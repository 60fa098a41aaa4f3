/*
 * Merges two bulk-processing results into one whose objects are lists of TeamsIdentifier, so the
 * first result's single identifiers and the second result's identifier groups can be reported
 * together. mergeBulkProcessingResults wraps each single identifier of the first result into a
 * one-element list, both through mergeLists and in its own failed-map loops.
 * mergeBulkProcessingResultsFromPrevious joins two results that are already in list form through
 * mergeListsForSameType. Both methods merge the result code, the failed-object map and the
 * successful, ignored and failed lists in turn, with the second result's entries placed before the
 * first's. Some merged fields share the same list or map objects as the inputs rather than copies.
 */
package com.eldanex.server.asset.util;

import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.entity.TeamsIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeBulkResultsForBulkEdit
{

    /**
     * Returns result2 itself when result1 is null, and a fresh empty result when both are null, so
     * callers may get back one of their own objects rather than a merged one.
     */
    public static BulkProcessingResult<List<TeamsIdentifier>> mergeBulkProcessingResults(BulkProcessingResult<?extends  TeamsIdentifier> result1,
														    					   BulkProcessingResult<List<TeamsIdentifier>> result2)
	{

    	//for bulk edit,  result 1 failed -> TeamsId     result 2 ->    TeamsId[ ]
    	
    	//Merged results -> TeamsId[ ]
    	
        if (result1==null && result2 == null)
        {
            return new BulkProcessingResult<List<TeamsIdentifier>>();
        }

        if (result1 == null)
        {
            return result2;
        }

        // When only result2 is null, an empty result carrying result1's result code and successful
        // objects stands in for it, so result1's contents are kept.
        if (result2 == null)
        {
            result2 = new BulkProcessingResult<List<TeamsIdentifier>>();
            result2.setResultCode(result1.getResultCode());
            List<List<TeamsIdentifier>> result1SuccessfulObjects = mergeLists(null, result1.getSuccessfulObjects());
            if (result1SuccessfulObjects != null)
            {
                result2.setSuccessfulObjects(result1SuccessfulObjects);
            }
        }

        BulkProcessingResult<List<TeamsIdentifier>> mergedResults = new BulkProcessingResult<List<TeamsIdentifier>>();

        //result code
        //
        if( result1.getResultCode() == 0 && result2.getResultCode() == 0 )
        {
            // The code is 0 only when both are 0, and 2 only when both are 2; any other pair, such
            // as 0 with 2 or either being 1, yields 1.
            mergedResults.setResultCode( 0 );
        }
        else if( result1.getResultCode() == 2 && result2.getResultCode() == 2 )
        {
            mergedResults.setResultCode( 2 );
        }
        else
        {
            mergedResults.setResultCode(1);
        }

        //failed object map. result 1 keys are wrapped in single-element lists
        if( result1.getFailedObjectToExceptionMap()!= null && !result1.getFailedObjectToExceptionMap().isEmpty() )
        {
        	if(result2.getFailedObjectToExceptionMap()!= null && !result2.getFailedObjectToExceptionMap().isEmpty() )
        	{
        		// The copy of result2's map receives result1's wrapped keys afterwards, so if a
        		// wrapped key is equal to one of result2's list keys, result1's exception replaces
        		// result2's.
        		Map<java.util.List<TeamsIdentifier>,Exception> combinedMap =  new HashMap<List<TeamsIdentifier>,Exception>(result2.getFailedObjectToExceptionMap());
        		
        		for(Map.Entry<? extends TeamsIdentifier,Exception> e : result1.getFailedObjectToExceptionMap().entrySet())
        		{
        			ArrayList<TeamsIdentifier> teamsIdsList = new ArrayList<TeamsIdentifier>();
        			// Each key is rebuilt as a new TeamsIdentifier from its string form, so the
        			// map holds plain TeamsIdentifier objects even when result1's keys are a
        			// subtype.
        			teamsIdsList.add( new TeamsIdentifier(e.getKey().asString()));
        			combinedMap.put(teamsIdsList, e.getValue());
        		}
        		mergedResults.setFailedObjectToExceptionMap(combinedMap);	
        		
        	}
        	else
        	{
        	  
        		//put them in list array
        		Map<java.util.List<TeamsIdentifier>,Exception> exceptionMap =  new HashMap<List<TeamsIdentifier>,Exception>();
        		for(Map.Entry<? extends TeamsIdentifier,Exception> e : result1.getFailedObjectToExceptionMap().entrySet())
        		{
        			ArrayList<TeamsIdentifier> teamsIdsList = new ArrayList<TeamsIdentifier>();
        			teamsIdsList.add( new TeamsIdentifier(e.getKey().asString()));
        			exceptionMap.put(teamsIdsList, e.getValue());
            		
        		}
        		mergedResults.setFailedObjectToExceptionMap(exceptionMap);
        	}
        }
        else if( result2.getFailedObjectToExceptionMap() != null && !result2.getFailedObjectToExceptionMap().isEmpty() )
        {
            // result2's map is set directly, so the merged result shares that map object with
            // result2.
            mergedResults.setFailedObjectToExceptionMap( result2.getFailedObjectToExceptionMap() );
        }

        //successful objects
        //only result2's successful objects are kept in the end (see below)
        List<List<TeamsIdentifier>> mergedSuccessfulObjectList =  mergeLists(result2.getSuccessfulObjects(),result1.getSuccessfulObjects());
    	if (mergedSuccessfulObjectList != null)
        {
        	
            mergedResults.setSuccessfulObjects( mergedSuccessfulObjectList );
        }

        //ignored objects
        List<List<TeamsIdentifier>> mergedIgnoredObjectList =  mergeLists(result2.getIgnoredObjects(),result1.getIgnoredObjects());
	    // Ignored and failed lists are merged the same way: result2's groups come first, then each
	    // of result1's identifiers in a one-element list, e.g. [[x, y]] and [z] give [[x, y],
	    // [z]].
	    if (mergedIgnoredObjectList != null)
	    {
	        mergedResults.setIgnoredObjects( mergedIgnoredObjectList );
	    }

	    //failed objects
	    List<List<TeamsIdentifier>> mergedFailedObjectList =  mergeLists(result2.getFailedObjects(),result1.getFailedObjects());
	    if (mergedFailedObjectList != null)
	    {
	        mergedResults.setFailedObjects( mergedFailedObjectList );
	    }
	    
	    mergedResults.setSuccessfulObjects(result2.getSuccessfulObjects());

        return mergedResults;
	}

    /**
     * Returns list1 itself when list2 has nothing to add, a new list when anything from list2 is
     * added, and null rather than an empty list when both are null or empty.
     */
    private static List<List<TeamsIdentifier>> mergeLists(List<List<TeamsIdentifier>> list1,List<? extends TeamsIdentifier> list2)
    {
    	List<List<TeamsIdentifier>> combinedList = null;
    	
    	if(list1 != null && !list1.isEmpty())
    	{
    		if(list2 != null && !list2.isEmpty())
    		{
    			//merge them
    			combinedList = new ArrayList<List<TeamsIdentifier>>(list1);
    			
    			// Elements of list2 are added unchanged, unlike the failed-map keys above, which
    			// are rebuilt from their strings.
    			for (TeamsIdentifier teamsId : list2)
    		    {
    		        List<TeamsIdentifier> teamsIds  = new ArrayList<TeamsIdentifier>();
    		        teamsIds.add(teamsId);
    		        combinedList.add(teamsIds);
    		    }
    			
    		}
    		else
    		{
    			return list1;
    		}
    	}
    	else //list1 null or empty
    	{
    		if(list2 != null && !list2.isEmpty())
    		{
    			combinedList = new ArrayList<List<TeamsIdentifier>>();
    			
    			for (TeamsIdentifier teamsId : list2)
    		    {
    		        List<TeamsIdentifier> teamsIds  = new ArrayList<TeamsIdentifier>();
    		        teamsIds.add(teamsId);
    		        combinedList.add(teamsIds);
    		    }
    		}
    		
    	}
		return combinedList;
		
    	
    	
    }
        
    /**
     * Unlike mergeBulkProcessingResults, a null argument makes the other one be returned as-is,
     * and the merged successful list keeps both sides' groups.
     */
    public static BulkProcessingResult<List<TeamsIdentifier>> mergeBulkProcessingResultsFromPrevious(BulkProcessingResult<List<TeamsIdentifier>> result1,
			   BulkProcessingResult<List<TeamsIdentifier>> result2)
	{

    		if (result1==null && result2 == null)
			{
			return new BulkProcessingResult<List<TeamsIdentifier>>();
			}
			if (result1 == null)
			{
			return result2;
			}
			if (result2 == null)
			{
			return result1;
			}
			BulkProcessingResult<List<TeamsIdentifier>> mergedResults = new BulkProcessingResult<List<TeamsIdentifier>>();
			// result code
			if( result1.getResultCode() == 0 && result2.getResultCode() == 0 )
			{
			mergedResults.setResultCode( 0 );
			}
			else if( result1.getResultCode() == 2 && result2.getResultCode() == 2 )
			{
			mergedResults.setResultCode( 2 );
			}
			else
			{
			mergedResults.setResultCode( 1 );
			}
			// set failed object to exception map
			// failedObjectToExceptioMap test -> object types being used in mergedResults could be null if both failObjToExcep are null
			if( result1.getFailedObjectToExceptionMap() != null && !result1.getFailedObjectToExceptionMap().isEmpty() )
			{
			if( result2.getFailedObjectToExceptionMap() != null && !result2.getFailedObjectToExceptionMap().isEmpty() )
			{
				// result1's entries are put last, so on an equal key its exception replaces
				// result2's.
				Map<java.util.List<TeamsIdentifier>,Exception> combinedMap =  new HashMap<java.util.List<TeamsIdentifier>,Exception>(result2.getFailedObjectToExceptionMap());
				combinedMap.putAll(result1.getFailedObjectToExceptionMap());
				mergedResults.setFailedObjectToExceptionMap(combinedMap);
			}
			else
			{
			// A lone non-empty map is shared with the merged result rather than copied.
			mergedResults.setFailedObjectToExceptionMap( result1.getFailedObjectToExceptionMap() );
			}
			}
			else if( result2.getFailedObjectToExceptionMap() != null && !result2.getFailedObjectToExceptionMap().isEmpty() )
			{
				mergedResults.setFailedObjectToExceptionMap( result2.getFailedObjectToExceptionMap() );
			}
			// set successful objects
			List<List<TeamsIdentifier>> mergedSuccessfulObjectList =  mergeListsForSameType(result2.getSuccessfulObjects(),result1.getSuccessfulObjects());
			if (mergedSuccessfulObjectList != null)
			{
			mergedResults.setSuccessfulObjects( mergedSuccessfulObjectList );
			}
			// set ignored objects
			List<List<TeamsIdentifier>> mergedIgnoredObjectList =  mergeListsForSameType(result2.getIgnoredObjects(),result1.getIgnoredObjects());
			if (mergedIgnoredObjectList != null)
			{
				mergedResults.setIgnoredObjects( mergedIgnoredObjectList );
			}
			// set failed objects
			List<List<TeamsIdentifier>> mergedFailedObjectList =  mergeListsForSameType(result2.getFailedObjects(),result1.getFailedObjects());
			if (mergedFailedObjectList != null)
			{
				mergedResults.setFailedObjects( mergedFailedObjectList );
			}

		return mergedResults;
	}
        
    /**
     * Concatenates list1 then list2 into a new list only when both hold groups; otherwise returns
     * whichever one is non-empty as the same object, or null when both are null or empty.
     */
    private static List<List<TeamsIdentifier>> mergeListsForSameType(List<List<TeamsIdentifier>> list1,List<List<TeamsIdentifier>> list2)
    {
			List<List<TeamsIdentifier>> combinedList = null;
			if(list1 != null && !list1.isEmpty())
			{
			if(list2 != null && !list2.isEmpty())
			{
			//merge them
			combinedList = new ArrayList<List<TeamsIdentifier>>(list1);
			combinedList.addAll(list2);
			}
			else
			{
			return list1;
			}
			}
			else //list1 null or empty
			{
			if(list2 != null && !list2.isEmpty())
			{
				return list2;
			}
			}
			return combinedList;
    	
    }

}// end MergeBulkResultsForBulkEdit <class>
