/*
 * Converts string values from a bulk asset import into typed metadata values. The constructor
 * fixes the array delimiter, trimming, date patterns and the domained-by-value switch.
 * getDatatypeByMetadataField maps a field's data type to CHAR, DECIMAL, INTEGER or DATE.
 * getMetadataValueByType splits the input, converts each piece with the matching getter, and
 * returns a list or a single value. When there are several values, each failure is written to the
 * job log, and the last failure is thrown after every element has been tried.
 */
package com.weldero.mediamanager.asset.bulk;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataField;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles converting input values to metadata values
 */
public class DataConverter {
	private static final Log log = LogFactory.getLog(DataConverter.class);
	/**
	 * Passed to String.split as a regex; the constructor stores an escaped form when the delimiter
	 * is a single metacharacter.
	 */
	String arrayDelim = "|";
	Boolean trimWhitespace;
	SimpleDateFormat[] dateFormatters;
	Integer defaultScale = 5;
	private boolean domainedFieldsByValue;
	private AssetImportJobLog jobLog;
    public DataConverter(AssetImportJobLog jobLog, boolean domainedFieldsByValue, String arrayDelim, boolean trimWhitespace, SimpleDateFormat[] dfs, int defaultScale) {
    	// single-character delimiters that are regex metacharacters must be escaped for String.split
    	String escapeChars=".$|()[{^?*+\\";
    	// For example "|" is stored as "\\|"; unescaped, split("|") would break the input after
    	// every character. Delimiters longer than one character are stored unchanged and still
    	// read as a regex.
    	if (StringUtils.isNotBlank(arrayDelim) && arrayDelim.length() == 1 && escapeChars.indexOf(arrayDelim.charAt(0)) != -1)
    			this.arrayDelim="\\" + arrayDelim;
    	else
    		this.arrayDelim = arrayDelim;
        this.trimWhitespace = trimWhitespace;
        this.dateFormatters = dfs;
        this.defaultScale = defaultScale;
        this.domainedFieldsByValue = domainedFieldsByValue;
        this.jobLog = jobLog;
    }

    /**
     * @param input      string to parse
     * @param maxLength maximum length of resulting string
     * @throws java.text.ParseException if the input is longer than maxLength
     */
    public String getString(String input, Integer maxLength) throws ParseException {
        // A null input or null maxLength skips the check; the error offset reported is maxLength
        // itself.
        if (input != null && maxLength != null && input.length() > maxLength) {
            throw new ParseException("Value is too long. Max length: " + maxLength, maxLength);
        }
        return input;
    }

    public Boolean getBoolean(String input) {
        // Any other text, such as "no" or "", gives false; input must not be null.
        return (input.equalsIgnoreCase("true") || input.equalsIgnoreCase("yes") || input.equalsIgnoreCase("1"));
    }

    public Date getDate(String input) throws Exception {
        Date parsedDate = null;
        Calendar cal = Calendar.getInstance();
        try {
            // Input that parses as a long is taken as epoch milliseconds. A NumberFormatException
            // falls to the catch, which tries the date patterns.
            Long longVal = Long.parseLong(input);
            cal.setTimeInMillis(longVal);
            return cal.getTime();
        } catch (Exception e) {
            boolean success = false;
            // Patterns are tried in array order and the first successful parse wins; each failed
            // pattern logs a warning.
            for (int f = 0; f < dateFormatters.length; f++) {
	        	try {
	        		parsedDate = dateFormatters[f].parse(input);
	        		success=true;
	        		break;
	        	}
	        	catch (Exception pe) {
					log.warn("Unable to parse date whose value is :" + input + " using the format:" + dateFormatters[f].toPattern());
				}
            }
            // Thrown as a plain Exception, which getMetadataValueByType catches and wraps.
            if (!success || parsedDate == null) {
                throw new Exception("Could not parse Date from input string: " + input);
            }
            else 
            	return parsedDate;
            
        }
    }

    public BigDecimal getBigDecimal(String input, Integer decScale) throws ParseException {
    	// Non-numeric text throws NumberFormatException; the input's own scale is kept, so "1.50"
    	// has scale 2.
    	BigDecimal bd = new BigDecimal(input);
        return bd;
    }

    public Integer getInteger(String input) throws ParseException {
        // Values outside int range, such as "3000000000", throw NumberFormatException.
        return Integer.parseInt(input);
    }

    public String trim(String input) {
        // Set from a primitive in the constructor, so it is never null here.
        if (trimWhitespace) {
            return input.trim();
        }
        else return input;
    }
    
    /**
     * Null gives an empty array, so a single-valued lookup returns null; a single value is neither
     * split nor trimmed.
     */
    public String[] getStringArray(String input, boolean multiple) {
    	String[] out = null;
    	if (input == null)
    		out = new String[0];
    	else if (multiple)
    		out = stringSplit(input,arrayDelim,trimWhitespace,false);
    	else
    		out = new String[] { input };
    	return out;
    }
    
    private String[] stringSplit(String input, String delimRegex,
			boolean trimWhitespace, boolean includeEmpty) {
		if ((input == null) || (input.equals("")))
			return new String[0];
		String[] inparts = input.split(delimRegex);
		List<String> parts = new ArrayList<String>();
		for (String inpart : inparts) {
			String part = ((trimWhitespace) ? inpart.trim() : inpart);
			// With includeEmpty false, "a| |b" split on "\\|" with trimming gives [a, b].
			if (includeEmpty || (part.length() > 0))
				parts.add(part);
		}
		return parts.toArray(new String[parts.size()]);
	}

	public String getDatatypeByMetadataField(MetadataField field) throws BaseTeamsException {
        if (field.getDataType().equals("CHARACTER") || field.getDataType().equals("CHAR") || field.getDataType().equals("BLOB")) {
            return("CHAR");
        } else if (field.getDataType().equals("NUMBER") || field.getDataType().equals("FLOAT") ) {
        	// With domainedFieldsByValue set, COMBO numeric fields are kept as strings rather than
        	// parsed as numbers.
        	if (domainedFieldsByValue && field.getEditType().equals("COMBO"))
        		return "CHAR";
        	else
        		return("DECIMAL");
        } else if (field.getDataType().equals("INTEGER") || field.getDataType().equals("LONG")) {
        	if (domainedFieldsByValue && field.getEditType().equals("COMBO"))
        		return "CHAR";
        	else
        		return("INTEGER");
        } else if (field.getDataType().equals("DATE")) {
        	return("DATE");
        } else {
            // Any type not listed above, including a differently cased name, is rejected here.
            throw new BaseTeamsException("unsupported-data-type", "Unsupported data type for metadata field:" + field.getId() + " with type:" + field.getDataType());
        }
	}
	
	/**
	 * @param valueString String value to convert
	 * @param expectedDatatype Data type of value as returned by getDatatypeByMetadataField
	 */
	public Object getMetadataValueByType(String valueString, String expectedDatatype, boolean multiple,Integer textLength,Integer scale) throws BaseTeamsException {
		String strValues[] = getStringArray(valueString,multiple);
		List <Object> finalValues = new ArrayList<Object>(strValues.length);
		boolean isError = false;
		BaseTeamsException bte = null;
		for (int v = 0; v < strValues.length;v++){
			try {
	        	// Compares references; the constants returned by getDatatypeByMetadataField are
	        	// interned literals, so they match.
	        	if (expectedDatatype == "CHAR")
	        		finalValues.add(v,this.getString(strValues[v],textLength));
	        	else if (expectedDatatype == "DATE")
	        		finalValues.add(v,this.getDate(strValues[v]));
	        	else if (expectedDatatype == "DECIMAL")
	        		finalValues.add(v,this.getBigDecimal(strValues[v],scale));
	        	else if (expectedDatatype == "INTEGER")
	        		finalValues.add(v,this.getInteger(strValues[v]));
	        	else {
	        		// With an empty input array the loop never runs, so an unknown type raises no
	        		// error.
	        		isError = true;
	        		if (strValues.length > 1)
	        			jobLog.error("Unknown datatype for expected DataType: " + expectedDatatype);
	        		bte = new BaseTeamsException("invalid-metadata-datatype","Unknown datatype for expected DataType: " + expectedDatatype);
	        	}
			} catch (Exception e) {
				// Conversion goes on past a bad element, so each invalid value is logged before
				// the last one is thrown.
				isError = true;
				if (strValues.length > 1)
					jobLog.error("Invalid value '" + strValues[v] + "' specified for DataType: " + expectedDatatype);
				// will only report the last exception when diagnosing
				bte = new BaseTeamsException("invalid-metadata-value","Invalid value '" + strValues[v] + "' specified for DataType: " + expectedDatatype);
			} 
		}
		// Throw the cached exception if one or more values could not be converted.
		if (isError && bte != null)
			throw bte;
		
		// A multiple field returns the list, which may be empty.
		if (multiple) {
			return finalValues;
		}
		else {
			// Null input gives null; an empty string in a CHAR field gives "".
			return (finalValues.size() > 0) ? finalValues.get(0) : null;
		}
	}
}
