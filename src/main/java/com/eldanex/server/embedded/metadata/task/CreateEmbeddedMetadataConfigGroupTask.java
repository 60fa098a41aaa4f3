/*
 * Creates a group of embedded-metadata mappings by validating the supplied list and then handing
 * it to EmbeddedMetadataConfigStorageManager in one call. The group name and tag mode come from
 * the first mapping. The task rejects the reserved name EMPTY and any name that differs from an
 * existing group only by case. In WRITE mode, CUSTOM tags are refused outside the EXIF, XMP and
 * IPTC groups, and inside those groups each CUSTOM tag must match a row of that group's custom
 * mapping table. Every rejection is a BaseTeamsException; success returns TRUE.
 */
package com.eldanex.server.embedded.metadata.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.embedded.metadata.entity.EXIFCustomMappingsEntity;
import com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager;
import com.eldanex.server.embedded.metadata.entity.IPTCCustomMappingsEntity;
import com.eldanex.server.embedded.metadata.entity.XMPCustomMappingsEntity;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a new {@link EmbeddedMetadataConfiguration}
 * group. The list of mappings in the group should be specified.
 */
public class CreateEmbeddedMetadataConfigGroupTask extends TeamsTask<Boolean> {

    private static final Log log =
            LogFactory.getLog(CreateEmbeddedMetadataConfigGroupTask.class);

    /**
     * Supplied by the constructor; element 0 decides the group name and tag mode for the whole
     * batch.
     */
    private List<EmbeddedMetadataConfiguration> addedMappings = null;

    /**
     * Constructor
     * @param addedMappings - The list of mappings to add to the group of mappings
     */
    public CreateEmbeddedMetadataConfigGroupTask(
            List<EmbeddedMetadataConfiguration> addedMappings) {
        this.addedMappings = addedMappings;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<Boolean>
    executeTask(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {

        log.trace(">>>CreateEmbeddedMetadataConfigGroupTask");

        // remove enhanced embedded metadata mappings from the cache
        CacheManager.getInstance().removeCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS");
        
        // Only element 0 is read; the other mappings are assumed to share its group and mode.
        // validateRequestAndParameters checks that this element exists and that these two fields
        // are non-null.
        String groupName = addedMappings.get(0).getGroupName();
        String tagMode = addedMappings.get(0).getTagMode();

        // The comparison ignores case, so "empty" and "Empty" are reserved as well.
        if (groupName.equalsIgnoreCase("EMPTY")) {
            throw new BaseTeamsException ("message.error.cannot.add.existing.group" ,"Group name: "+groupName+ " is reserved.");
        }

        // check that the group name does not already exist with a different case
        List<EmbeddedMetadataConfiguration> existingMappings = EmbeddedMetadataConfigStorageManager.getInstance().getEmbeddedMetadataConfigurations(tagMode,
                                                                                                taskRequest.getStorageContext());
        
        // Existing mappings are fetched only for the same tag mode, so a READ group and a WRITE
        // group can share a name.
        for (EmbeddedMetadataConfiguration existingMapping: existingMappings) {
            
            // An exact match passes this check, so mappings can be added to an existing group.
            // Example: with "Camera" stored, "camera" throws and "Camera" passes.
            if (!existingMapping.getGroupName().equals(groupName) && existingMapping.getGroupName().equalsIgnoreCase(groupName)) {
                throw new BaseTeamsException ("message.error.cannot.add.existing.group" ,
                                "Group with name: "+groupName+ " already exists as "+existingMapping.getGroupName());
            }
        }

        // check if tag mode is write, then only custom tags can be added if group is 'EXIF', 'XMP' or 'IPTC'
        if ((tagMode.equals("WRITE")) && 
           !(groupName.equals("EXIF")) && 
           !(groupName.equals("XMP")) && 
           !(groupName.equals("IPTC"))) {
            // The new mappings are merged with the fetched ones, so the CUSTOM check below covers
            // both stored and incoming mappings of this group.
            existingMappings.addAll(addedMappings);
            for (EmbeddedMetadataConfiguration existingMapping: existingMappings) {
                // Group names must match exactly here, unlike the case-insensitive check above.
                if ((existingMapping.getGroupName().equals(groupName)) && 
                   (existingMapping.getTagType().equals("CUSTOM"))) {
                    throw new BaseTeamsException ("message.error.custom.tag.type" ,
                                    "CUSTOM mapping with tag name: "+existingMapping.getIdentifier()+ " is not allowed for non EXIF/XMP/IPTC mappings");
                }
            }
        }
        
        if ((tagMode.equals("WRITE")) && 
           ((groupName.equals("EXIF")) || 
            (groupName.equals("XMP")) || 
            (groupName.equals("IPTC")))) {
            // The list's element type depends on the group, so it is held untyped and each element
            // is cast in the loop below.
            List<?> customMappings = null;
            if (groupName.equals("EXIF")) {
                customMappings = EmbeddedMetadataConfigStorageManager.getInstance().getEXIFCustomMappings(taskRequest.getStorageContext());
            } else if (groupName.equals("XMP")) {
                customMappings = EmbeddedMetadataConfigStorageManager.getInstance().getXMPCustomMappings(taskRequest.getStorageContext());
            } else if (groupName.equals("IPTC")) {
                customMappings = EmbeddedMetadataConfigStorageManager.getInstance().getIPTCCustomMappings(taskRequest.getStorageContext());
            }
            // Mappings whose tag type is not CUSTOM skip this check.
            for (EmbeddedMetadataConfiguration addedMapping: addedMappings) {
                boolean isValid = false;
                String tagType = addedMapping.getTagType();
                if (tagType.equals("CUSTOM")) {
                    // A linear scan that stops at the first tag name equal to the mapping's
                    // identifier. Example: identifier "Rating" in group XMP is valid only if some
                    // XMPCustomMappingsEntity has tag name "Rating".
                    for (int i = 0; i < customMappings.size() ; i++) {
                        if ((groupName.equals("EXIF") && ((EXIFCustomMappingsEntity)customMappings.get(i)).getTagName().equals(addedMapping.getIdentifier())) || 
                            (groupName.equals("XMP") && ((XMPCustomMappingsEntity)customMappings.get(i)).getTagName().equals(addedMapping.getIdentifier())) || 
                            (groupName.equals("IPTC") && ((IPTCCustomMappingsEntity)customMappings.get(i)).getTagName().equals(addedMapping.getIdentifier()))) {
                            isValid = true;
                            break;
                        } 
                    }
                    if (!isValid) { 
                        throw new BaseTeamsException ("message.error.custom.tag.type" ,
                                        "CUSTOM mapping with tag name: "+addedMapping.getIdentifier()+ " does not match the relevant OTMM_"+groupName+"_CUSTOM_MAPPINGS table");
                    }
                }
            }
        }
        // Reached only after every check has passed, so a rejected request writes nothing.
        EmbeddedMetadataConfigStorageManager.getInstance().createEmbeddedMetadataConfigurationGroup(addedMappings,
                                                                                                    taskRequest.getStorageContext());

        // The result is always TRUE; failures surface only as exceptions.
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        taskResult.setResultObject(Boolean.TRUE);

        log.trace("<<<CreateEmbeddedMetadataConfigGroupTask");
        return taskResult;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(
     *      com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    @Override
    protected void
    validateRequestAndParameters(TaskRequest taskRequest,
                                 SecuritySession securitySession)
            throws BaseTeamsException {

        // executeTask dereferences the list, element 0 and its group name and tag mode without its
        // own null checks, so these assertions guard those reads. Each null check precedes the
        // equals call on the same value. Only element 0 is inspected.
        assertParameterNotNull("addedMappings", addedMappings);
        assertParameter("addedMappings", addedMappings.size() > 0,
                        "No mappings to add to the database");
        assertParameterNotNull("groupName", addedMappings.get(0).getGroupName());
        assertParameter("groupName", !addedMappings.get(0).getGroupName().equals(""),
                        "Group name cannot be empty");
        assertParameterNotNull("tagMode", addedMappings.get(0).getTagMode());
        assertParameter("tagMode", addedMappings.get(0).getTagMode().equals("READ") ||
                        addedMappings.get(0).getTagMode().equals("WRITE"),
                        "Tag Mode must either be READ or WRITE");
    }

}
