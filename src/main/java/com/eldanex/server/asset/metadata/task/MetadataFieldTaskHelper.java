/*
 * Holds static helpers for metadata field tasks: turning field entities into mutable field clones,
 * mapping a raw field value to its DomainValue or CascadingDomainValue, and publishing lock or
 * unlock workflow events for assets. The two lookup methods keep their caches as task attributes
 * on the TaskRequest, so the maps they load are reused for the rest of that request and dropped
 * with it. The domain lookup first loads the domain, then picks either the domain's whole value
 * map or a per-value map. It then normalises the value (date strings parsed, BigDecimal scale
 * aligned on SQL Server) so it equals a map key. The cascading lookup loads a whole group's map
 * once per request and, when there is no exact match, builds a partial value from a longer key.
 * The event methods build one event per asset and publish them all in a single call.
 */
package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.cascading.task.RetrieveFieldValueToDomainValueForCascadingGroupTask;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.storage.StorageContext;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Contains utility methods used by metadata field related tasks
 */
public final class MetadataFieldTaskHelper
{
    /** The log for this class */
    private static final Log log = LogFactory.getLog(MetadataFieldTaskHelper.class);

    /**
     * Task attribute key for the per-request cache of non-cacheable domain lookups; the inner map
     * is keyed by the domain identifier's string form, an underscore and the value's string form.
     */
    private static final String DOMAIN_VALUE_MAP_ATTRIBUTE_NAME = MetadataFieldTaskHelper.class.getName() + 
            "DOMAIN_VALUE_MAP_ATTRIBUTE_NAME";
    /**
     * Task attribute key for the per-request cache of cascading group maps, keyed by the group
     * identifier itself.
     */
    private static final String CASCADING_DOMAIN_VALUE_MAP_ATTRIBUTE_NAME = MetadataFieldTaskHelper.class.getName() + 
            "CASCADING_DOMAIN_VALUE_MAP_ATTRIBUTE_NAME";
    
    /**
     * Constructs a list of metadata fields as mutable clones for each
     * MetadataFieldEntity in the given array.
     * 
     * @param fieldEntities list of MetadataFieldEntity objects
     * @return an array of MetadataField objects.
     */
    public static final MetadataField[] createMutableFieldCloneForFieldEntities(MetadataFieldEntity[] fieldEntities)
    {
        log.trace(">>createMutableFieldCloneForFieldEntities()");
        
        // The result has the same length and order as the input, so an empty array gives an empty
        // array and a null array fails with a NullPointerException here.
        MetadataField[] fields = new MetadataField[fieldEntities.length];
        for(int i = 0; i < fields.length; i++)
        {
            // Each entity's field is cloned through MetadataUtils, so callers get a MetadataField
            // they can change rather than the one held by the entity.
            fields[i] = MetadataUtils.createCloneForField(fieldEntities[i].getMetadataField());
        }
        
        log.trace("<<createMutableFieldCloneForFieldEntities()");
        return fields;  
    }
    
    /**
     * Retrieves the domain value for the given domain and field value.
     * 
     * @param domainId id of domain to check
     * @param fieldValue value to map to domain value (can be null)
     * @param request task request
     * @param session the session's security context
     * @return a DomainValue object for the fieldValue/domain pair
     * @throws BaseTeamsException
     */
    public static final DomainValue retrieveDomainValueForFieldValue(TeamsIdentifier domainId, 
            Object fieldValue, TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>retrieveDomainValueForFieldValue()");
        
        if(log.isDebugEnabled())
        {
            log.debug("Field value=" + fieldValue);
            log.debug("Domain=" + domainId);
            if(fieldValue != null)
            {
                log.debug("Class=" + fieldValue.getClass().getName());
            }
        }
        
        // use a cache of fieldValue/domainId to tmdValue for this task only, in order to
        // reduce lookups on processing metadata with >1 domain value (i.e. 1 tmd per field value)            
        StorageContext context = request.getStorageContext();
        DomainValue ret = null;
        log.debug("Loading domain...");
        

        // fieldValue could be DomainValue object, in which case we need to strip out the underlying value
        if(fieldValue != null && fieldValue instanceof DomainValue)
        {
            // A DomainValue passed in is unwrapped to its underlying value, because the lookup
            // maps are keyed by raw field values, not by DomainValue objects.
            fieldValue = ((DomainValue)fieldValue).getFieldValue();
            if(log.isDebugEnabled())
            {
                log.debug("Field value is a DomainValue - using value of " + fieldValue);
            }
        }
        
        // The cache lives on the request, so it is shared by every call made with the same
        // TaskRequest; the cast is unchecked and relies on nothing else storing a different type
        // under this key.
        Map<String, Map<? extends Object, DomainValue>> domainValuesMap = 
                (Map<String, Map<? extends Object, DomainValue>>)request.getTaskAttribute(
                        DOMAIN_VALUE_MAP_ATTRIBUTE_NAME);
        if(domainValuesMap == null)
        {
            domainValuesMap = new HashMap<String, Map<? extends Object, DomainValue>>();
            // The new map is registered at once, so later calls in this request find it even when
            // this call takes the cacheable branch.
            request.setTaskAttribute(DOMAIN_VALUE_MAP_ATTRIBUTE_NAME, domainValuesMap);
        }
        // Starts empty, so a non-cacheable domain with a null or empty value finds no entry and
        // the method returns null.
        Map<Object, DomainValue> fieldToValueMap = new HashMap<Object, DomainValue>();
        
        MetadataFieldDomainEntity domain = MetadataFieldDomainEntityStorageManager.getInstance().retrieveDomainById(
                domainId, context, session);
        log.debug("Domain loaded.");
        // For a cacheable domain the full value map comes from the storage manager on every call
        // and is not put into the request cache; the string key is only used for non-cacheable
        // domains.
        if ( domain.getDomain().isCacheable() )
        {
            fieldToValueMap =  MetadataFieldDomainEntityStorageManager.getInstance().
            retrieveFieldValueToDomainValueMap(domain, context, session);
        } else if ( fieldValue != null && StringUtils.isNotEmpty(fieldValue.toString()) )
        {

            // With a domain whose identifier prints as "D1" and a value of 42, the key is "D1_42",
            // so each distinct value of a domain gets its own cache entry.
            StringBuffer key = new StringBuffer(domainId + "_" + fieldValue.toString());
            if(!domainValuesMap.containsKey(key.toString()))
            {
    
                // Only the entries for this one value are loaded; the result is cached so a repeat
                // of the same value in this request skips the storage call.
                fieldToValueMap =  MetadataFieldDomainEntityStorageManager.getInstance().retrieveDomainValueForFieldValue(domain, 
                        fieldValue, context, session);
                domainValuesMap.put(key.toString(), fieldToValueMap);
                request.setTaskAttribute(DOMAIN_VALUE_MAP_ATTRIBUTE_NAME, domainValuesMap);
            }
            else
            {   
                fieldToValueMap = (Map<Object, DomainValue>)domainValuesMap.get(key.toString());
            }
        }
        
        // Convert fieldValue to Date object if the domain value is a date type
        if ( fieldValue != null && StringUtils.isNotEmpty(fieldValue.toString()))
        {
            // A date domain keys its map by Date objects, so a string value must be parsed before
            // the lookup can match.
            if ("DATE".equals(domain.getDomain().getDatatype()))
            {
                // This pattern matches the English text form produced by java.util.Date's
                // toString, including the zone name.
                DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                Date formattedDate = null;
                try
                {
                    formattedDate = formatter.parse(fieldValue.toString());
                }
                catch (ParseException e)
                {
                    try
                    {
                        // The fallback pattern matches the text form of java.sql.Timestamp and
                        // uses the default locale.
                        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                        formattedDate = formatter.parse(fieldValue.toString());                    
                    }
                    catch (ParseException pe)
                    {
                        // When both patterns fail, the value stays a string and the final lookup
                        // will most likely find nothing.
                        log.warn("Unable to convert the string value \"" +  fieldValue + " to a date: " + pe);
                    }
                }
                
                if(formattedDate != null)
                {
                    fieldValue = formattedDate;
                }
            }
            else if ("NUMBER".equals(domain.getDomain().getDatatype()))
            {
                // Scale alignment is only done when the configured database type is SQL Server.
                if ( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) // only support for type, SQL Server
                {
                    if ( fieldValue instanceof BigDecimal)
                    {
                        // match the scale of the first non-null key
                        Iterator iterator = fieldToValueMap.keySet().iterator();
                        while (iterator.hasNext())
                        {
                            // Only the first non-null key in the map's iteration order is checked,
                            // and the loop stops there even if that key is not a BigDecimal.
                            Object key = iterator.next();
                            if ( key != null )
                            {
                                if (key instanceof BigDecimal)
                                {
                                    BigDecimal decimalKey = (BigDecimal) key;
                                    BigDecimal decimalfieldValue = (BigDecimal)fieldValue;
                                    
                                    // The value is only ever widened; a value with more decimals
                                    // than the key is left as it is.
                                    if (decimalKey.scale() > decimalfieldValue.scale() ) 
                                    {
                                        // Raising the scale adds trailing zeros and never needs
                                        // rounding, so setScale cannot throw here.
                                        fieldValue = decimalfieldValue.setScale(decimalKey.scale());
                                    } 
                                }
                                break;
                            }                            
                        }

                    }
                }
            }
        }
        // fieldValue could be null
        ret = fieldToValueMap.get(fieldValue);
        // HashMap accepts a null key, so a null value looks up the null entry if there is one; any
        // miss returns null.
        log.trace("<<retrieveDomainValueForFieldValue()");
        return ret;
    }
    
    /**
     * Retrieves the cascading domain value for the given cascadingGroup and field value.
     * 
     * @param cascadingGroupId id of cascadingGroupId to check
     * @param fieldValue value to map to domain value
     * @param request task request
     * @param session the session's security context
     * @return a cascadingDomainValue object for the fieldValue/cascadingGroup pair
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    public static final CascadingDomainValue retrieveCascadingDomainValueForFieldValue(TeamsIdentifier cascadingGroupId, 
            Object fieldValue, TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>retrieveCascadingDomainValueForFieldValue()");
        
        if(log.isDebugEnabled())
        {
            log.debug("Field value=" + fieldValue);
            log.debug("Cascading group=" + cascadingGroupId);
            
            if(fieldValue != null)
            {
                log.debug("Class=" + fieldValue.getClass().getName());
            }
        }
        
        // use a cache of fieldValue/cascadingGroup to tmdValue for this task only, in order to
        // reduce lookups on processing metadata with >1 domain value (i.e. 1 tmd per field value)
        CascadingDomainValue ret = null;
        log.debug("Loading cascading domain...");
        
        // fieldValue could be CascadingDomainValue object, in which case we need to strip out the underlying value
        if(fieldValue != null && fieldValue instanceof CascadingDomainValue)
        {
            // Unwrapped for the same reason as in the domain lookup: the group map is keyed by raw
            // field values.
            fieldValue = ((CascadingDomainValue)fieldValue).getFieldValue();
            if(log.isDebugEnabled())
            {
                log.debug("Field value is a CascadingDomainValue - using value of " + fieldValue);
            }
        }
        
        Map<TeamsIdentifier, Map<? extends Object, CascadingDomainValue>> domainValuesMap = 
                (Map<TeamsIdentifier, Map<? extends Object, CascadingDomainValue>>)request.getTaskAttribute(
                        CASCADING_DOMAIN_VALUE_MAP_ATTRIBUTE_NAME);
        if(domainValuesMap == null)
        {
            domainValuesMap = new HashMap<TeamsIdentifier, Map<? extends Object, CascadingDomainValue>>();
            request.setTaskAttribute(CASCADING_DOMAIN_VALUE_MAP_ATTRIBUTE_NAME, domainValuesMap);
        }
        Map<? extends Object, CascadingDomainValue> fieldToValueMap;
        
        // The whole group map is fetched on the first call for a group in this request, and later
        // calls reuse it.
        if(!domainValuesMap.containsKey(cascadingGroupId))
        {
            log.debug("Values not yet loaded in this task");
            List<TeamsIdentifier> groupIds = new ArrayList<TeamsIdentifier>();
            groupIds.add(cascadingGroupId);
            // The task is given a one-element list; its result object is a map from group
            // identifier to that group's value map, from which this group's entry is taken.
            RetrieveFieldValueToDomainValueForCascadingGroupTask task = new RetrieveFieldValueToDomainValueForCascadingGroupTask(
                    groupIds);
            fieldToValueMap = 
                (Map<? extends Object, CascadingDomainValue>)(task.execute(
                        request, session).getResultObject().get(cascadingGroupId));
            // The attribute map is already stored on the request, so adding to it is enough to
            // cache the result.
            domainValuesMap.put(cascadingGroupId, fieldToValueMap);
        }
        else
        {
            fieldToValueMap = domainValuesMap.get(cascadingGroupId);
        }

        // An exact match is tried first; the prefix search below runs only when this fails.
        ret = fieldToValueMap.get(fieldValue);        
        
        // A null value returns whatever the map holds for null, and the prefix search is skipped
        // because it needs the value's string form.
        if(ret != null || fieldValue == null)
            return ret;
        else
        {
            // no exact match: build a partial value from a full value whose leading elements match
            for(Object fieldV : fieldToValueMap.keySet())
            {
                if(log.isDebugEnabled())
                {
                    log.debug("************* cascading domain Field VALUE: " + fieldV+ " ---  " + fieldToValueMap.get(fieldV));
                }
                // Keys are element codes joined by '^'; a value "A^B" is a prefix of key "A^B^C",
                // but "A^BX" is ruled out by the check below.
                if ( fieldV.toString().startsWith(fieldValue.toString()))
                {
                    // The character right after the prefix must be '^', so the match ends on a
                    // whole element boundary.
                    int codeLength = fieldValue.toString().length();
                    if(fieldV.toString().charAt(codeLength) == '^')
                    {
                        // The first matching key in the map's iteration order is used to build a
                        // new value that carries the caller's partial value string.
                        CascadingDomainValue partialValue = new CascadingDomainValue();                        
                        partialValue.setFieldValue(fieldValue);
                        
                        Map<Integer, DomainValue> elementValues = new HashMap<Integer, DomainValue>();
                        partialValue.setElementValues(elementValues);
                        
                        CascadingDomainValue fullValue = fieldToValueMap.get(fieldV);
                        Map<Integer, DomainValue> fullElementValues = fullValue.getElementValues();
                        
                        // Splitting "A^B" gives two elements, so positions 1 and 2 are copied from
                        // the full value; element positions are 1-based.
                        String[] filledCascadingValues = fieldValue.toString().split("\\^");
                        int i;
                        for(i =1; i <= filledCascadingValues.length; i++)
                        {
                           elementValues.put(i, fullElementValues.get(i));                          
                        }
                        
                        // The remaining positions up to the full value's element count are filled
                        // with null; with three elements in total this gives {1: v1, 2: v2, 3:
                        // null}.
                        while(i <= fullElementValues.size())
                        {
                            elementValues.put(i++, null);
                        }
                        
                        if(log.isDebugEnabled())
                        {
                            log.debug("partialValue  " + partialValue);
                        }
                        
                        return partialValue;
                    }
                }               
            }
        }
        
        // Reached only when neither an exact nor a prefix match was found, so null is returned.
        log.trace("<<retrieveCascadingDomainValueForFieldValue()");
        return ret;
    }    
    
    /**
     * Builds one workflow event with code 9 per asset; each event lists every given field
     * identifier, and all events are published in one call with the flag set to true.
     */
    public static void sendLockAssetMetadataFieldEvent(List<AssetIdentifier> assetIdentifiers, List<TeamsIdentifier> teamsIdentifiers,
            SecuritySession session) throws BaseTeamsException
    {
        Collection<Event> teamsEventCollection = new ArrayList<Event>();
        for(AssetIdentifier assetIdentifier : assetIdentifiers)
        {
            Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 9,
                    WorkflowEvents.LOCK_ASSET_METADATAFIELDS);
            // The event's object is the asset, identified by its string form and the type "ASSET".
            teamsEvent.setObjectData(assetIdentifier.asString(), "", "ASSET");
            teamsEvent.setMessage("Metadata fields are locked sucessfully");

            // Each event gets its own list, but every list holds the same field identifiers.
            List<NameValue> dataList = new ArrayList<NameValue>(teamsIdentifiers.size());
            for (TeamsIdentifier teamsIdentifier : teamsIdentifiers)
            {
                dataList.add(new NameValue("MetadataField Id", teamsIdentifier.asString()));
            }
            teamsEvent.setData(dataList);
            teamsEventCollection.add(teamsEvent);
        }
        // The collection is copied into an array of the right size because the publisher takes an
        // array; an empty asset list still publishes an empty array.
        Event[] teamsEventArray = new Event[teamsEventCollection.size()];
        teamsEventArray = teamsEventCollection.toArray(teamsEventArray);
        EventPublisher.sendTeamsEvents(teamsEventArray, true, session);
    }

    /**
     * Mirrors the lock method with code 10 and the unlock event type, so a change to one should
     * normally be made to both.
     */
    public static void sendUnlockAssetMetadataFieldEvent(List<AssetIdentifier> assetIdentifiers, List<TeamsIdentifier> teamsIdentifiers,
            SecuritySession session) throws BaseTeamsException
    {
        Collection<Event> teamsEventCollection = new ArrayList<Event>();
        for(AssetIdentifier assetIdentifier : assetIdentifiers)
        {
            Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 10,
                    WorkflowEvents.UNLOCK_ASSET_METADATAFIELDS);
            teamsEvent.setObjectData(assetIdentifier.asString(), "", "ASSET");
            teamsEvent.setMessage("Metadata fields are unlocked sucessfully");

            List<NameValue> dataList = new ArrayList<NameValue>(teamsIdentifiers.size());
            for (TeamsIdentifier teamsIdentifier : teamsIdentifiers)
            {
                dataList.add(new NameValue("MetadataField Id", teamsIdentifier.asString()));
            }
            teamsEvent.setData(dataList);
            teamsEventCollection.add(teamsEvent);
        }
        Event[] teamsEventArray = new Event[teamsEventCollection.size()];
        teamsEventArray = teamsEventCollection.toArray(teamsEventArray);
        EventPublisher.sendTeamsEvents(teamsEventArray, true, session);
    }

}
