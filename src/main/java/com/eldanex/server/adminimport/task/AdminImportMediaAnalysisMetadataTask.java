package com.eldanex.server.adminimport.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.storage.StorageContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataGroup;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataMapping;
import com.weldero.server.mediaanalysis.metadata.entity.MediaAnalysisMetadataStorageManager;
import com.weldero.server.mediaanalysis.metadata.task.RetrieveMediaAnalysisMetadataGroupsTask;
import com.weldero.server.mediaanalysis.metadata.task.RetrieveMediaAnalysisMetadataMappingsTask;
import com.weldero.server.mediaanalysis.metadata.task.SyncMediaAnalysisMetadataTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the Media Analysis Metadata Groups and Mappings import
 */
public class AdminImportMediaAnalysisMetadataTask extends AdminImportBaseTask<Boolean> {

    /** Keys, values and delimiters used when building operations from paths */
    private static final String OPERATION = "operation";
    private static final String PATH = "path";
    private static final String VALUE = "value";
    private static final String PATH_DELIMITER = "/";
    private static final String VALUE_DELIMITER = ":";
    private static final String ADD = "add";
    private static final String UPDATE = "update";

    String mediaAnalysisMetadataImageJSON = null;
    String mediaAnalysisMetadataVideoJSON = null;

    protected static final String GROUP_AND_MAPPING_IMPORT_INFO_NEW = "Import Configuration -> [Type: %s] -> [Path: %s]: new config.";
    protected static final String MAPPING_IMPORT_INFO_OVERWRITE = "Import Configuration -> [Type: %s] -> [Path: %s; New Field Id: %s]: overwrite.";
    protected static final String MAPPING_IMPORT_INFO_SKIP = "Import Configuration -> [Type: %s] -> [Path: %s]: skip.";

    private static final Log log = LogFactory.getLog(AdminImportMediaAnalysisMetadataTask.class);

    /**
     * Constructor
     *
     * @param mediaAnalysisMetadataImageJSON representing the Media Analysis Metadata Config for Image assets
     * @param mediaAnalysisMetadataVideoJSON representing the Media Analysis Metadata Config for Video assets
     * @param isOverwrite indicating whether overwrite or merge for import
     */
    public AdminImportMediaAnalysisMetadataTask(String mediaAnalysisMetadataImageJSON,
                                                String mediaAnalysisMetadataVideoJSON,
                                                boolean isOverwrite) {
        this.mediaAnalysisMetadataImageJSON = mediaAnalysisMetadataImageJSON;
        this.mediaAnalysisMetadataVideoJSON = mediaAnalysisMetadataVideoJSON;
        this.isOverwrite = isOverwrite;
    }

    /**
     * @see AdminImportBaseTask#executeTask(TaskRequest, SecuritySession)
     */
    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Nothing to import if both the image and video configs are empty
        if (mediaAnalysisMetadataImageJSON.equals("") && mediaAnalysisMetadataVideoJSON.equals("")) {
            return new TaskResult<>();
        }

        // Grab all existing Media Analysis Groups
        List<MediaAnalysisMetadataGroup> groups;
        try {
            RetrieveMediaAnalysisMetadataGroupsTask task = new RetrieveMediaAnalysisMetadataGroupsTask();
            groups = (List) task.execute(request, session).getResultObject();
        } catch(BaseTeamsException bte) {
            log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Media Analysis Groups") + bte.getMessage());
            String errorText = "Error retrieving existing Media Analysis Groups";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }
        if(groups == null) {
            log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Media Analysis Groups"));
            String errorText = "Error retrieving existing Media Analysis Groups, returned null";
            BaseTeamsException bte = new BaseTeamsException("message.error.retrieving.media.analysis.metadata.mappings", errorText);
            addErrorMessageToExceptionData(bte, errorText, false);
            throw bte;
        }

        // Grab all existing Media Analysis Mappings
        List<MediaAnalysisMetadataMapping> mappings;
        try {
            RetrieveMediaAnalysisMetadataMappingsTask task = new RetrieveMediaAnalysisMetadataMappingsTask();
            mappings = (List) task.execute(request, session).getResultObject();
        } catch(BaseTeamsException bte) {
            log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Media Analysis Mappings") + bte.getMessage());
            String errorText = "Error retrieving existing Media Analysis Mappings";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }
        if(mappings == null) {
            log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Media Analysis Mappings"));
            String errorText = "Error retrieving existing Media Analysis Mappings, returned null";
            BaseTeamsException bte = new BaseTeamsException("message.error.retrieving.media.analysis.metadata.mappings", errorText);
            addErrorMessageToExceptionData(bte, errorText, false);
            throw bte;
        }

        // Setup lists of Groups and Mappings to update
        List<MediaAnalysisMetadataGroup> imageGroupsToAdd = new ArrayList<>();
        List<MediaAnalysisMetadataMapping> imageMappingsToAdd = new ArrayList<>();
        List<MediaAnalysisMetadataMapping> imageMappingsToUpdate = new ArrayList<>();
        List<MediaAnalysisMetadataGroup> videoGroupsToAdd = new ArrayList<>();
        List<MediaAnalysisMetadataMapping> videoMappingsToAdd = new ArrayList<>();
        List<MediaAnalysisMetadataMapping> videoMappingsToUpdate = new ArrayList<>();

        try {
            // Populate lists of Groups and Mappings for importing from config file
            populateListsOfGroupsAndMappingsToUpdate(imageGroupsToAdd, imageMappingsToAdd, imageMappingsToUpdate, "IMAGE",
                    groups, mappings, request);
            populateListsOfGroupsAndMappingsToUpdate(videoGroupsToAdd, videoMappingsToAdd, videoMappingsToUpdate, "VIDEO",
                    groups, mappings, request);
        } catch(BaseTeamsException bte) {
            log.error(String.format("ERROR -> Import Configuration -> [Type: %s]. ", "Media Analysis") + bte.getMessage());
            String errorText = "Error processing Media Analysis Groups and Mappings";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }

        try {
            // Make db queries to add and update Groups and Mappings
            MediaAnalysisMetadataStorageManager.getInstance().updateMediaAnalysisMetadata(imageGroupsToAdd, new ArrayList<>(),
                imageMappingsToAdd, imageMappingsToUpdate, new ArrayList<>(), "IMAGE", request.getStorageContext());
            MediaAnalysisMetadataStorageManager.getInstance().updateMediaAnalysisMetadata(videoGroupsToAdd, new ArrayList<>(),
                videoMappingsToAdd, videoMappingsToUpdate, new ArrayList<>(), "VIDEO", request.getStorageContext());
        } catch(BaseTeamsException bte) {
            log.error(String.format("ERROR -> Import Configuration -> [Type: %s]. ", "Media Analysis") + bte.getMessage());
            String errorText = "Error processing Media Analysis Groups and Mappings";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }

        try {
            // Sync JSON to filesystem
            SyncMediaAnalysisMetadataTask task = new SyncMediaAnalysisMetadataTask("IMAGE");
            task.execute(request, session);
        } catch(BaseTeamsException bte) {
            log.error(String.format("ERROR -> Import Configuration -> [Type: %s]. ", "Media Analysis") + bte.getMessage());
            String errorText = "Error syncing Image Media Analysis Groups and Mappings JSON to filesystem";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }

        try {
            SyncMediaAnalysisMetadataTask task = new SyncMediaAnalysisMetadataTask("VIDEO");
            task.execute(request, session);
        } catch(BaseTeamsException bte) {
            log.error(String.format("ERROR -> Import Configuration -> [Type: %s]. ", "Media Analysis") + bte.getMessage());
            String errorText = "Error syncing Video Media Analysis Groups and Mappings JSON to filesystem";
            addErrorMessageToExceptionData(bte, errorText, true);
            throw bte;
        }

        TaskResult<Boolean> result = new TaskResult<Boolean>();
        result.setResultObject(true);
        return result;
    }

    /**
     * Iterates over paths from the config file as well as paths from the db and determines which
     * Groups and Mappings need to be added and updated
     */
    private void populateListsOfGroupsAndMappingsToUpdate(List<MediaAnalysisMetadataGroup> groupsToAdd,
                                                          List<MediaAnalysisMetadataMapping> mappingsToAdd,
                                                          List<MediaAnalysisMetadataMapping> mappingsToUpdate,
                                                          String type,
                                                          List<MediaAnalysisMetadataGroup> groups,
                                                          List<MediaAnalysisMetadataMapping> mappings,
                                                          TaskRequest request) throws BaseTeamsException {
        // Build up existingJSON and extract paths
        JsonObject existingJson = new JsonObject();
        populateJSON(existingJson, type, groups, mappings);
        List<List<String>> existingPaths = new ArrayList<>();
        populatePaths(existingJson, existingPaths);

        // Extract paths from the patch config file
        List<List<String>> newPaths = new ArrayList<>();
        try {
            JsonElement parsedJson = new JsonParser().parse(type.equals("IMAGE") ?
                mediaAnalysisMetadataImageJSON :
                mediaAnalysisMetadataVideoJSON);
            JsonObject jsonObject = parsedJson.isJsonNull() ? new JsonObject() : parsedJson.getAsJsonObject();
            populatePaths(jsonObject, newPaths);
        } catch(com.google.gson.JsonParseException jpe) {
            log.error(String.format("ERROR -> Import Configuration -> [Type: %s]. ", "Media Analysis"));
            String errorText = String.format("Error parsing Media Analysis JSON for %s.", type);
            BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.media-analysis-json-parsing-failed", errorText);
            addErrorMessageToExceptionData(bte, errorText, false);
            throw bte;
        }
        boolean[] newPathsChecked = new boolean[newPaths.size()];

        // Find out the operations we need to do to replicate the paths from the config file in the db
        JsonArray groupOperations = new JsonArray();
        JsonArray mappingOperations = new JsonArray();
        for (int i=0; i<existingPaths.size(); i++) {
            List<String> existingPath = existingPaths.get(i);
            JsonObject operation = new JsonObject();
            // A path is a list of keys from the root group down; a mapping's path ends with its
            // field id prefixed by VALUE_DELIMITER, e.g. config {"Faces":{"Age":"AGE_FIELD"}}
            // yields ["Faces"] and ["Faces","Age",":AGE_FIELD"]. An exact match means the entry
            // already exists with the same value, so it needs no operation.
            int indexOfExistingPathInNewPaths = newPaths.indexOf(existingPath);

            // i.e. indexOfExistingPathInNewPaths == -1 can be one of two cases:
            // 1. The existing path doesn't have its corresponding value as the value in the new path to update
            // 2. The existing path completely wasn't found in the new paths list, so nothing is done for it
            if(indexOfExistingPathInNewPaths == -1) {
                // If this is case 1 then the last item of the path will start with VALUE_DELIMITER
                if(existingPath.get(existingPath.size() - 1).startsWith(VALUE_DELIMITER)) {
                    // Ignore value in path
                    List<String> existingPathToValue = existingPath.subList(0, existingPath.size() - 1);
                    // Matching on everything but the last element finds the same mapping in the
                    // config with a different field id, e.g. ["Faces","Age",":OLD"] against
                    // ["Faces","Age",":NEW"].
                    int indexOfExistingPathToValueInNewPaths = indexOfPathToValue(existingPathToValue, newPaths);

                    // If we find the path in the new paths, add it to the update list
                    if(indexOfExistingPathToValueInNewPaths > -1) {
                        List<String> newPathWithNewValue = newPaths.get(indexOfExistingPathToValueInNewPaths);
                        String newValue = newPathWithNewValue.get(newPathWithNewValue.size() - 1);
                        newValue = newValue.replace(VALUE_DELIMITER, "");

                        // Patch the operation and add it to the list of operations to be applied
                        String existingPathWithoutValueDelimiter = String.join(PATH_DELIMITER, existingPath).replace(VALUE_DELIMITER, "");
                        operation.addProperty(PATH, existingPathWithoutValueDelimiter);
                        operation.addProperty(OPERATION, UPDATE);
                        operation.addProperty(VALUE, newValue);
                        mappingOperations.add(operation);

                        // Mark that the new path has also been checked
                        newPathsChecked[indexOfExistingPathToValueInNewPaths] = true;
                    }
                }
            }

            // If we found the index of the path in newPaths, then we need to mark it as checked so we don't add it to
            // groups to add or mappings to add later
            else {
                newPathsChecked[indexOfExistingPathInNewPaths] = true;
            }
        }
        // Whatever the first loop never matched exists only in the config, so it becomes an ADD;
        // entries only in the database are left untouched, which makes the import a merge that
        // never deletes.
        for (int i=0; i<newPaths.size(); i++) {
            if(!newPathsChecked[i]) {
                List<String> newPath = newPaths.get(i);
                JsonObject operation = new JsonObject();
                operation.addProperty(OPERATION, ADD);

                // If the last item of the path starts with VALUE_DELIMITER, then we are dealing with
                // a mapping
                if(newPath.get(newPath.size() - 1).startsWith(VALUE_DELIMITER)) {
                    // Remove the VALUE_DELIMITER and build the operation path
                    String newPathWithoutValueDelimiter = String.join(PATH_DELIMITER, newPath).replace(VALUE_DELIMITER, "");
                    operation.addProperty(PATH, newPathWithoutValueDelimiter);
                    mappingOperations.add(operation);
                }

                // Else we are dealing with a group
                else {
                    operation.addProperty(PATH, String.join(PATH_DELIMITER, newPath));
                    groupOperations.add(operation);
                }
            }
        }

        // Add all necessary groups that need to be imported to the list of groups to add
        for (JsonElement element : groupOperations) {
            JsonObject operation = element.getAsJsonObject();

            // Only add if the operation is an ADD operation
            if(operation.get(OPERATION).getAsString().equals(ADD)) {

                // Get path as list for easier manipulation
                List<String> path = Arrays.asList(operation.get(PATH).getAsString().split(PATH_DELIMITER));

                // Check if this group already exists
                MediaAnalysisMetadataGroup group = getGroupFromPath(path, type, groups);

                // If not, then we need to recursively add it plus any parents that don't exist
                if(group == null) {
                    // Groups whose path already exists in the database are skipped, and groups
                    // already queued by an earlier operation are reused inside
                    // recursivelyAddGroupsInPath, so a shared parent is queued only once.
                    recursivelyAddGroupsInPath(path, groupsToAdd, type, groups, request.getStorageContext());
                }
            }
        }

        // Add all necessary mappings that need to be imported to the list of mappings to add
        for (JsonElement element : mappingOperations) {
            JsonObject operation = element.getAsJsonObject();

            // Properly format the path to log
            String pathString = operation.get(PATH).getAsString();
            StringBuilder formattedPath = new StringBuilder(pathString);
            // Turns the last "/" into " : " for the log, e.g. "Faces/Age/AGE_FIELD" becomes
            // "Faces/Age : AGE_FIELD". A path with no "/" would make lastIndexOf return -1 and
            // this replace fail.
            formattedPath.replace(pathString.lastIndexOf(PATH_DELIMITER), pathString.lastIndexOf(PATH_DELIMITER) + 1, " : ");

            // Update operation
            if(operation.get(OPERATION).getAsString().equals(UPDATE)) {
                if(isOverwrite) {
                    List<String> path = Arrays.asList(pathString.split(PATH_DELIMITER));
                    // For an UPDATE the mapping was found while building existingJson from the
                    // same groups and mappings, so the lookup is expected to find it again. The
                    // change is made on the retrieved object and then queued as an update.
                    MediaAnalysisMetadataMapping mapping = getMappingFromPath(path, type, groups, mappings);
                    mapping.setFieldId(operation.get(VALUE).getAsString());
                    mappingsToUpdate.add(mapping);
                    log.info(String.format(MAPPING_IMPORT_INFO_OVERWRITE,
                            "Media Analysis Metadata " + type + " Mapping",
                            formattedPath.toString(), operation.get(VALUE).getAsString()));
                } else {
                    // Keep formattedPath up to and including the ": " separator, then append the new value
                    StringBuilder formattedPathToIdentifier = new StringBuilder(formattedPath.substring(0, formattedPath.indexOf(":") + 2));
                    formattedPathToIdentifier.append(operation.get(VALUE).getAsString());
                    log.info(String.format(MAPPING_IMPORT_INFO_SKIP,
                            "Media Analysis Metadata " + type + " Mapping",
                            formattedPathToIdentifier.toString()));
                }
            }

            // Add operation
            else if(operation.get(OPERATION).getAsString().equals(ADD)) {
                List<String> path = Arrays.asList(pathString.split(PATH_DELIMITER));
                MediaAnalysisMetadataMapping mapping = getMappingFromPath(path, type, groups, mappings);
                if(mapping == null) {
                    // Since a mapping can't add it's group, we need to create the group if it doesn't yet exist
                    TeamsNumberIdentifier parentGroupId = recursivelyAddGroupsInPath(path.subList(0, path.size() - 2), groupsToAdd, type,
                        groups, request.getStorageContext());
                    mapping = new MediaAnalysisMetadataMapping();
                    mapping.setIdentifier(path.get(path.size() - 2));
                    mapping.setFieldId(path.get(path.size() - 1));
                    mapping.setGroupId(parentGroupId);
                    mapping.setEditable(true);
                    mappingsToAdd.add(mapping);
                    log.info(String.format(GROUP_AND_MAPPING_IMPORT_INFO_NEW,
                            "Media Analysis Metadata " + type + " Mapping",
                            formattedPath.toString()));
                }
            }
        }
    }

    /**
     * Wrapper method for populateJSONHelper
     *
     * Builds a JSON object representing the Media Analysis Groups and Mappings
     *
     * @param json JsonObject to populate
     * @param type indicating image or video
     * @param groups all of the groups to add to the JSON
     * @param mappings all of the mappings to add to the JSON
     */
    private void populateJSON(JsonObject json, String type, List<MediaAnalysisMetadataGroup> groups,
                              List<MediaAnalysisMetadataMapping> mappings) {
        populateJSONHelper(null, json, type, groups, mappings);
    }

    /**
     * Helper to recursively populate the JSON representation of the groups and mappings from the database
     */
    private void populateJSONHelper(TeamsNumberIdentifier groupId, JsonObject json, String type,
                                    List<MediaAnalysisMetadataGroup> groups, List<MediaAnalysisMetadataMapping> mappings) {
        // Recursively call helper for all groups whose parentGroupId matches the groupId from parameter
        for(MediaAnalysisMetadataGroup group : groups) {
            // Only groups of the requested type are nested, but the mapping loop below has no type
            // filter; mappings are placed under whichever group their groupId points to.
            if(((group.getParentGroupId() == null && groupId == null) ||
                (group.getParentGroupId() != null && groupId != null && group.getParentGroupId().equals(groupId))) &&
                group.getType().equals(type)) {
                JsonObject subJSON = new JsonObject();
                populateJSONHelper(group.getId(), subJSON, type, groups, mappings);
                json.add(group.getGroupName(), subJSON);
            }
        }

        // Then add all mappings to the JSON with their groupId == groupId from recursive call
        for(MediaAnalysisMetadataMapping mapping : mappings) {
            // The == test covers two nulls, i.e. root-level mappings. A mapping whose groupId is
            // null is not placed under a nested group.
            if(mapping.getGroupId() == groupId || (mapping.getGroupId() != null && mapping.getGroupId().equals(groupId))) {
                json.addProperty(mapping.getIdentifier(), mapping.getFieldId());
            }
        }
    }

    /**
     * Wrapper method for populatePathsHelper
     *
     * Populates a list of paths, representing all the Media Analysis Groups and Mappings
     *
     * @param json JsonObject representing the paths to extract
     * @param paths List containing all of the paths from the JSON object
     */
    private void populatePaths(JsonObject json, List<List<String>> paths) {
        populatePathsHelper(json, paths, new ArrayList<>());
    }

    /**
     * Helper to recursively populate the list of Media Analysis Groups and Mappings paths from the JSON object
     */
    private void populatePathsHelper(JsonObject json, List<List<String>> paths, List<String> path) {
        // Populate path with all keys and subkeys from JSON object
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();

            List<String> newPath = new ArrayList<>();
            newPath.addAll(path);
            newPath.add(key);

            // If subobject, keep adding keys to the path from sub-objects
            if(value.isJsonObject()) {
                // Group paths are added after their children, so both a group and every prefix of
                // a deeper path appear as separate entries; this lets empty groups in the config
                // be imported.
                populatePathsHelper(value.getAsJsonObject(), paths, newPath);
            }

            // else it's a mapping, whose value is added to the end of the path
            else {
                // getAsString assumes a primitive leaf; an array or null leaf in the config would
                // fail here rather than be skipped.
                newPath.add(VALUE_DELIMITER + value.getAsString());
            }

            // Add path to paths
            paths.add(newPath);
        }
    }

    /**
     * Compares path with all items in paths but the last item
     *
     * @param pathToValue path without VALUE_DELIMITER and value
     * @param paths list of all paths
     * @return the index in paths where the path is found
     */
    private int indexOfPathToValue(List<String> pathToValue, List<List<String>> paths) {
        for(int i=0; i<paths.size(); i++) {
            List<String> path = paths.get(i);
            // Every path must have at least one element for subList to work, and
            // populatePathsHelper always guarantees that.
            if(path.subList(0, path.size() - 1).equals(pathToValue)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Wrapper method for getGroupFromPathHelper
     *
     * Traverses the list of groups matching the provided path
     *
     * @param path for Group to get
     * @param type indicating image or video
     * @param groups all of the groups
     * @return Group at end of the list found, null of no step of the path found
     */
    private MediaAnalysisMetadataGroup getGroupFromPath(List<String> path, String type, List<MediaAnalysisMetadataGroup> groups) {
        return getGroupFromPathHelper(null, 0, path, type, groups);
    }

    /**
     * Recursively traverse the list of groups following the list of the provided paths
     *
     * @param parentGroupId that should match the parentGroupId of a group currently being checked
     * @param index of path currently being checked
     * @param path representing the list of groups to traverse
     * @param type indicating image or video
     * @param groups all of the groups possibly containing the group at the end of the path
     * @return the group at the end of the path, null if no group at some level of the path is found
     */
    private MediaAnalysisMetadataGroup getGroupFromPathHelper(TeamsNumberIdentifier parentGroupId, int index, List<String> path,
                                                              String type, List<MediaAnalysisMetadataGroup> groups) {
        for(MediaAnalysisMetadataGroup group : groups) {
            if(((group.getParentGroupId() == null && parentGroupId == null) || (group.getParentGroupId() != null && parentGroupId != null &&
                group.getParentGroupId().equals(parentGroupId))) && group.getGroupName().equals(path.get(index)) &&
                group.getType().equals(type)) {
                if(index == path.size() - 1) {
                    return group;
                } else {
                    // Only the first group with a matching name is followed; a duplicate name at
                    // the same level under the same parent is never reached.
                    return getGroupFromPathHelper(group.getId(), index + 1, path, type, groups);
                }
            }
        }
        return null;
    }

    /**
     * Retrieves a mapping from db matching the passed in path
     *
     * @param path to retrieve mapping from
     * @param type indicating image or video
     * @param groups all of the groups in the db
     * @param mappings all of the mappings in the db
     * @return mapping if found or null if not found
     */
    private MediaAnalysisMetadataMapping getMappingFromPath(List<String> path, String type, List<MediaAnalysisMetadataGroup> groups, List<MediaAnalysisMetadataMapping> mappings) {
        // First retrieve the parent group
        List<String> parentGroupPath = path.subList(0, path.size() - 2);
        MediaAnalysisMetadataGroup parentGroup = parentGroupPath.isEmpty() ? null : getGroupFromPath(parentGroupPath, type, groups);

        // An empty parent path means a root-level mapping, which has no group id
        if(parentGroupPath.isEmpty()) {
            for(MediaAnalysisMetadataMapping mapping : mappings) {
                if(mapping.getGroupId() == null && mapping.getIdentifier().equals(path.get(path.size() - 2))) {
                    return mapping;
                }
            }
        }

        // Then sequentially search for matching mapping and return
        if(parentGroup != null) {
            for(MediaAnalysisMetadataMapping mapping : mappings) {
                // The && binds tighter than ||, so a mapping with null groupId matching a null
                // parent id is returned without checking its identifier.
                if((mapping.getGroupId() == null && parentGroup.getId() == null) || (mapping.getGroupId() != null && parentGroup.getId() != null &&
                    mapping.getGroupId().equals(parentGroup.getId())) && mapping.getIdentifier().equals(path.get(path.size() - 2))) {
                    return mapping;
                }
            }
        }

        return null;
    }

    /**
     * Given a list of paths, generate groups to be created in the database
     *
     * @param path to recursively populate at all levels in the database
     * @param groupsToAdd list of groups to be added to the database, created in this method
     * @param type indicating image or video
     * @param groups all of the groups currently in the database
     * @param context used for making database query
     * @return groupId of either the group addressed by the path that was found in the db or the last group added in the path
     */
    private TeamsNumberIdentifier recursivelyAddGroupsInPath(List<String> path, List<MediaAnalysisMetadataGroup> groupsToAdd,
                                                String type, List<MediaAnalysisMetadataGroup> groups, StorageContext context) throws BaseTeamsException {
        TeamsNumberIdentifier parentGroupId = null;

        // Iterate down the input path, creating any subgroups that don't yet exist
        for(int index=0; index<path.size(); index++) {
            // Each prefix is looked up from the root, so parents are always settled before
            // children and parentGroupId always refers to the previous level.
            List<String> parentGroupPath = path.subList(0, index + 1);
            MediaAnalysisMetadataGroup group = getGroupFromPath(parentGroupPath, type, groups);

            // If group doesn't yet exist in db, check to see if it's already in the list of groups to add
            if(group == null) {
                // This search also matches against groups queued by earlier calls, preventing
                // duplicate new groups when several config entries share a missing parent.
                for(MediaAnalysisMetadataGroup groupToAdd : groupsToAdd) {
                    // Found group that matches so break
                    if(groupToAdd.getGroupName().equals(parentGroupPath.get(index)) &&
                        ((groupToAdd.getParentGroupId() == null && parentGroupId == null) ||
                        (groupToAdd.getParentGroupId() != null && parentGroupId != null && groupToAdd.getParentGroupId().equals(parentGroupId)))) {
                        group = groupToAdd;
                        break;
                    }
                }
            }

            // Group wasn't found in db or in groups to add, so add it to the list of groups to create in the db
            if(group == null) {
                long id;
                do {
                    // Loops until the sequence value is not already used by an existing group; ids
                    // given to groups queued in this run are not checked against each other.
                    id = SequenceUtil.getNextValueInSequence("SYS_SEQ", context.getJDBCConnection());
                } while(!isValidId(id, groups));

                group = new MediaAnalysisMetadataGroup();
                group.setGroupName(parentGroupPath.get(index));
                group.setParentGroupId(parentGroupId);
                group.setType(type);
                group.setEditable(true);
                group.setId(new TeamsNumberIdentifier(id));
                groupsToAdd.add(group);
                log.info(String.format(GROUP_AND_MAPPING_IMPORT_INFO_NEW,
                        "Media Analysis Metadata " + type + " Group",
                        String.join("/", parentGroupPath)));
            }

            // Whether the group was found or newly created, its id becomes the parent for the next
            // level, and after the last level it is the value returned.
            parentGroupId = group.getId();
        }

        return parentGroupId;
    }

    /**
     * Checks whether an id is unused within a list of groups
     *
     * @param id Id to check for
     * @param groups Groups containing Id to be checked
     * @return true if no group in the list has the id, false otherwise
     */
    private boolean isValidId(long id, List<MediaAnalysisMetadataGroup> groups) {
        for(MediaAnalysisMetadataGroup group : groups) {
            if(group.getId().asLong() == id) {
                return false;
            }
        }
        return true;
    }
}
