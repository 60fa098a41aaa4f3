/*
 * Applies a batch of custom tag additions and removals for the EXIF, XMP or IPTC group. It refuses
 * any removal that would leave a CUSTOM mapping in that group's WRITE configurations pointing at a
 * missing tag. The constructor stores the group name and two untyped lists. executeTask loads the
 * group's WRITE mappings once and runs the group-specific check on every removed tag against that
 * snapshot and the added list. Only after all checks pass does it hand both lists to the storage
 * manager. A removed tag is allowed when no CUSTOM WRITE mapping uses its name, or when a matching
 * tag is also in the added list, so removing a tag and adding the same one back passes.
 */
package com.eldanex.server.embedded.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EXIFCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.IPTCCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.XMPCustomEmbeddedMetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task will update the EXIF, XMP or IPTC custom tag mappings based on
 * additions or removals
 */
public class UpdateCustomTagsTask extends TeamsTask<Boolean> {

    private static final Log log = LogFactory
            .getLog(UpdateCustomTagsTask.class);

    /** The group name. */
    private String groupName = null;

    /** The added tags. */
    private List<Object> addedTags = null;

    /** The removed tags. */
    private List<Object> removedTags = null;

    /**
     * Instantiates a new update custom tags task.
     * 
     * @param groupName
     *            the group name
     * @param addedTags
     *            the added tags
     * @param removedTags
     *            the removed tags
     */
    public UpdateCustomTagsTask(String groupName, List<Object> addedTags,
            List<Object> removedTags) {
        // The lists are kept as the references passed in. Their elements must be of the
        // configuration class that matches groupName, because executeTask casts them to that type.
        this.groupName = groupName;
        this.addedTags = addedTags;
        this.removedTags = removedTags;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.
     * server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        log.trace(">>>UpdateCustomTagsTask");

        /*
         * We do not want to allow a tag to be removed or edited if it is being
         * used in a WRITE mapping config group.
         */

        List<EmbeddedMetadataConfiguration> existingMappings = EmbeddedMetadataConfigStorageManager
                .getInstance()
                .retrieveEmbeddedMetadataConfigurationsFiltered(this.groupName,
                        "WRITE", request.getStorageContext());

        // The group name is compared case-sensitively against the three literals. Any other value,
        // including "exif", matches no branch, so nothing is checked or saved and the task still
        // returns TRUE.
        if (this.groupName.equals("EXIF")) {

            // The raw List cast only silences the generic type. Each element is actually cast when
            // the loop reads it, so an element of another class fails here with ClassCastException
            // before anything is saved.
            for (EXIFCustomEmbeddedMetadataConfiguration exifCustomEmbeddedMetadataConfiguration : (List<EXIFCustomEmbeddedMetadataConfiguration>) (List) removedTags) {

                // Check if this tag is being used in any write mapping configs
                // If it is then throw a suitable exception
                checkCustomTagValidityEXIF(
                        exifCustomEmbeddedMetadataConfiguration,
                        (List<EXIFCustomEmbeddedMetadataConfiguration>) (List) addedTags,
                        existingMappings);

            }

            // Save the changes
            EmbeddedMetadataConfigStorageManager.getInstance()
                    .updateCustomEXIFTags(
                            (List<EXIFCustomEmbeddedMetadataConfiguration>) (List) addedTags,
                            (List<EXIFCustomEmbeddedMetadataConfiguration>) (List) removedTags,
                            request.getStorageContext());
        }

        else if (this.groupName.equals("XMP")) {

            // XMP removals go through checkCustomTagValidityXMP, which matches re-added tags by
            // name alone, unlike the EXIF and IPTC checks.
            for (XMPCustomEmbeddedMetadataConfiguration xmpCustomEmbeddedMetadataConfiguration : (List<XMPCustomEmbeddedMetadataConfiguration>) (List) removedTags) {

                // Check if this tag is being used in any write mapping configs
                // If it is then throw a suitable exception
                checkCustomTagValidityXMP(
                        xmpCustomEmbeddedMetadataConfiguration,
                        (List<XMPCustomEmbeddedMetadataConfiguration>) (List) addedTags,
                        existingMappings);

            }

            // Save the changes
            EmbeddedMetadataConfigStorageManager.getInstance()
                    .updateCustomXMPTags(
                            (List<XMPCustomEmbeddedMetadataConfiguration>) (List) addedTags,
                            (List<XMPCustomEmbeddedMetadataConfiguration>) (List) removedTags,
                            request.getStorageContext());

        }

        else if (this.groupName
                .equals("IPTC")) {

            // Same flow as the EXIF branch with IPTC types. A throw from any check leaves the loop
            // and skips the save below.
            for (IPTCCustomEmbeddedMetadataConfiguration iptcCustomEmbeddedMetadataConfiguration : (List<IPTCCustomEmbeddedMetadataConfiguration>) (List) removedTags) {

                // Check if this tag is being used in any write mapping configs
                // If it is then throw a suitable exception
                checkCustomTagValidityIPTC(
                        iptcCustomEmbeddedMetadataConfiguration,
                        (List<IPTCCustomEmbeddedMetadataConfiguration>) (List) addedTags,
                        existingMappings);

            }

            // Save the changes
            EmbeddedMetadataConfigStorageManager.getInstance()
                    .updateCustomIPTCTags(
                            (List<IPTCCustomEmbeddedMetadataConfiguration>) (List) addedTags,
                            (List<IPTCCustomEmbeddedMetadataConfiguration>) (List) removedTags,
                            request.getStorageContext());

        }

        // Build an result
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        // TRUE is returned whenever no check throws, whether or not one of the group branches ran.
        taskResult.setResultObject(Boolean.TRUE);

        // Return the result
        log.trace("<<<UpdateCustomTagsTask");
        return taskResult;

    }

    /**
     * Method to check if some tags are being removed wrongly
     * 
     * @param customEmbeddedMetadataConfiguration
     * @param addedTags
     * @param existingMappings
     * @throws BaseTeamsException
     */
    private void checkCustomTagValidityEXIF(
            EXIFCustomEmbeddedMetadataConfiguration customEmbeddedMetadataConfiguration,
            List<EXIFCustomEmbeddedMetadataConfiguration> addedTags,
            List<EmbeddedMetadataConfiguration> existingMappings)
            throws BaseTeamsException {

        // Scans every WRITE mapping of the group. The method returns normally when none of them is
        // a CUSTOM mapping whose identifier equals the removed tag's name, so an empty
        // existingMappings list always passes.
        for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : existingMappings) {

            // Only check custom mappings
            if (embeddedMetadataConfiguration.getTagType().equals(
                    "CUSTOM")) {

                // The removed tag's name is compared with the mapping's identifier, so a CUSTOM
                // mapping is tied to a custom tag by name, not by id.
                if (customEmbeddedMetadataConfiguration.getTagName().equals(
                        embeddedMetadataConfiguration.getIdentifier())) {

                    boolean foundMatchingTag = false;

                    // The removal is tolerated only if the same tag is also being added. Example:
                    // a WRITE mapping with identifier MyTag and a removed tag named MyTag with tag
                    // id 7 passes when addedTags holds MyTag with id 7. It throws when addedTags
                    // holds MyTag with id 8 or is empty.
                    for (EXIFCustomEmbeddedMetadataConfiguration addedCustomEmbeddedMetadataConfiguration : addedTags) {

                        // Both id and name must match. equals is called on the removed tag's
                        // values, so those must be non-null.
                        if (customEmbeddedMetadataConfiguration
                                .getTagId()
                                .equals(
                                        addedCustomEmbeddedMetadataConfiguration
                                                .getTagId())
                                && customEmbeddedMetadataConfiguration
                                        .getTagName()
                                        .equals(
                                                addedCustomEmbeddedMetadataConfiguration
                                                        .getTagName())) {

                            foundMatchingTag = true;
                            // One match is enough, so the scan of the added list stops here.
                            break;

                        }

                    }

                    // The check runs once per matching mapping, so the first offending mapping
                    // stops the whole task.
                    if (foundMatchingTag == false) {

                        throw new BaseTeamsException(
                                "message.error.custom.tag.type", "Tag: "
                                        + embeddedMetadataConfiguration
                                                .getIdentifier()
                                        + " cannot be removed while being used in "
                                        + groupName);

                    }

                }

            }

        }

    }

    /**
     * Method to check if some tags are being removed wrongly
     * 
     * @param customEmbeddedMetadataConfiguration
     * @param addedTags
     * @param existingMappings
     * @throws BaseTeamsException
     */
    private void checkCustomTagValidityIPTC(
            IPTCCustomEmbeddedMetadataConfiguration customEmbeddedMetadataConfiguration,
            List<IPTCCustomEmbeddedMetadataConfiguration> addedTags,
            List<EmbeddedMetadataConfiguration> existingMappings)
            throws BaseTeamsException {

        // IPTC variant with the same logic as the EXIF check: a CUSTOM WRITE mapping whose
        // identifier equals the removed tag's name needs a re-added tag with the same id and name.
        for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : existingMappings) {

            // Only check custom mappings
            if (embeddedMetadataConfiguration.getTagType().equals(
                    "CUSTOM")) {

                if (customEmbeddedMetadataConfiguration.getTagName().equals(
                        embeddedMetadataConfiguration.getIdentifier())) {

                    boolean foundMatchingTag = false;

                    for (IPTCCustomEmbeddedMetadataConfiguration addedCustomEmbeddedMetadataConfiguration : addedTags) {

                        if (customEmbeddedMetadataConfiguration
                                .getTagId()
                                .equals(
                                        addedCustomEmbeddedMetadataConfiguration
                                                .getTagId())
                                && customEmbeddedMetadataConfiguration
                                        .getTagName()
                                        .equals(
                                                addedCustomEmbeddedMetadataConfiguration
                                                        .getTagName())) {

                            foundMatchingTag = true;
                            break;

                        }

                    }

                    // Throwing here means the IPTC update is never called, because executeTask
                    // saves only after every removed tag has been checked.
                    if (foundMatchingTag == false) {

                        throw new BaseTeamsException(
                                "message.error.custom.tag.type", "Tag: "
                                        + embeddedMetadataConfiguration
                                                .getIdentifier()
                                        + " cannot be removed while being used in "
                                        + groupName);

                    }

                }

            }

        }

    }

    /**
     * Method to check if some tags are being removed wrongly
     * 
     * @param xmpCustomEmbeddedMetadataConfiguration
     * @param addedTags
     * @param existingMappings
     * @throws BaseTeamsException
     */
    private void checkCustomTagValidityXMP(
            XMPCustomEmbeddedMetadataConfiguration xmpCustomEmbeddedMetadataConfiguration,
            List<XMPCustomEmbeddedMetadataConfiguration> addedTags,
            List<EmbeddedMetadataConfiguration> existingMappings)
            throws BaseTeamsException {

        // XMP variant: the same scan over CUSTOM WRITE mappings, matched to the removed tag by
        // name.
        for (EmbeddedMetadataConfiguration embeddedMetadataConfiguration : existingMappings) {

            // Only check custom mappings
            if (embeddedMetadataConfiguration.getTagType().equals(
                    "CUSTOM")) {

                if (xmpCustomEmbeddedMetadataConfiguration.getTagName().equals(
                        embeddedMetadataConfiguration.getIdentifier())) {

                    boolean foundMatchingTag = false;

                    // Unlike the EXIF and IPTC checks, a re-added XMP tag matches on name alone.
                    // Removing MyTag and adding MyTag back with other attributes changed therefore
                    // passes.
                    for (XMPCustomEmbeddedMetadataConfiguration xmpAddedCustomEmbeddedMetadataConfiguration : addedTags) {

                        if (xmpCustomEmbeddedMetadataConfiguration
                                .getTagName()
                                .equals(
                                        xmpAddedCustomEmbeddedMetadataConfiguration
                                                .getTagName())) {

                            foundMatchingTag = true;
                            break;

                        }

                    }

                    // The message uses the mapping identifier, which at this point equals the
                    // removed tag's name.
                    if (foundMatchingTag == false) {

                        throw new BaseTeamsException(
                                "message.error.custom.tag.type", "Tag: "
                                        + embeddedMetadataConfiguration
                                                .getIdentifier()
                                        + " cannot be removed while being used in "
                                        + groupName);

                    }

                }

            }

        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
     * (com.eldanex .server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        // Verify 'groupName' is not null
        assertParameterNotNull("groupName", this.groupName);

        // Verify 'addedTags' is not null
        assertParameterNotNull("addedTags", this.addedTags);

        // Verify 'removedTags' is not null
        assertParameterNotNull("removedTags", this.removedTags);

    }

}
