/*
 * Imports embedded metadata mappings from two lists, group mappings and field value mappings, and
 * merges them into the stored configuration. It evicts a cache entry, loads every existing
 * configuration, and moves those of mapping type "REGEX" into a separate list of existing field
 * value mappings; the rest stay as existing group mappings. Each imported item is matched against
 * its own side by field id, mapping type, group name, identifier and tag mode. It is then queued
 * as new, queued to replace its match, or skipped. The queued changes are applied with one group
 * update call per group name, then the Hibernate session is cleared, then one field value update
 * call runs per field id.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.embedded.metadata.task.RetrieveEmbeddedMetadataConfigTask;
import com.eldanex.server.embedded.metadata.task.UpdateEmbeddedMetadataConfigGroupTask;
import com.eldanex.server.embedded.metadata.task.UpdateFieldValueEmbeddedMetadataConfigsTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminImportEmbeddedMetadataMappingsTask extends AdminImportBaseTask<Boolean> {

    /**
     * Log formats for group mappings: the first placeholder takes a fixed type label, and the rest
     * take group name, field id and identifier. NEW marks an import with no match, OVERWRITE an
     * editable match that is replaced, SKIP a match left alone because overwrite is off, and
     * SYSTEM_CONFIG a non-editable match left alone while overwrite is on.
     */
    protected static final String GROUP_MAPPINGS_IMPORT_INFO_NEW = "Import Configuration -> [Type: %s] -> [Group Name: %s; Field Id: %s; Identifier: %s]: new config.";
    protected static final String GROUP_MAPPINGS_IMPORT_INFO_OVERWRITE = "Import Configuration -> [Type: %s] -> [Group Name: %s; Field Id: %s; Identifier: %s]: overwrite.";
    protected static final String GROUP_MAPPINGS_IMPORT_INFO_SKIP = "Import Configuration -> [Type: %s] -> [Group Name: %s; Field Id: %s; Identifier: %s]: skip.";
    protected static final String GROUP_MAPPINGS_IMPORT_INFO_SYSTEM_CONFIG = "Import Configuration -> [Type: %s] -> [Group Name: %s; Field Id: %s; Identifier: %s]: system config is not allowed to change.";

    /**
     * Log formats for field value mappings: after the type label they take the field id, then the
     * identifier as tag value, then the default value as field value. The four outcomes mean the
     * same as in the group formats.
     */
    protected static final String FIELD_VALUE_MAPPINGS_IMPORT_INFO_NEW = "Import Configuration -> [Type: %s] -> [Field Id: %s; Tag Value: %s; Field Value: %s]: new config.";
    protected static final String FIELD_VALUE_MAPPINGS_IMPORT_INFO_OVERWRITE = "Import Configuration -> [Type: %s] -> [Field Id: %s; Tag Value: %s; Field Value: %s]: overwrite.";
    protected static final String FIELD_VALUE_MAPPINGS_IMPORT_INFO_SKIP = "Import Configuration -> [Type: %s] -> [Field Id: %s; Tag Value: %s; Field Value: %s]: skip.";
    protected static final String FIELD_VALUE_MAPPINGS_IMPORT_INFO_SYSTEM_CONFIG = "Import Configuration -> [Type: %s] -> [Field Id: %s; Tag Value: %s; Field Value: %s]: system config is not allowed to change.";

    /**
     * Imported group mappings, compared only against existing configurations whose mapping type is
     * not "REGEX" and queued by group name.
     */
    List<EmbeddedMetadataConfiguration> embeddedMetadataGroupMappings = null;
    /**
     * Imported field value mappings, compared only against existing "REGEX" configurations and
     * queued by field id.
     */
    List<EmbeddedMetadataConfiguration> embeddedMetadataFieldValueMappings = null;

    
	private static final Log log = LogFactory.getLog(AdminImportEmbeddedMetadataMappingsTask.class);

    /**
     * Stores both import lists and sets the inherited isOverwrite flag, which decides whether
     * editable matching configurations are replaced or skipped.
     */
    public AdminImportEmbeddedMetadataMappingsTask(List<EmbeddedMetadataConfiguration> embeddedMetadataGroupMappings,
            List<EmbeddedMetadataConfiguration> embeddedMetadataFieldValueMappings, boolean isOverwrite) {
        this.embeddedMetadataGroupMappings = embeddedMetadataGroupMappings;
        this.embeddedMetadataFieldValueMappings = embeddedMetadataFieldValueMappings;
        this.isOverwrite = isOverwrite;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // Check if the list of mappings is empty or null
        if (isConfigurationEmpty(embeddedMetadataGroupMappings) && isConfigurationEmpty(embeddedMetadataFieldValueMappings)) {
            // Return success of void results
            return new TaskResult<Boolean>();
        }

        // The group maps are keyed by group name and the field value maps by field id. Every key
        // put into a ToAdd map is also put into the matching ToRemove map, with an empty list when
        // nothing is replaced, so the later lookups into ToRemove never return null.
        Map<String, List<EmbeddedMetadataConfiguration>> groupMappingsToAdd = new HashMap<String, List<EmbeddedMetadataConfiguration>>();
        Map<String, List<EmbeddedMetadataConfiguration>> groupMappingsToRemove = new HashMap<String, List<EmbeddedMetadataConfiguration>>();
        Map<String, List<EmbeddedMetadataConfiguration>> fieldValueMappingsToAdd = new HashMap<String, List<EmbeddedMetadataConfiguration>>();
        Map<String, List<EmbeddedMetadataConfiguration>> fieldValueMappingsToRemove = new HashMap<String, List<EmbeddedMetadataConfiguration>>();
        List<EmbeddedMetadataConfiguration> existingGroupMappings;
        // Filled by the split below, which moves the REGEX entries out of the retrieved list; the
        // retrieved list itself then serves as the existing group mappings.
        List<EmbeddedMetadataConfiguration> existingFieldValueMappings = new ArrayList<EmbeddedMetadataConfiguration>();

        // Get all existing embedded metadata configurations
		try {
			// Drops the cached embedded mappings entry before the existing configurations are
			// read.
			CacheManager.getInstance().removeCachedObject(
					"EMBEDDED_METADATA", "EMBEDDED_MAPPINGS");
			RetrieveEmbeddedMetadataConfigTask retrieveConfigsTask = new RetrieveEmbeddedMetadataConfigTask(null);
			@SuppressWarnings("unchecked")
			List<EmbeddedMetadataConfiguration> tempList = retrieveConfigsTask.execute(request, session).getResultObject();
			existingGroupMappings = tempList;
			
			// Clear hibernate session so objects are re-read from the DB
			request.getStorageContext().getHibernateSession().clear();
		} catch (BaseTeamsException bte) {
	        // Logs the failure, tags the exception with an error text and rethrows it, so nothing
	        // is imported when the existing configurations cannot be read.
	        log.error(String.format(
                    "ERROR -> Import Configuration -> Get all %s. ",
                    "Embedded Metadata Mapping Groups/Field Value Mappings") + bte.getMessage());
            String errorText =  "Error retrieving existing Embedded Metadata Mapping Groups and Field Value Mappings";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
		}
		
		// A null list becomes a new exception with its own message key and is thrown, so the
		// matching below never runs without the existing configurations.
		if (existingGroupMappings==null) {
            log.error(String.format("ERROR -> Import Configuration -> Get all %s. ",
                "Embedded Metadata Mapping Groups/Field Value Mappings"));
            String errorText =  "Error retrieving existing Embedded Metadata Mapping Groups and Field Value Mappings, returned null";
			BaseTeamsException bte = new BaseTeamsException("message.error.retrieving.embedded.metadata.configurations", errorText);
            addErrorMessageToExceptionData(bte, errorText, false);
            throw bte;
		}
		
        // Separate group mappings from field value mappings
        ListIterator<EmbeddedMetadataConfiguration> iter = existingGroupMappings.listIterator();
        // Uses the iterator's remove so that entries can leave the list while it is being walked;
        // calling list.remove inside a for-each would raise ConcurrentModificationException.
        // Example: existing [A of another type, B of type REGEX] leaves the group list as [A] and
        // the field value list as [B].
        while(iter.hasNext()) {
            EmbeddedMetadataConfiguration embeddedMetadataConfiguration = iter.next();
            // The match uses equals on the stored type, so only the exact spelling "REGEX" is
            // moved.
            if(embeddedMetadataConfiguration.getMappingType().equals("REGEX")) {
                existingFieldValueMappings.add(embeddedMetadataConfiguration);
                iter.remove();
            }
        }

        // Queues each imported group mapping under its group name. Worked case with overwrite on:
        // import P has no match and import Q matches editable existing E, both in group G. This
        // gives toAdd {G: [P, Q]} and toRemove {G: [E]}, so a single update call for G receives
        // both lists.
        for (EmbeddedMetadataConfiguration embeddedMetadataGroupMapping : embeddedMetadataGroupMappings) {
            EmbeddedMetadataConfiguration existingGroupMapping = getDuplicateEmbeddedMetadataConfiguration(embeddedMetadataGroupMapping,
                    existingGroupMappings);
            if (existingGroupMapping == null) {
                // Mapping is new
                if(!groupMappingsToAdd.containsKey(embeddedMetadataGroupMapping.getGroupName())) {
                    if(!groupMappingsToRemove.containsKey(embeddedMetadataGroupMapping.getGroupName())) {
                        groupMappingsToRemove.put(embeddedMetadataGroupMapping.getGroupName(), new ArrayList<EmbeddedMetadataConfiguration>());
                    }
                    groupMappingsToAdd.put(embeddedMetadataGroupMapping.getGroupName(), new ArrayList<EmbeddedMetadataConfiguration>());
                }
                groupMappingsToAdd.get(embeddedMetadataGroupMapping.getGroupName()).add(embeddedMetadataGroupMapping);
                log.info(String.format(GROUP_MAPPINGS_IMPORT_INFO_NEW, 
                        "Embedded Metadata Mapping Groups", embeddedMetadataGroupMapping.getGroupName(),
                        embeddedMetadataGroupMapping.getFieldId(), embeddedMetadataGroupMapping.getIdentifier()));
            } else {
                // Mapping is duplicate
                if (this.isOverwrite) {
                    // A non-editable match stays as stored and is logged as a system config.
                    // Nothing is queued for it, so its group gets no entry unless another import
                    // in that group does.
                    if (existingGroupMapping.isEditable() == false) {
                        log.info(String.format(GROUP_MAPPINGS_IMPORT_INFO_SYSTEM_CONFIG, 
                                "Embedded Metadata Mapping Groups", existingGroupMapping.getGroupName(),
                                existingGroupMapping.getFieldId(), existingGroupMapping.getIdentifier()));
                        continue;
                    }
                    if(!groupMappingsToRemove.containsKey(embeddedMetadataGroupMapping.getGroupName())) {
                        groupMappingsToRemove.put(embeddedMetadataGroupMapping.getGroupName(), new ArrayList<EmbeddedMetadataConfiguration>());
                    }
                    // The existing match is queued for removal and the import for addition under
                    // the same group name, so both go to the same update call.
                    groupMappingsToRemove.get(embeddedMetadataGroupMapping.getGroupName()).add(existingGroupMapping);
                    if(!groupMappingsToAdd.containsKey(embeddedMetadataGroupMapping.getGroupName())) {
                        groupMappingsToAdd.put(embeddedMetadataGroupMapping.getGroupName(), new ArrayList<EmbeddedMetadataConfiguration>());
                    }
                    groupMappingsToAdd.get(embeddedMetadataGroupMapping.getGroupName()).add(embeddedMetadataGroupMapping);
                    log.info(String.format(GROUP_MAPPINGS_IMPORT_INFO_OVERWRITE,
                            "Embedded Metadata Mapping Groups", embeddedMetadataGroupMapping.getGroupName(),
                            embeddedMetadataGroupMapping.getFieldId(), embeddedMetadataGroupMapping.getIdentifier()));
                } else {
                    // With overwrite off, every match is skipped, even an editable one, and the
                    // system config message is never logged.
                    log.info(String.format(GROUP_MAPPINGS_IMPORT_INFO_SKIP,
                            "Embedded Metadata Mapping Groups", embeddedMetadataGroupMapping.getGroupName(),
                            embeddedMetadataGroupMapping.getFieldId(), embeddedMetadataGroupMapping.getIdentifier()));
                    continue;
                }
            }
        }

        // Makes the same new, overwrite or skip decision as for groups, but matches against the
        // existing REGEX configurations and queues by field id instead of group name.
        for(EmbeddedMetadataConfiguration embeddedMetadataFieldValueMapping : embeddedMetadataFieldValueMappings) {
            EmbeddedMetadataConfiguration existingFieldValueMapping = getDuplicateEmbeddedMetadataConfiguration(embeddedMetadataFieldValueMapping,
                    existingFieldValueMappings);
            if(existingFieldValueMapping == null) {
                //Mapping is new
                if(!fieldValueMappingsToAdd.containsKey(embeddedMetadataFieldValueMapping.getFieldId())) {
                    if(!fieldValueMappingsToRemove.containsKey(embeddedMetadataFieldValueMapping.getFieldId())) {
                        fieldValueMappingsToRemove.put(embeddedMetadataFieldValueMapping.getFieldId(), new ArrayList<EmbeddedMetadataConfiguration>());
                    }
                    fieldValueMappingsToAdd.put(embeddedMetadataFieldValueMapping.getFieldId(), new ArrayList<EmbeddedMetadataConfiguration>());
                }
                fieldValueMappingsToAdd.get(embeddedMetadataFieldValueMapping.getFieldId()).add(embeddedMetadataFieldValueMapping);
                log.info(String.format(FIELD_VALUE_MAPPINGS_IMPORT_INFO_NEW,
                        "Embedded Metadata Field Value Mappings",embeddedMetadataFieldValueMapping.getFieldId(),
                        embeddedMetadataFieldValueMapping.getIdentifier(), embeddedMetadataFieldValueMapping.getDefaultValue()));
            } else {
                //Mapping is duplicate
                if(this.isOverwrite) {
                    if(existingFieldValueMapping.isEditable() == false) {
                        log.info(String.format(FIELD_VALUE_MAPPINGS_IMPORT_INFO_SYSTEM_CONFIG,
                                "Embedded Metadata Field Value Mappings", existingFieldValueMapping.getFieldId(),
                                existingFieldValueMapping.getIdentifier(), existingFieldValueMapping.getDefaultValue()));
                        continue;
                    }
                    if(!fieldValueMappingsToRemove.containsKey(embeddedMetadataFieldValueMapping.getFieldId())) {
                        fieldValueMappingsToRemove.put(embeddedMetadataFieldValueMapping.getFieldId(), new ArrayList<EmbeddedMetadataConfiguration>());
                    }
                    fieldValueMappingsToRemove.get(embeddedMetadataFieldValueMapping.getFieldId()).add(existingFieldValueMapping);
                    if(!fieldValueMappingsToAdd.containsKey(embeddedMetadataFieldValueMapping.getFieldId())) {
                        fieldValueMappingsToAdd.put(embeddedMetadataFieldValueMapping.getFieldId(), new ArrayList<EmbeddedMetadataConfiguration>());
                    }
                    fieldValueMappingsToAdd.get(embeddedMetadataFieldValueMapping.getFieldId()).add(embeddedMetadataFieldValueMapping);
                    log.info(String.format(FIELD_VALUE_MAPPINGS_IMPORT_INFO_OVERWRITE,
                            "Embedded Metadata Field Value Mappings", embeddedMetadataFieldValueMapping.getFieldId(),
                            embeddedMetadataFieldValueMapping.getIdentifier(), embeddedMetadataFieldValueMapping.getDefaultValue()));
                } else {
                    log.info(String.format(FIELD_VALUE_MAPPINGS_IMPORT_INFO_SKIP,
                            "Embedded Metadata Field Value Mappings", embeddedMetadataFieldValueMapping.getFieldId(),
                            embeddedMetadataFieldValueMapping.getIdentifier(), embeddedMetadataFieldValueMapping.getDefaultValue()));
                    continue;
                }
            }
        }
        
        // Makes one update call per group name, passing the group's added list and its removal
        // list, which may be empty. The map is a HashMap, so groups are not updated in import
        // order. The first failure is logged, tagged and rethrown, and no later group or field
        // value mapping is processed.
        for(Map.Entry<String, List<EmbeddedMetadataConfiguration>> entry : groupMappingsToAdd.entrySet()) {
            String groupName = entry.getKey();
            List<EmbeddedMetadataConfiguration> addedGroupMappings = entry.getValue();
            List<EmbeddedMetadataConfiguration> removedGroupMappings = groupMappingsToRemove.get(groupName);
            try {
                UpdateEmbeddedMetadataConfigGroupTask updateMappingGroupTask = new UpdateEmbeddedMetadataConfigGroupTask(addedGroupMappings, removedGroupMappings);
                updateMappingGroupTask.execute(request, session);
            } catch (BaseTeamsException bte) {
                log.error(String.format(
                        "ERROR -> Import Configuration -> [Type: %s]. ",
                        "Embedded Metadata Mapping Groups") + bte.getMessage());
                String errorText = "Error updating Embedded Mapping Groups";
                addErrorMessageToExceptionData(bte, errorText, true);
                throw bte;
            }
        }
        
        // Clears the Hibernate session again between the group updates and the field value
        // updates, so entities loaded in the group phase are detached before the second phase
        // starts.
        request.getStorageContext().getHibernateSession().clear();
        
        // Makes one update call per field id, built the same way as the group calls; a failure
        // stops the remaining field ids.
        for(Map.Entry<String, List<EmbeddedMetadataConfiguration>> entry : fieldValueMappingsToAdd.entrySet()) {
            String fieldId = entry.getKey();
            List<EmbeddedMetadataConfiguration> addedFieldValueMappings = entry.getValue();
            List<EmbeddedMetadataConfiguration> removedFieldValueMappings = fieldValueMappingsToRemove.get(fieldId);
            try {
                UpdateFieldValueEmbeddedMetadataConfigsTask updateFieldValueMappingsTask = new UpdateFieldValueEmbeddedMetadataConfigsTask(addedFieldValueMappings, removedFieldValueMappings);
                updateFieldValueMappingsTask.execute(request, session);
            } catch(BaseTeamsException bte) {
                log.error(String.format(
                        "ERROR -> Import Configuration -> [Type: %s]. ",
                        "Embedded Metadata Field Value Mappings") + bte.getMessage());
                String errorText = "Error updating Embedded Metadata Field Value Mappings";
                addErrorMessageToExceptionData(bte, errorText, true);
                throw bte;
            }
        }

        // Return success
        TaskResult<Boolean> result = new TaskResult<Boolean>();
        // Reached only when every queued update succeeded, including the case where every import
        // was skipped and no update ran.
        result.setResultObject(Boolean.TRUE);
        return result;
    }
    
    /**
     * Check if an embedded metadata configuration already exists in the given list
     * @param newEmbeddedMetadataConfiguration
     * @param existingEmbeddedMetadataConfigurations
     * @return Embedded metadata configuration (group mapping or field value mapping) from the existing embedded metadata configurations if a duplicate one is found
     * otherwise return null
     */
    private EmbeddedMetadataConfiguration getDuplicateEmbeddedMetadataConfiguration(EmbeddedMetadataConfiguration newEmbeddedMetadataConfiguration, List<EmbeddedMetadataConfiguration> existingEmbeddedMetadataConfigurations) {
        // Scans the list and returns the first existing configuration equal on all five keys,
        // comparing with equals on the existing values. Configurations that differ only in tag
        // mode, for example, are not duplicates. Returns null when nothing matches, including when
        // the list is empty.
        for(EmbeddedMetadataConfiguration existingEmbeddedMetadataConfiguration : existingEmbeddedMetadataConfigurations) {
            if(existingEmbeddedMetadataConfiguration.getFieldId().equals(newEmbeddedMetadataConfiguration.getFieldId()) &&
                    existingEmbeddedMetadataConfiguration.getMappingType().equals(newEmbeddedMetadataConfiguration.getMappingType()) &&
                    existingEmbeddedMetadataConfiguration.getGroupName().equals(newEmbeddedMetadataConfiguration.getGroupName()) &&
                    existingEmbeddedMetadataConfiguration.getIdentifier().equals(newEmbeddedMetadataConfiguration.getIdentifier()) &&
                    existingEmbeddedMetadataConfiguration.getTagMode().equals(newEmbeddedMetadataConfiguration.getTagMode())) {
                return existingEmbeddedMetadataConfiguration;
            }
        }
        return null;
    }
}
