/*
 * Normalises metadata values read from embedded file metadata before they are stored: regex
 * substitution, mapping domain values, and turning strings into numbers or dates. Each public
 * process method checks whether the field is tabular, walks every value of the MetadataTableField
 * or takes the single value, and hands each MetadataValue to a private helper that changes it in
 * place. Domain mapping needs the map built by getDomainValues, which runs one
 * RetrieveDomainValuesTask for all domained fields, so callers fetch that map before calling
 * processDomainedMetadataValue. Numbers and dates that fail to parse are logged and stored as
 * null.
 */
package com.eldanex.server.embedded.metadata.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.task.RetrieveDomainValuesTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmbeddedMetadataUtil
{
    private static final Log log = LogFactory.getLog(EmbeddedMetadataUtil.class);
    /**
     * Pattern used only when getDateValue gets an empty value or no format list; year, month and
     * day are separated by colons, and the time by a space.
     */
    private static final String DEF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    /**
     * Each map key is a regex and its value the replacement. Entries run in the map's key order,
     * each on the result of the one before, so with an ordered map a later pattern sees text the
     * earlier one rewrote. A null or empty map leaves the field untouched, even when its value is
     * null.
     */
    public static void updateMetadataValueWithRegExValue(MetadataField metadataField, Map<String, String> regExMap)
    {
        log.trace(">>updateMetadataValeuWithRegEx()");
        if (regExMap != null && regExMap.size() > 0)
        {
            for (String regEx : regExMap.keySet())
            {
                log.debug("Checking metadata field["+metadataField.getId().asString()+"] " +
                            "value with RegEx["+regEx+"]");
                // The cast below relies on isTabular fields being MetadataTableField instances;
                // every row value gets the same regex.
                if(metadataField.isTabular())
                {
                    MetadataTableField metadataTableField = (MetadataTableField)metadataField;
                    MetadataValue[] metadataValues = metadataTableField.getValues();
                    for (MetadataValue metadataValue : metadataValues)
                    {
                        replaceMetadataValue(metadataValue, regEx, regExMap.get(regEx));
                    }                     
                }
                else
                {
                    if (metadataField.getValue() != null)
                    {
                        MetadataValue metadataValue = metadataField.getValue();
                        replaceMetadataValue(metadataValue, regEx, regExMap.get(regEx));                         
                    }
                    else
                    {
                        // A single-valued field without a value gets an empty MetadataValue, so
                        // the field holds an object rather than null once a regex entry has been
                        // seen.
                        metadataField.setValue(new MetadataValue());
                    }
                }           
            }
        }        
        log.trace("<<updateMetadataValeuWithRegEx()");
    }

    /**
     * Replaces domained metadata values with the matching domain field values.
     * @param metadataField the field whose value(s) are processed
     * @param domainValueMap - Domain Id and Domain Values List
     */
    public static void processDomainedMetadataValue(MetadataField metadataField, Map<TeamsIdentifier, DomainValue[]> domainValueMap)
    {
        log.trace(">>processDomainedMetadataValue()");
        // Non-domained fields are left as they are. For domained ones, domainValueMap must hold an
        // entry for the field's domain id, as the getDomainValues methods build it.
        if(metadataField.isDomained())
        {
            log.debug("Processing domain field: "+metadataField.getId().asString() + " value");
            //Handle tabular metadata field value
            if(metadataField.isTabular())
            {
                log.debug("Domained tabular metadata field. " +
                			"Field Id["+metadataField.getId().asString()+"] and " +
                			"Domain Id["+metadataField.getDomainId().asString()+"].");                
                MetadataTableField metadataTableField = (MetadataTableField)metadataField;
                MetadataValue[] metadataValues = metadataTableField.getValues();
                for (MetadataValue metadataValue : metadataValues)
                {
                    updateDomainValue(metadataField, metadataValue, domainValueMap);
                }                     
            }
            else    //Handle non-tabular metadata field Value
            {
                if ((metadataField.getValue()) != null)
                {
                    MetadataValue metadataValue = metadataField.getValue();
                    updateDomainValue(metadataField, metadataValue, domainValueMap);                     
                }
                else
                {
                    // As in the other process methods, a missing single value is replaced by an
                    // empty MetadataValue.
                    metadataField.setValue(new MetadataValue());
                }
            }
        }
        log.trace("<<processDomainedMetadataValue()");
    }
    
    /**
     * This method sets null for numeric metadata field values that are incorrectly formated.
     * @param metadataField
     */    
    public static void processNumericMetadataValue(MetadataField metadataField)
    {
        log.trace(">>processNumericMetadataValue()");
        String metadataFieldType = metadataField.getDataType();
        // The type string is passed on unchanged, so its exact spelling decides which parser
        // getNumericValue picks.
        if(metadataFieldType!=null && MetadataConstants.isNumericDatabaseType(metadataFieldType))
        {
            log.debug("Processing numeric metadata field: "+metadataField.getId().asString());
            //Handle tabular metadata field value
            
            if (metadataField.isTabular())
            {
                MetadataTableField metadataTableField = (MetadataTableField)metadataField;
                MetadataValue[] metadataValues = metadataTableField.getValues();
                for (MetadataValue metadataValue : metadataValues)
                {
                    // Each row value is converted on its own, so one bad row becomes null while
                    // the other rows keep their numbers.
                    setNumericValue(metadataTableField.getId(), metadataValue, metadataFieldType);
                }                     
            }
            else    //Handle non-tabular metadata field Value
            {
                if ((metadataField.getValue()) != null)
                {
                    MetadataValue metadataValue = metadataField.getValue();                    
                    setNumericValue(metadataField.getId(), metadataValue, metadataFieldType);                     
                }
                else
                {
                    metadataField.setValue(new MetadataValue());
                }
            }
        }
        log.trace("<<processNumericMetadataValue()");
    }    

    /**
     * Converts date metadata values that are not yet Date objects using the given date formats.
     * @param metadataField
     * @param dateFormatList - date formats tried in order
     */
    public static void processDateMetadataValue(MetadataField metadataField, List<String> dateFormatList)
    {
        log.trace(">>processDateMetadataValue()");
        String metadataFieldType = metadataField.getDataType();
        if(metadataFieldType!=null && MetadataConstants.isDateDatabaseType(metadataFieldType))
        {
            //Handle tabular metadata field value
            if (metadataField.isTabular())
            {
                MetadataTableField metadataTableField = (MetadataTableField)metadataField;
                MetadataValue[] metadataValues = metadataTableField.getValues();
                for (MetadataValue metadataValue : metadataValues)
                {
                    setDateValue(metadataValue, dateFormatList);
                }
            }
            else    //Handle non-tabular metadata field Value
            {
                // Unlike the regex, domain and numeric paths, a missing single date value stays
                // null here.
                if ((metadataField.getValue()) != null)
                {
                    MetadataValue metadataValue = metadataField.getValue();
                    setDateValue(metadataValue, dateFormatList);
                }
            }
        }
        log.trace("<<processDateMetadataValue()");
    }

    /**
     * Returns a boxed Float, Integer, Long or Double, or null when parsing throws. For example
     * "12.5" gives a Float of 12.5 for FLOAT, while INTEGER makes parseInt throw, which is caught
     * and yields null. The catch takes any Exception, so a null string is also logged rather than
     * thrown.
     */
    private static Object getNumericValue(TeamsIdentifier fieldId, MetadataValue metaValue, String numericType){
        log.trace(">>getNumericValue()");
    	Object value = null;
        long numberAsLong = 0;
        int numberAsInteger = 0;
        float numberAsFloat = 0f;
        double numberAsDouble = 0d;
        try {
            String stringValue = metaValue.getStringValue();
            // FLOAT and INTEGER match case-sensitively and LONG ignores case, so a type of "float"
            // falls through to the double branch.
            if(numericType.equals("FLOAT")){
                numberAsFloat = Float.parseFloat(stringValue);
                value = numberAsFloat;
            }else if (numericType.equals("INTEGER"))
            {
                numberAsInteger = Integer.parseInt(stringValue);
                value = numberAsInteger;                    
            }else if (numericType.equalsIgnoreCase("LONG"))
            {
                numberAsLong = Long.parseLong(stringValue);
                value = numberAsLong;             
            }
            else    //any other numeric type is parsed as double
            {
                numberAsDouble = Double.parseDouble(stringValue);
                value = numberAsDouble;                    
            }
        } 
        catch (Exception e)
        {
        	log.error("Number format exception processing: "+fieldId.asString()+" " +
			            "value: "+
			            ((metaValue!=null && metaValue.getValue()!=null) ? 
			                    metaValue.getValue().toString():
		                        null));
        }        
        log.trace("<<getNumericValue()");
        return value;
    }    

    /**
     * Parses the date value with the supported date formats.
     * PLEASE NOTE: IF THE PARSE FAILS IT IS LOGGED AND NULL IS RETURNED INSTEAD OF THROWING AN EXCEPTION!!
     * @param dateValue
     * @param dateFormatsSupported
     * @return the parsed date, or null
     */
    public static Date getDateValue(String dateValue, Collection<String> dateFormatsSupported)
    {
        log.trace(">>getDateValue()");
        
        Date  mdDateValue = null;
        String dateformat = DEF_DATE_FORMAT;
        // A single formatter is reused and re-patterned for each format; applyPattern keeps the
        // non-lenient setting, so out-of-range fields such as month 13 fail instead of rolling
        // over.
        SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
        sdf.setLenient(false);
        boolean isDateParsed = false;
        
        // The default-format branch skips the offset rewrite and the all-zero check below. An
        // empty value fails to parse there and null is returned.
        if(StringUtils.isEmpty(dateValue) || dateFormatsSupported == null || dateFormatsSupported.isEmpty())      //Use the default date format to parse date value.
        {
            log.debug("List of formats to be used for parsing date value is empty. " +
            		"So trying to parse the date value with default format '"+ DEF_DATE_FORMAT+"'");

            try 
                {

                    mdDateValue = sdf.parse(dateValue.toString());
                    isDateParsed = true;
                    log.trace("The date value '"+dateValue+"' is parsed using the date format:"+sdf.toPattern());
                } 
                catch (ParseException e) 
                {
                    log.debug("Unable to parse the date value:"+dateValue+" using the date format:"+sdf.toPattern()); 
                }         
        }
        else
        {
        	// A trailing timezone like +00:00 is transformed to +0000, which is supported by java.

        	/**** timezonator : start ************/
	        String d;
	        // Offset rewrite: if the sixth character from the end is a sign, the last six
	        // characters may be an offset such as "+05:30". It becomes "+0530", the RFC 822 form
	        // that the SimpleDateFormat pattern letter Z reads.
	        int indexOfSixthCharFromEnd = dateValue.length()-6;
	        if(indexOfSixthCharFromEnd>=0 && (dateValue.charAt(indexOfSixthCharFromEnd)=='+' || dateValue.charAt(indexOfSixthCharFromEnd)=='-' )){
	        	String timeZoneStr = dateValue.substring(indexOfSixthCharFromEnd);
	        	// The suffix is six characters, so index 3 is where the colon of an "+HH:mm"
	        	// offset sits. Requiring that to be its only colon keeps a plain time such as
	        	// "-12:30:45" from being rewritten.
	        	if(timeZoneStr.charAt(3)==':' && timeZoneStr.indexOf(':')==timeZoneStr.lastIndexOf(':')){ //yes timezone ends with this +00:00 something. remove ':' and continue. else leave dateValue as it is.
	        		dateValue = new StringBuffer(dateValue.substring(0,indexOfSixthCharFromEnd)).append(timeZoneStr.replace(":", "")).toString();

		        	// The offset can hold non-zero digits, which would let an all-zero timestamp
		        	// pass the later check. So only the text before the sign, less its last
		        	// character, is tested, and the method returns null if that has no digit 1 to
		        	// 9.
		        	d = dateValue.substring(0, indexOfSixthCharFromEnd-1); //whacking last TZ HHmm
		        	if(!d.matches(".*[1-9].*")){
		        		log.warn("The date Value '"+dateValue+"' is inValid so setting it as NULL ");
		        		dateValue = null; //date values containing only zeroes are treated as invalid
		        		return null;
		        	}
	        	}
	        }
	        /**** timezonator : end ************/


        	if(!dateValue.matches(".*[1-9].*")){
        		log.warn("The date Value '"+dateValue+"' is inValid so setting it as NULL ");
        		dateValue = null; //date values containing only zeroes are treated as invalid
        		return null;
        	}

            //Iterate over the list of date formats to see if the one of the parses is succesfull
            Iterator<String> dateFormatIterator = dateFormatsSupported.iterator();
            // Formats are tried in iteration order and the first success wins. DateFormat.parse
            // may stop before the end of the text, so a listed "yyyy:MM:dd" ahead of "yyyy:MM:dd
            // HH:mm:ss" would accept a timestamp and drop its time.
            while (dateFormatIterator.hasNext())
            {
                dateformat  = dateFormatIterator.next();                    
                try
                {
                    sdf.applyPattern(dateformat);
                    mdDateValue = sdf.parse(dateValue);
                    if (mdDateValue != null) {
                          isDateParsed = true;
                        log.trace("The date value '"+dateValue+"' is parsed using the date format:"+sdf.toPattern());                        
                        break;
                    }
                }
                catch (ParseException e)
                {
                    log.debug("Unable to parse the date value:"+dateValue+" using the date format:"+sdf.toPattern());
                }
            }
        }
        // Reached only when neither the default format nor any listed format parsed; the early
        // returns above skip this warning.
        if(isDateParsed == false)
        {
                log.warn("Unable to parse the date value:"+dateValue+" with any of the date formats configured. The date value will be set to null");
        }
        log.trace("<<getDateValue()");
        return  mdDateValue;
    }
    
    /**
     * This will find the Field Value corresponding to the Display Value. If not found using Display Value, 
     * search for it using the Field value.
     * 
     * If nothing found, then return null
     * 
     * @param metadataValue
     * @param domainValues
     * @return
     */

    private static Object getDomainFieldValue(Object metadataValue, DomainValue[] domainValues)
    {
    	Object domainFieldValue = null;
    	// First pass compares display values ignoring case: a DomainValue input by its own display
    	// value, any other input by toString. For domain entries {display "Red", field "R"}, the
    	// input "red" returns "R" here.
    	for (DomainValue domainValue : domainValues)
    	{  
    		if(metadataValue instanceof DomainValue)
	    	{
		        if(domainValue.getDisplayValue().equalsIgnoreCase(((DomainValue)metadataValue).getDisplayValue()))
		        {
		        	domainFieldValue = domainValue.getFieldValue();
		        	break;
		        }
	    	}
    		else
    		{
		        if(domainValue.getDisplayValue().equalsIgnoreCase(metadataValue.toString()))
		        {
		        	domainFieldValue = domainValue.getFieldValue();
		        	break;
		        }
    		}
        }  	
    	
    	//If value does not match an entry in Domain Values
    	//For values that are not domained input values, that is input values not matching any Domain Value but
    	//entered for metadata field.
    	if(domainFieldValue==null)
    	{
	    	for (DomainValue domainValue : domainValues)
	        {  
	    		Object fieldValue = domainValue.getFieldValue();
	    		
	    		if(metadataValue instanceof DomainValue)
	    		{
	    	        if(fieldValue.toString().equalsIgnoreCase(((DomainValue)metadataValue).getFieldValue().toString()))
	    	        {
	    	        	domainFieldValue = domainValue.getFieldValue();
	    	        	break;
	    	        }	    			
	    		}
	    		else
	    		{
	    	        if(fieldValue.toString().equalsIgnoreCase(metadataValue.toString()))
	    	        {
	    	        	domainFieldValue = domainValue.getFieldValue();
	    	        	break;
	    	        }	    			
	    		}
	        }
    	}
    	return domainFieldValue;
    }
    
    /**
     * Collects the domain id of every domained field, keeping duplicates when fields share a
     * domain. It runs RetrieveDomainValuesTask once with the storage context and security session
     * from resources, and returns the result keyed by domain id. The task runs even when no field
     * is domained, with an empty id array, and its failures propagate as BaseTeamsException.
     */
    public static Map<TeamsIdentifier, DomainValue[]> getDomainValues(MetadataField[] metadataFields, ServerPluginResources resources) throws BaseTeamsException
    {
        log.trace(">>getDomainValues()");

        Map<TeamsIdentifier, DomainValue[]> domainValueMap = new HashMap<TeamsIdentifier, DomainValue[]>();

        List<TeamsIdentifier> domainIds = new ArrayList<TeamsIdentifier>();
    
        // Determine if there are any domain fields
        for (MetadataField metadataField : metadataFields)
        {
        	if (metadataField.isDomained())
        	{
        		domainIds.add(metadataField.getDomainId());
        	}
        }
        //Get Domain Values
        RetrieveDomainValuesTask retrieveDomainValuesTask = new RetrieveDomainValuesTask(
                domainIds.toArray(new TeamsIdentifier[domainIds.size()]));

        TaskResult<TeamsIdMap> taskResult = retrieveDomainValuesTask
                .execute(new TaskRequest(resources.getStorageContext()), resources
                        .getSecuritySession());

        TeamsIdMap teamsIdMap = taskResult.getResultObject();
        // The result map from the task replaces the empty HashMap created above.
        domainValueMap = teamsIdMap.asMap(); 

        log.trace("<<getDomainValues()");
        return domainValueMap;
    }
    
    /**
     * Domain values of the domained fields that received an embedded value (a key of fieldValueMap,
     * the field id as string); fields without one need no domain look-up.
     */
    public static Map<TeamsIdentifier, DomainValue[]> getDomainValues(MetadataField[] metadataFields, ServerPluginResources resources,
            Map<String, Object> fieldValueMap) throws BaseTeamsException
    {
        List<MetadataField> valuedFields = new ArrayList<MetadataField>();
        for (MetadataField metadataField : metadataFields)
        {
            // Keys are compared with the id's asString form. A null fieldValueMap selects no
            // fields, so the task runs with no domain ids.
            if (fieldValueMap != null && fieldValueMap.containsKey(metadataField.getId().asString()))
            {
                valuedFields.add(metadataField);
            }
        }
        return getDomainValues(valuedFields.toArray(new MetadataField[valuedFields.size()]), resources);
    }

    /**
     * Builds one TeamsIdentifier per configuration from its field id, in list order and keeping
     * duplicates.
     */
    public static List<TeamsIdentifier> getEmbeddedConfigFields(List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations )
    {
        log.trace(">>getEmbeddedConfigFields()");
        List<TeamsIdentifier> embedConfigMetadataFieldIds = new ArrayList<TeamsIdentifier>();
        for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : embeddedMetadataConfigurations)
        {
            embedConfigMetadataFieldIds.add(new TeamsIdentifier(embeddedMetadataConfiguration.getFieldId()));
        }
        log.trace("<<getEmbeddedConfigFields()");
        return embedConfigMetadataFieldIds;
    }
    
    private static void replaceMetadataValue(MetadataValue metadataValue, String regEx, String regExValue)
    {
        log.trace(">>replaceMetadataValue()");
        // Null values are skipped. Otherwise the value is matched through its string form, so a
        // replacement stores a String even if the value was another type.
        if (metadataValue.getValue() != null)
        {
            String metadataValueString = metadataValue.getStringValue();
            // find() and the replacement both match without regard to case.
            // regExValue follows replaceAll rules, where "$1" refers to a group and a backslash
            // escapes.
            Pattern regExPattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
            Matcher matcher = regExPattern.matcher(metadataValueString);
            // The value is replaced only when at least one match exists, so an unmatched value
            // keeps its original object. For example, regex "(\d+)mm" with replacement "$1" turns
            // "35MM" into "35".
            if (matcher.find())
            {
                String newValue = matcher.replaceAll(regExValue);                            
                metadataValue.setValue(newValue);
                log.debug("Matches the RegEx pattern. Replacing metadata value:"+metadataValueString+" " +
                		"with RegEx value"+newValue);
            }
        }
        log.trace("<<replaceMetadataValue()");
    }

    /**
     * Swaps the stored value for the domain's field value found by getDomainFieldValue. A null
     * value is left alone.
     */
    private static void updateDomainValue(MetadataField metadataField,
            MetadataValue metadataValue,
            Map<TeamsIdentifier, DomainValue[]> domainValueMap)
    {
        log.trace(">>updateDomainValue()");
        if (metadataValue.getValue() != null)
        {
            Object domainFieldValue = getDomainFieldValue(metadataValue.getValue(), domainValueMap.get(metadataField.getDomainId()));
            if(domainFieldValue==null)
            {
                    log.warn("Setting metadata field value to null as the  metadata value:'"+metadataValue.getStringValue()+"' " +
                    		"does not exist in the list of domain values for the field with Id[" +
                    		metadataField.getId().asString()+"]" );
            }
            else
            {
                log.debug("Replacing metadata value["+metadataValue.getValue()+"] with domain field value["+domainFieldValue+"]"+
                        " for the field with Id["+metadataField.getId().asString()+"]" );      
            }
            // Runs on both branches, so a value with no domain match is overwritten with null, not
            // kept.
            metadataValue.setValue(domainFieldValue);                                
        }
        log.trace("<<updateDomainValue()");
    }

    /**
     * Date objects are kept. Any other value is converted through its toString form by
     * getDateValue, and a failed parse stores null.
     */
    private static void setDateValue(MetadataValue metadataValue, List<String> dateFormatList){

        log.trace(">>setDateValue()");
        if (metadataValue.getValue() != null)
        {
            Object value = metadataValue.getValue();
            if (value instanceof Date){
                //skip processing if value is a date object
                log.debug("Skipping processing of date metadata value if value is date object.");
            }else{
                metadataValue.setValue(getDateValue(metadataValue.getValue().toString(), dateFormatList));
            }
        }
        log.trace("<<setDateValue()");
    }

    private static void setNumericValue(TeamsIdentifier fieldId, MetadataValue metadataValue, String numericType)
    {
        log.trace(">>setNumericValue()");
        
        if (metadataValue.getValue() != null)
        {
            Object value = metadataValue.getValue();
            // Only String values are parsed; a value already held as a number or other object is
            // kept even if its type differs from numericType.
            if(value instanceof String)
            {
                value = getNumericValue(fieldId, metadataValue, numericType);
                if(value == null)
                {
                    log.debug("Replacing metadata field: "+fieldId.asString()+" " +
                                "value with null if metadata value is non numeric. " +
                                "Value: "+metadataValue.getValue());
                }
                // Stores the parsed number, or null when getNumericValue could not parse the
                // string.
                metadataValue.setValue(value);
            }
        }
        log.trace("<<setNumericValue()");
    }
}
