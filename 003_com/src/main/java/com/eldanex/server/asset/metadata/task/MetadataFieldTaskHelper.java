/*
 * Static helpers for metadata field tasks: cloning fields out of field entities, resolving a raw
 * field value to its domain value or cascading domain value, and publishing lock and unlock events
 * for asset metadata fields. The two lookup methods keep a cache as a task attribute on the
 * TaskRequest. It holds one map per domain or cascading group, from field value to resolved value,
 * so repeated lookups within one request load each value map once. Each event method builds one
 * event per asset and sends them all in a single publish call.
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
import com.eldanex.server.common.task.TaskResult;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public final class MetadataFieldTaskHelper
  {
    // --------------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------------
    private static final Log log = LogFactory.getLog(MetadataFieldTaskHelper.class);
    
    /**
     * Keys under which the two lookup caches are stored as task attributes on the request; each is
     * the class name followed by a suffix.
     */
    private static final String DOMAIN_VALUE_MAP_ATTRIBUTE_NAME = MetadataFieldTaskHelper.class.getName() + "DOMAIN_VALUE_MAP_ATTRIBUTE_NAME"; 
    private static final String CASCADING_DOMAIN_VALUE_MAP_ATTRIBUTE_NAME = MetadataFieldTaskHelper.class.getName() + "CASCADING_DOMAIN_VALUE_MAP_ATTRIBUTE_NAME";
    
    // --------------------------------------------------------------------------------------------------
    // Constructors & methods
    // --------------------------------------------------------------------------------------------------   

    public static final MetadataField[] createMutableFieldCloneForFieldEntities(MetadataFieldEntity[] fieldEntities) 
      {
        log.trace( ">>createMutableFieldCloneForFieldEntities()");
        
        // Clone all the fields.
        MetadataField[] fields = new MetadataField[fieldEntities.length];
        // Entry i of the result comes from entity i; an empty input gives an empty array.
        for( int i=0;i<fields.length;i++ )
          {
            // Each entity's field is passed through MetadataUtils.createCloneForField and the
            // result cast back to MetadataField.
            fields[i]=(MetadataField)MetadataUtils.createCloneForField(((MetadataFieldEntity)fieldEntities[i]).getMetadataField());
          }
  
        log.trace( "<<createMutableFieldCloneForFieldEntities()");
        return fields;
      }
    

    public static final DomainValue retrieveDomainValueForFieldValue(TeamsIdentifier domainId, Object fieldValue, 
                                                               TaskRequest request, SecuritySession session) throws BaseTeamsException 
      {
          // Resolves a field value to the DomainValue it maps to in the given domain, or null when
          // no key matches. A DomainValue passed in is first replaced by its own field value. The
          // domain's full value map is taken from the request cache or loaded and cached. Before
          // the lookup the value is converted for DATE domains and, on SQL Server, for NUMBER
          // domains.
          log.trace( ">>retrieveDomainValueForFieldValue()");

          if ( log.isDebugEnabled() )
            {
              log.debug("Field value=" + fieldValue);
              log.debug("Domain=" + domainId);
              
              if ( fieldValue != null )
                {
                  log.debug("Class=" + fieldValue.getClass().getName());
                }
            }
          
          // Always load all values for a given domain.
          StorageContext context = request.getStorageContext();
  
          DomainValue ret = null;
          
          log.debug("Loading domain...");
          
          //check to see if the data value is an instance of DomainValue
          if(fieldValue != null && fieldValue instanceof DomainValue) {
              fieldValue = ((DomainValue)fieldValue).getFieldValue();
              
              if ( log.isDebugEnabled() ) {
                  log.debug( "Field value is a DomainValue - using value of " + fieldValue );
              }
          }
          
          // Domain values per domain, cached on the request
          Map<TeamsIdentifier, Map<? extends Object, DomainValue>> domainValuesMap = (Map)request.getTaskAttribute(DOMAIN_VALUE_MAP_ATTRIBUTE_NAME);
    
          // The first call in a request creates the cache and stores it on the request, so later
          // calls with the same request find it.
          if ( domainValuesMap == null )
            {
              domainValuesMap = new HashMap<TeamsIdentifier, Map<? extends Object, DomainValue>>();
              request.setTaskAttribute(DOMAIN_VALUE_MAP_ATTRIBUTE_NAME,domainValuesMap);
            }
    
          // Use the DomainEntity storage manager to load the domain by its id.
          MetadataFieldDomainEntity domain = null;
    
          // The domain is fetched on every call, cached or not, because its datatype decides the
          // conversion below.
          domain = MetadataFieldDomainEntityStorageManager.getInstance().retrieveDomainById(domainId, context, session);
    
          log.debug("Domain loaded.");
          
          // Now get our map.
          Map<? extends Object, DomainValue> fieldToValueMap = null;
    
          // A miss loads the domain's whole value map at once and stores it, so a later call for
          // the same domain id in this request skips the load.
          if ( ! domainValuesMap.containsKey(domainId) )
            {
              // We dont have values for this domain yet so get them.
              log.debug("Values not yet loaded in this task");
              
              fieldToValueMap = MetadataFieldDomainEntityStorageManager.getInstance().retrieveFieldValueToDomainValueMap(domain, context, session);       
    
              domainValuesMap.put(domainId, fieldToValueMap);
            }
          else
            {
              fieldToValueMap = (Map) domainValuesMap.get(domainId);
            }
          
          // Before we do any lookups make sure we convert the value to the right format (in case the field type
          // is hiding its sins below the surface.
          if((fieldValue!=null)&&(StringUtils.isNotEmpty(fieldValue.toString()))) {
              // DATE keys are matched by Date, so a string value is parsed first with the English
              // 'EEE MMM dd HH:mm:ss z yyyy' pattern, then with 'yyyy-MM-dd HH:mm:ss.S'; if both
              // fail, a warning is logged and the original value is kept.
              if("DATE".equals(domain.getDomain().getDatatype())){ 
                  // fieldValue may be in string format so parse it to a date.
                   DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH); 
                   Date formattedDate=null; 
                   try{ 
                      formattedDate= (Date) formatter.parse(fieldValue.toString()); 
                   } catch (ParseException e) {
                       try {
                           formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                           formattedDate= (Date) formatter.parse(fieldValue.toString()); 
                       } catch (ParseException pe) {
                           log.warn("Unable to convert the string value \""+fieldValue+" to a date: "+pe);
                       }
                   }        
                   
                   if(formattedDate!=null){
                       fieldValue=formattedDate;
                   }              
              } else if("NUMBER".equals(domain.getDomain().getDatatype()) && 
                        DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer &&
                        fieldValue instanceof BigDecimal){ 
                      //Align the scale of the value with the first non-null key so the map lookup matches.
                      //A null key is skipped and its scale is not used.
                      for(Object key : fieldToValueMap.keySet()){
                          if(key!=null)
                             {
                                 if(key instanceof BigDecimal){
                                     BigDecimal decimalKey=(BigDecimal)key;
                                     BigDecimal decimalfieldValue=(BigDecimal)fieldValue;
                                     // Example: with a first key of 5.00 (scale 2) and a value of
                                     // 5 (scale 0), the value becomes 5.00, because
                                     // BigDecimal.equals also compares scale and 5 would not match
                                     // the key 5.00. A value with a larger scale than the key is
                                     // left as it is.
                                     if(decimalKey.scale()>decimalfieldValue.scale()){
                                         fieldValue=decimalfieldValue.setScale(decimalKey.scale());                                       
                                     }
                                 }
                                 // The loop stops at the first non-null key whether or not it is a
                                 // BigDecimal, so only that key's scale is ever used.
                                 break;
                               
                             }                          
                      }
               
              } 
          } 

          
          // Returns null when the map holds no entry for the converted value.
          ret = (DomainValue)fieldToValueMap.get(fieldValue);
    
          log.trace( "<<retrieveDomainValueForFieldValue()");
    
          return ret;
      }

    // --------------------------------------------------------------------------------------------------
    // Constructors & methods
    // --------------------------------------------------------------------------------------------------   

    public static final CascadingDomainValue retrieveCascadingDomainValueForFieldValue(TeamsIdentifier cascadingGroupId, Object fieldValue, 
    		                                                                           TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        // Resolves a field value to the CascadingDomainValue it maps to within a cascading group.
        // The exact map lookup is tried first. If it fails and the value is non-null, the value is
        // matched as a leading prefix of a stored key that ends at a '^' separator, and a partial
        // value is built from the matching full value.
        log.trace( ">>retrieveCascadingDomainValueForFieldValue()");

        if ( log.isDebugEnabled() )
        {
            log.debug("Field value=" + fieldValue);
            log.debug("Cascading group=" + cascadingGroupId);
            
            if ( fieldValue != null )
            {
                log.debug("Class=" + fieldValue.getClass().getName());
            }
        }
        
        CascadingDomainValue ret = null;
        
        log.debug("Loading cascading domain...");
        
        //check to see if the data value is an instance of CascadingDomainValue
        if(fieldValue != null && fieldValue instanceof CascadingDomainValue) {
            // A CascadingDomainValue passed in is replaced by its own field value, so the lookup
            // always uses the raw key.
            fieldValue = ((CascadingDomainValue)fieldValue).getFieldValue();
            
            if ( log.isDebugEnabled() ) {
                log.debug( "Field value is a CascadingDomainValue - using value of " + fieldValue );
            }
        }
        
        
        // Cascading domain values per cascading group, cached on the request
        Map<TeamsIdentifier, Map<? extends Object, CascadingDomainValue>> domainValuesMap = (Map)request.getTaskAttribute(CASCADING_DOMAIN_VALUE_MAP_ATTRIBUTE_NAME);

        // The first call in a request creates this cache and stores it on the request.
        if ( domainValuesMap == null )
        {
            domainValuesMap = new HashMap<TeamsIdentifier, Map<? extends Object, CascadingDomainValue>>();
            request.setTaskAttribute(CASCADING_DOMAIN_VALUE_MAP_ATTRIBUTE_NAME,domainValuesMap);
        }

        // Now get our map.
        Map<? extends Object, CascadingDomainValue> fieldToValueMap = null;

        // Always load all values for a given cascading group.
        if ( ! domainValuesMap.containsKey(cascadingGroupId) )
        {
            // We dont have values for this domain yet so get them.
            log.debug("Values not yet loaded in this task");
            
            // A miss runs RetrieveFieldValueToDomainValueForCascadingGroupTask for this single
            // group; its result is a map by group id, from which this group's map is taken and
            // cached.
            List<TeamsIdentifier> groupIds = new ArrayList<TeamsIdentifier>();
            groupIds.add(cascadingGroupId);
            RetrieveFieldValueToDomainValueForCascadingGroupTask task = 
                new RetrieveFieldValueToDomainValueForCascadingGroupTask(groupIds);
            TaskResult taskRes = task.execute(request, session);
            fieldToValueMap = (Map)((Map)taskRes.getResultObject()).get(cascadingGroupId);
            
            domainValuesMap.put(cascadingGroupId, fieldToValueMap);
        }
        else
        {
            fieldToValueMap = (Map)domainValuesMap.get(cascadingGroupId);
        }
        
        ret = (CascadingDomainValue)fieldToValueMap.get(fieldValue);
        
        // An exact hit, or a null value, ends the lookup here; only a non-null miss goes on to the
        // prefix search.
        if(ret != null || fieldValue == null) {
            return ret;
        }

        //The fieldValue is of type string
        
/*      There is no easy way to do this when fieldValue is of type NUMBER or DATE because the comparison from the
        fieldValue string and something of type NUMBER or DATE will be a comparison on its length/position. */
        
        for (Object fieldV: fieldToValueMap.keySet()) {
    		if(log.isDebugEnabled())
    			log.debug("************* cascading domain Field VALUE: " + fieldV + " ---  " + fieldToValueMap.get(fieldV));
        	
        	// A null key would throw here, since toString is called on it.
        	if(fieldV.toString().startsWith(fieldValue.toString())) {
            	// Example: value 'A^B' against key 'A^B^C': the key starts with the value,
            	// codeLength is 3, and the character at index 3 is '^', so it matches. The
            	// separator check keeps 'A^B' from matching a key such as 'A^BX^C'.
            	int codeLength = fieldValue.toString().length();
            		
            	if(fieldV.toString().charAt(codeLength) == '^') {
            		CascadingDomainValue partialValue = new CascadingDomainValue();
            		partialValue.setFieldValue(fieldValue);
            		Map<Integer, DomainValue> elementValues = new HashMap<Integer, DomainValue>();
            		partialValue.setElementValues(elementValues);
            		
            		CascadingDomainValue fullValue = fieldToValueMap.get(fieldV);
            		Map<Integer, DomainValue> fullElementValues = fullValue.getElementValues();

    				// Element positions are 1-based. 'A^B' splits into 2 parts, so positions 1 and
    				// 2 copy the full value's element values.
    				String[] filledCascadingValues = fieldValue.toString().split("\\^");
    				int i=1;
            		for( ; i<= filledCascadingValues.length; i++) {
                		elementValues.put(i, fullElementValues.get(i));
            		}
            		// Remaining positions up to the size of the full value's map, position 3 for a
            		// three-level key, are set to null, so the partial value has as many entries
            		// as the full one.
            		while(i <= fullElementValues.size()) {
            			elementValues.put(i++, null);
            		}
            		if(log.isDebugEnabled())
            			log.debug("partialValue  " + partialValue);
            		// The first matching key in the map's iteration order is returned.
            		return partialValue;
            	}
        	}
        }
        
        // Reached only when no key matched, so the result here is null.
        log.trace( "<<retrieveCascadingDomainValueForFieldValue()");

        return ret;
    }
    
    /**
     * Sends a lock asset metadata fields event for each of the assets
     * @param assetIdentifiers
     * @param teamsIdentifiers
     * @param session
     * @throws BaseTeamsException 
     */
    public static void sendLockAssetMetadataFieldEvent(List<AssetIdentifier> assetIdentifiers, List<TeamsIdentifier> teamsIdentifiers, SecuritySession session) throws BaseTeamsException {
		
    	// One event per asset, each listing every field id as a 'MetadataField Id' entry; with 2
    	// assets and 3 fields this builds 2 events of 3 entries each.
    	Collection<Event> teamsEventCollection = new ArrayList<Event>();
		
		for(AssetIdentifier assetIdentifier : assetIdentifiers){
			Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 9,
					                     WorkflowEvents.LOCK_ASSET_METADATAFIELDS);
			teamsEvent.setObjectData(assetIdentifier.asString(), "", "ASSET");
			teamsEvent.setMessage("Metadata fields are locked sucessfully");
					
			List<NameValue> dataList = new ArrayList<NameValue>(teamsIdentifiers.size());
			for(TeamsIdentifier teamsIdentifier : teamsIdentifiers){
				dataList.add(new NameValue("MetadataField Id", teamsIdentifier.asString()));
			}
			
			teamsEvent.setData(dataList);
			
            teamsEventCollection.add(teamsEvent);
		}
		
		Event[] teamsEventArray = new Event[teamsEventCollection.size()];
        teamsEventArray = teamsEventCollection.toArray(teamsEventArray );
        // All events go out in one sendTeamsEvents call; an empty asset list passes an empty
        // array.
        EventPublisher.sendTeamsEvents(teamsEventArray, true, session);
	}
    
    /**
     * Sends an unlock asset metadata fields event for each of the assets
     * @param assetIdentifiers
     * @param teamsIdentifiers
     * @param session
     * @throws BaseTeamsException
     */
    public static void sendUnlockAssetMetadataFieldEvent(List<AssetIdentifier> assetIdentifiers, List<TeamsIdentifier> teamsIdentifiers, SecuritySession session) throws BaseTeamsException {
		// Same steps as the lock variant, but with the unlock workflow event and message.
		Collection<Event> teamsEventCollection = new ArrayList<Event>();
		
		for(AssetIdentifier assetIdentifier : assetIdentifiers){
		
			Event teamsEvent = new Event(EventConstants.EventContextType.WORKFLOW, 10,
					                     WorkflowEvents.UNLOCK_ASSET_METADATAFIELDS);
			teamsEvent.setObjectData(assetIdentifier.asString(), "", "ASSET");
			teamsEvent.setMessage("Metadata fields are unlocked sucessfully");
		
			List<NameValue> dataList = new ArrayList<NameValue>(teamsIdentifiers.size());
			for(TeamsIdentifier teamsIdentifier : teamsIdentifiers){
				dataList.add(new NameValue("MetadataField Id", teamsIdentifier.asString()));
			}
			
			teamsEvent.setData(dataList);
			
            teamsEventCollection.add(teamsEvent);
		}
		
		Event[] teamsEventArray = new Event[teamsEventCollection.size()];
        teamsEventArray = teamsEventCollection.toArray(teamsEventArray );
        EventPublisher.sendTeamsEvents(teamsEventArray, true, session);
	}

  }
