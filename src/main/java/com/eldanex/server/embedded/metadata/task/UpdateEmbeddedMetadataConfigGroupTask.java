/*
 * Validates and saves one group's embedded metadata mapping changes, given as lists of added and
 * removed mappings. executeTask clears the cached mapping table and takes the tag mode and group
 * name from the first added mapping. It rejects the batch if the group name is reserved, differs
 * from an existing group only by case, or removes a non-editable mapping. It also rejects CUSTOM
 * mappings where they are not allowed, or whose identifier names no stored custom tag. Only when
 * every check passes are both lists given to the storage manager in one call.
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task will save the added embedded metadata configurations of a group
 * and delete the removed ones.
 */
public class UpdateEmbeddedMetadataConfigGroupTask
        extends
        TeamsTask<Boolean> {

    /** The log. */
    private static final Log log = LogFactory
            .getLog(UpdateEmbeddedMetadataConfigGroupTask.class);

    /** The added mappings. */
    private List<EmbeddedMetadataConfiguration> addedMappings = null;

    /** The removed mappings. */
    private List<EmbeddedMetadataConfiguration> removedMappings = null;

    /**
     * Instantiates a new update embedded metadata config group task.
     * 
     * @param addedMappings the added mappings
     * @param removedMappings the removed mappings
     */
    public UpdateEmbeddedMetadataConfigGroupTask(
            List<EmbeddedMetadataConfiguration> addedMappings,
            List<EmbeddedMetadataConfiguration> removedMappings) {
        this.addedMappings = addedMappings;
        this.removedMappings = removedMappings;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
     * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        // The cache clear that follows runs before any validation, so even a rejected batch leaves
        // the EMBEDDED_MAPPINGS entry removed.
        log.trace(">>>UpdateEmbeddedMetadataConfigGroupTask");

        //Clear the cache
        CacheManager.getInstance().removeCachedObject(
                "EMBEDDED_METADATA",
                "EMBEDDED_MAPPINGS");

        // Holds the tag mode of the added mappings
        String tagType = null;
        // Both values stay null when addedMappings is empty, which turns off the group checks
        // below that depend on them.
        String newGroupName = null;

        if (addedMappings.size() > 0) {

            // Only the first added mapping is read, so all added mappings are treated as sharing
            // its tag mode and group name. Later elements are never compared against it.
            tagType = addedMappings.get(0).getTagMode();
            newGroupName = addedMappings.get(0).getGroupName();

            // EMPTY is reserved in any case, so "Empty" or "empty" is rejected too.
            if (newGroupName.equalsIgnoreCase("EMPTY")) {

                throw new BaseTeamsException(
                        "message.error.cannot.add.existing.group",
                        "Group name: " + newGroupName
                                + " is reserved.");

            }

        }

        // With no added mappings tagType is null, and it is passed to the storage manager as is.
        List<EmbeddedMetadataConfiguration> allMappings = EmbeddedMetadataConfigStorageManager
                .getInstance().getEmbeddedMetadataConfigurations(tagType,
                        request.getStorageContext());

        // Example: if a stored mapping is in group Photo, a new group named photo throws with
        // "already exists as Photo". Photo itself passes because the exact equals test is true.
        // With newGroupName null, equalsIgnoreCase returns false, so nothing is thrown.
        for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration :
            allMappings) {

            // Reject a group name that differs from an existing one only by case
            if (!embeddedMetadataConfiguration.getGroupName().equals(newGroupName) &&
                    embeddedMetadataConfiguration.getGroupName()
                    .equalsIgnoreCase(newGroupName)) {

                throw new BaseTeamsException(
                        "message.error.cannot.add.existing.group",
                        "Group with name: " + newGroupName
                                + " already exists as "
                                + embeddedMetadataConfiguration
                                        .getGroupName());

            }

        }

        // Check if the mapping being deleted is a default mapping
        for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : removedMappings) {
            // Any non-editable mapping in the removed list aborts the whole batch before anything
            // is saved.
            if (!embeddedMetadataConfiguration.isEditable())
                throw new BaseTeamsException(
                        "message.error.cannot.edit.non.editable.mappings",
                        "Cannot edit default mapping: "
                                + embeddedMetadataConfiguration.getIdentifier());
        }

        // CUSTOM tag types are only allowed in WRITE mappings of the
        // EXIF, XMP or IPTC groups.
        for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : addedMappings) {

            // The condition depends only on the first mapping's tag mode and group name, so it is
            // the same for every element. For a WRITE group other than the three literals, every
            // added mapping must have a non-CUSTOM tag type.
            if (tagType != null
                    && tagType.equals("WRITE") &&
                    !StringUtils.isBlank(newGroupName) &&
                    !newGroupName
                            .equals("EXIF") &&
                    !newGroupName
                            .equals("XMP") &&
                    !newGroupName
                            .equals("IPTC")) {

                String tagName = embeddedMetadataConfiguration.getTagType();

                if (tagName.equals("CUSTOM")) {

                    throw new BaseTeamsException(
                            "message.error.custom.tag.type",
                            "CUSTOM mapping with tag name: "
                                    + embeddedMetadataConfiguration
                                            .getIdentifier()
                                    + " is not allowed for non EXIF/XMP/IPTC mappings");
                }

            }
        }

        // We do not want to allow the addition of CUSTOM EXIF, XMP, or
        // IPTC mappings that do not match the EXIF, XMP, or IPTC custom
        // mappings tables.
        if (addedMappings.size() > 0
                && tagType != null
                && tagType.equals("WRITE") &&
                !StringUtils.isBlank(newGroupName) &&
                (newGroupName.equals("EXIF") ||
                newGroupName
                        .equals("XMP") ||
                newGroupName
                        .equals("IPTC"))) {

            // The list holds entities of the class that matches newGroupName. The literal
            // comparisons are case-sensitive, as in the checks above.
            List<?> customMappings = null;

            if (newGroupName
                    .equals("EXIF")) {

                customMappings = EmbeddedMetadataConfigStorageManager
                        .getInstance().getEXIFCustomMappings(request.getStorageContext());

            } else if (newGroupName
                    .equals("XMP")) {

                customMappings = EmbeddedMetadataConfigStorageManager
                        .getInstance().getXMPCustomMappings(request.getStorageContext());

            } else if (newGroupName
                    .equals("IPTC")) {

                customMappings = EmbeddedMetadataConfigStorageManager
                        .getInstance().getIPTCCustomMappings(request.getStorageContext());

            }

            for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : addedMappings) {

                boolean isValid = false;

                // Get the type of the TAG
                String tagName = embeddedMetadataConfiguration
                        .getTagType();

                // Only CUSTOM added mappings are looked up; other tag types pass without a check.
                if (customMappings != null &&
                        tagName.equals("CUSTOM")) {

                    for (int i = 0; i < customMappings.size(); i++) {

                        // Each disjunct tests the group name first, so && short-circuits before
                        // the cast and only the entity class loaded for this group is ever cast.
                        // The mapping's identifier must equal a stored custom tag name: identifier
                        // MyTag is accepted only if an entity with tag name MyTag exists.
                        if ((newGroupName
                                .equals("EXIF") && ((EXIFCustomMappingsEntity) customMappings
                                .get(i)).getTagName().equals(
                                        embeddedMetadataConfiguration
                                                .getIdentifier()))
                                ||
                                (newGroupName
                                        .equals("XMP") && ((XMPCustomMappingsEntity) customMappings
                                        .get(i)).getTagName().equals(
                                                embeddedMetadataConfiguration
                                                        .getIdentifier()))
                                ||
                                (newGroupName
                                        .equals("IPTC") && ((IPTCCustomMappingsEntity) customMappings
                                        .get(i)).getTagName().equals(
                                                embeddedMetadataConfiguration
                                                        .getIdentifier()))) {

                            isValid = true;
                            break;

                        }

                    }

                    // The message names the custom mappings table by inserting the group name.
                    if (!isValid) {

                        throw new BaseTeamsException(
                                "message.error.custom.tag.type",
                                "CUSTOM mapping with tag name: "
                                        + embeddedMetadataConfiguration
                                                .getIdentifier()
                                        + " does not match the relevant OTMM_"
                                        + newGroupName + "_CUSTOM_MAPPINGS table");

                    }

                }

            }

        }

        // Added and removed mappings are saved in one call, reached only after every check above
        // has passed.
        EmbeddedMetadataConfigStorageManager
                .getInstance()
                .updateEmbeddedMetadataConfigurationGroup(addedMappings,
                        removedMappings, request.getStorageContext());

        //Build an result
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        taskResult.setResultObject(Boolean.TRUE);

        //Return the result
        log.trace("<<<UpdateEmbeddedMetadataConfigGroupTask");
        return taskResult;

    }

    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex
     * .server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(
            TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        // Verify 'addedMappings' is not null
        assertParameterNotNull("addedMappings", addedMappings);

        // Verify 'removedMappings' is not null
        assertParameterNotNull("removedMappings", removedMappings);

    }

}
