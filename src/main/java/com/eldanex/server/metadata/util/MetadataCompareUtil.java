package com.eldanex.server.metadata.util;

import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless helper that compares metadata table fields, shared through a single eagerly created
 * instance.
 */
public class MetadataCompareUtil {
	
    /** commons logger. */
    private static final Log log = LogFactory.getLog(MetadataCompareUtil.class);

    private static MetadataCompareUtil instance = new MetadataCompareUtil();

    public static MetadataCompareUtil getInstance(){
	    	return instance;
    }
	
    
    /*
     * Method to determine whether two tables are equal. Compares the number of
     * rows and the number of null values, then checks that every non-null value
     * of the first table is found among the values of the second table.
     * Only string values are taken into consideration.
     */
    public boolean metadataTablesMatch(MetadataTableField tmdField1, MetadataTableField tmdField2) 
	{
		boolean bTablesMatch = true;
		boolean bTablesDiffer = false;
		List<MetadataValue> tmdValueList = tmdField1.getListOfValues();
		List<MetadataValue> updateValueList = tmdField2.getListOfValues();

		// get sizes and check for number mismatch
		final int tmdSize = tmdValueList.size();
		final int updateSize = updateValueList.size();
		if (tmdSize != updateSize)
			return bTablesDiffer;

		int nullTmdValues = 0;
		int nullUpdateValues = 0;

		// A null MetadataValue and a value whose string is null are counted the same way, so both
		// lists treat either form as one null entry.
		for (MetadataValue tmdValue : tmdValueList)
		{
			if ((tmdValue == null) || (tmdValue.getStringValue() == null))
				++nullTmdValues;
		}
		for (MetadataValue updateValue : updateValueList)
		{
			if ((updateValue == null) || (updateValue.getStringValue() == null))
				++nullUpdateValues;
		}

		// check for null mismatch
		if (nullTmdValues != nullUpdateValues)
			return bTablesDiffer;

		// compare tmd table with update table
		for (MetadataValue tmdValue : tmdValueList)
		{
			// boolean to check if we matched field
			boolean foundField = (tmdValue == null) || (tmdValue.getStringValue() == null);

			// if null we handled it (means they are the same)
			String fieldStringValue = (tmdValue != null) ? tmdValue.getStringValue() : null;

			// search for match and boolean results
			for (MetadataValue updateValue : updateValueList)
			{
				String updateStringValue = (updateValue != null) ? updateValue.getStringValue() : null;

				if (fieldStringValue != null && updateStringValue != null)
				{
					// Each value only needs to occur somewhere in the second list, and one entry
					// there can satisfy several equal values here. For example, [a, a, b] and [a,
					// b, b] match because both have three rows and no nulls.
					if (updateStringValue.compareTo(fieldStringValue) == 0)
					{
						foundField = true;
						break;
					}
				}
			}

			// if no match, return no match
			if (!foundField)
				return bTablesDiffer;
		}

		// all matches, return match
		return bTablesMatch;
	}    
    
    
}
