package com.weldero.server.mediaanalysis.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataGroup;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataMapping;
import com.weldero.server.mediaanalysis.metadata.entity.MediaAnalysisMetadataStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Teams task used to modify the existing media analysis metadata groups and mappings.
 * The json sent is compared to the existing groups and mappings, and a diff is created. Based on the diff, groups and mappings are added, updated or removed.
 * 
 * The path from the root of the json to each value is stored in a list. The entries before the last two are metadata group names,
 * followed by the mapping identifier and the field id prefixed with ':'.
 * Example: Group Image containing group Location with mapping (Latitude:latitude) appears as : [Image, Location, Latitude, :latitude].
 *
 * 
 */
public class UpdateMediaAnalysisMetadataTask extends TeamsTask<Boolean> {

	private static final Log log = LogFactory.getLog(UpdateMediaAnalysisMetadataTask.class);
	
	private String json = null;
	private String type = null;
	
	private final static String OPERATION = "operation";
	private final static String PATH = "path";
	private final static String VALUE = "value";
	private final static String PATH_DELIMITER = "/";
	private final static String VALUE_DELIMITER = ":";
	
	private final static String ADD = "add";
	private final static String UPDATE = "update";
	private final static String REMOVE = "remove";
	
	
	/**
	 * Constructor to make the task.
	 * 
	 * @param json - The json containing the groups, mappings, and values to be added onto the Teams server. must not be null.
	 * @param type - The type of the metadata. either VIDEO or IMAGE. must not be null.
	 */
	public UpdateMediaAnalysisMetadataTask(String json, String type){
		super();
		this.json = json;
		this.type = type;
	}
	
	/**
	 * Modifies the current metadata based on the json sent by the user.
	 * For each json update, the respective metadata groups and mappings will be created/modified/deleted.
	 */
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>UpdateMediaAnalysisMetadataTask");
		
		List<MediaAnalysisMetadataMapping> mappings = new RetrieveMediaAnalysisMetadataMappingsTask().executeTask(request, session).getResultObject();
		List<MediaAnalysisMetadataGroup> groups = new RetrieveMediaAnalysisMetadataGroupsTask().executeTask(request, session).getResultObject();
		
		// All groups of every type are kept so new ids can be checked for uniqueness across types.
		// The diff itself works only on groups of the requested type.
		List<MediaAnalysisMetadataGroup> allGroups = groups;
		
		groups = new ArrayList<MediaAnalysisMetadataGroup>();
		for(MediaAnalysisMetadataGroup group : allGroups){
			
			if((group.getType().equals("IMAGE") && type.equals("IMAGE")) ||
					(group.getType().equals("VIDEO") && type.equals("VIDEO"))){
				groups.add(group);
			}
		}
		JsonObject existingJson = new JsonObject();
		
		populateJSON(existingJson, groups, mappings);
		
		List<List<String>> existingPaths = new ArrayList<List<String>>();
		populatePaths(existingJson, existingPaths);
		
		List<List<String>> newPaths = new ArrayList<List<String>>();
		// The json must parse to a JSON object; getAsJsonObject throws otherwise.
		JsonObject newJSON = new JsonParser().parse(json).getAsJsonObject();
		populatePaths(newJSON, newPaths);
	
		boolean[] existingPathsChecked = new boolean[existingPaths.size()];
		boolean[] newPathsChecked = new boolean[newPaths.size()];
		
		JsonArray groupOperations = new JsonArray();
		JsonArray mappingOperations = new JsonArray();
		
		/*go through every path to see if we need to add or remove
		 * 
		 */
		
		for(int i = 0; i < existingPaths.size(); i++){
		
			List<String> existingPath = existingPaths.get(i);
			
			JsonObject operation = new JsonObject();
			
			// Matching uses List.equals on the whole path, including the ':'-prefixed value. An
			// unchanged mapping or group therefore matches exactly, and a changed field id does
			// not.
			int indexOfExistingPathInNewPaths = newPaths.indexOf(existingPath);
			
			if(indexOfExistingPathInNewPaths == -1){
			
				//if it was not found, either a group or mapping is to be removed, or the value of a mapping is to be updated
				
				if(existingPath.get(existingPath.size() - 1).startsWith(VALUE_DELIMITER)){
					
					//mapping is to be removed or its value updated
					
					List<String> existingPathToValue = existingPath.subList(0, existingPath.size() - 1);
					
					// The path is joined with '/' and the ':' is stripped from the value. For
					// example, [Image, Location, Latitude, :latitude] becomes
					// "Image/Location/Latitude/latitude".
					String existingPathWithoutValueDelimiter = String.join(PATH_DELIMITER, existingPath).replace(VALUE_DELIMITER, "");
					
					operation.addProperty(PATH, existingPathWithoutValueDelimiter);
					
					// The existing path is compared without its value. A new path with the same
					// groups and identifier but a different value means an update, not a remove
					// plus an add.
					int indexOfExistingPathToValueInNewPaths = indexOfPathToValue(existingPathToValue, newPaths);
					
					if(indexOfExistingPathToValueInNewPaths == -1){
						//remove
						operation.addProperty(OPERATION, REMOVE);
					}
					else{
						//update value
						List<String> newPathWithNewValue = newPaths.get(indexOfExistingPathToValueInNewPaths);
						String newValue = newPathWithNewValue.get(newPathWithNewValue.size() - 1);
						newValue = newValue.substring(VALUE_DELIMITER.length());
						
						operation.addProperty(OPERATION, UPDATE);
						operation.addProperty(VALUE, newValue);
						
						// Marking the new path stops the second loop from also emitting an add for
						// a mapping that is being updated.
						newPathsChecked[indexOfExistingPathToValueInNewPaths] = true;
					}
					
					mappingOperations.add(operation);
				}
				else{
					
					operation.addProperty(PATH, String.join(PATH_DELIMITER, existingPath));
					operation.addProperty(OPERATION, REMOVE);
					
					// A removed group is listed on its own. Its sub-groups and mappings also lack
					// matches, so they produce their own remove operations.
					groupOperations.add(operation);
				}
			}
			else{
				//existing path was also found in new paths, so our work here is done
				newPathsChecked[indexOfExistingPathInNewPaths] = true;
			}

			existingPathsChecked[i] = true;
		}
		
		// adding (groups, mappings)
		
		for(int i = 0; i < newPaths.size(); i++){
			
			// Any new path not matched or consumed as an update above becomes an add.
			if(!newPathsChecked[i]){
				
				List<String> newPath = newPaths.get(i);
				
				JsonObject operation = new JsonObject();
				operation.addProperty(OPERATION, ADD);
				
				if(newPath.get(newPath.size() - 1).startsWith(VALUE_DELIMITER)){
					
					String newPathWithoutValueDelimiter = String.join(PATH_DELIMITER, newPath.subList(0, newPath.size() - 1))
							+ PATH_DELIMITER + newPath.get(newPath.size() - 1).substring(VALUE_DELIMITER.length());
					
					operation.addProperty(PATH, newPathWithoutValueDelimiter);
					
					mappingOperations.add(operation);
				}
				else{
					operation.addProperty(PATH, String.join(PATH_DELIMITER, newPath));
					
					groupOperations.add(operation);
				}
				
			}
		}
		
		List<MediaAnalysisMetadataGroup> groupsToAdd = new ArrayList<MediaAnalysisMetadataGroup>();
		List<MediaAnalysisMetadataGroup> groupsToRemove = new ArrayList<MediaAnalysisMetadataGroup>();
		
		/* process group operations */
		for(JsonElement element : groupOperations){
			JsonObject operation = element.getAsJsonObject();
			
			if(operation.get(OPERATION).getAsString().equals(REMOVE)){
				
				List<String> path = Arrays.asList(operation.get(PATH).getAsString().split(PATH_DELIMITER));
				
				// The group is looked up by name chain in the existing groups of this type.
				MediaAnalysisMetadataGroup group = getGroupFromPath(path, groups);
				
				groupsToRemove.add(group);
			}
			else if(operation.get(OPERATION).getAsString().equals(ADD)){
				
				List<String> path = Arrays.asList(operation.get(PATH).getAsString().split(PATH_DELIMITER));
				
				MediaAnalysisMetadataGroup group = getGroupFromPath(path, groups);
				
				// A group that already exists for this type is not created again.
				if(group == null){
					// Missing ancestors of the group are created too, so adding a nested path also
					// adds its parents.
					recursivelyAddGroupsInPath(path, groupsToAdd, groups, allGroups, request.getStorageContext());
				}				
			}
		}
		
		List<MediaAnalysisMetadataMapping> mappingsToAdd = new ArrayList<MediaAnalysisMetadataMapping>();
		List<MediaAnalysisMetadataMapping> mappingsToUpdate = new ArrayList<MediaAnalysisMetadataMapping>();
		List<MediaAnalysisMetadataMapping> mappingsToRemove = new ArrayList<MediaAnalysisMetadataMapping>();
		
		/* process mapping operations */
		for(JsonElement element : mappingOperations){
			
			JsonObject operation = element.getAsJsonObject();
			
			if(operation.get(OPERATION).getAsString().equals(REMOVE)){

				List<String> path = Arrays.asList(operation.get(PATH).getAsString().split(PATH_DELIMITER));
				
				MediaAnalysisMetadataMapping mapping = getMappingFromPath(path, groups, mappings);
				
				mappingsToRemove.add(mapping);
			}
			else if (operation.get(OPERATION).getAsString().equals(UPDATE)){
				
				List<String> path = Arrays.asList(operation.get(PATH).getAsString().split(PATH_DELIMITER));

				MediaAnalysisMetadataMapping mapping = getMappingFromPath(path, groups, mappings);
				
				// The field id is changed on the retrieved mapping object itself, which is then
				// passed on for update.
				mapping.setFieldId(operation.get(VALUE).getAsString());
				
				mappingsToUpdate.add(mapping);
			}
			else if (operation.get(OPERATION).getAsString().equals(ADD)) {
				
				List<String> path = Arrays.asList(operation.get(PATH).getAsString().split(PATH_DELIMITER));

				MediaAnalysisMetadataMapping mapping = getMappingFromPath(path, groups, mappings);
				
				if(mapping == null){ // if there wasnt an existing mapping
					
					// The last two entries, the identifier and the field id, are dropped to leave
					// only the group names. Missing groups on that chain are created, and the id
					// of the innermost group becomes the mapping's parent.
					TeamsNumberIdentifier parentGroupId = recursivelyAddGroupsInPath(path.subList(0, path.size() - 2),
							groupsToAdd, groups, allGroups, request.getStorageContext());
					
					mapping = new MediaAnalysisMetadataMapping();
					mapping.setIdentifier(path.get(path.size() - 2));
					mapping.setFieldId(path.get(path.size() - 1));
					mapping.setGroupId(parentGroupId);
					mapping.setEditable(true);
					
					mappingsToAdd.add(mapping);
				}
			}
		}

		// Storage is updated before the metadata files are rewritten from the same json. The
		// task's result is the result of that file task.
		MediaAnalysisMetadataStorageManager.getInstance().updateMediaAnalysisMetadata(groupsToAdd, groupsToRemove, mappingsToAdd, mappingsToUpdate, mappingsToRemove, type, request.getStorageContext());
	
		TaskResult<Boolean> taskResult = new UpdateMediaAnalysisMetadataFilesTask(json, type).executeTask(request, session);
		
		log.trace("<<<UpdateMediaAnalysisMetadataTask");
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		assertParameterNotNull("json", json);
		assertParameterNotNull("type", type);
		
		// Type must be exactly IMAGE or VIDEO, since the group filter in executeTask compares
		// against these strings.
		assertParameter("type", type.equals("IMAGE") || type.equals("VIDEO"),
				"Type must either be IMAGE or VIDEO");
	}

	/**
	 * Populates the json object with the metadata groups and mappings.
	 * 
	 * @param json - The json in which the metadata (as a json) will be inserted.
	 * @param groups - The metadata groups.
	 * @param mappings - The metadata mappings.
	 */
	private void populateJSON(JsonObject json, List<MediaAnalysisMetadataGroup> groups, List<MediaAnalysisMetadataMapping> mappings){
		populateJSONHelper(null, json, groups, mappings);
	}
	
	/**
	 * Helper method to populate the json.
	 * 
	 * @param groupId - the id for the group that the current json represents
	 * @param json - The state of the hypothetical json at depth i.
	 * @param groups - The metadata groups.
	 * @param mappings - The metadata mappings.
	 */
	private void populateJSONHelper(TeamsNumberIdentifier groupId, JsonObject json, List<MediaAnalysisMetadataGroup> groups, List<MediaAnalysisMetadataMapping> mappings){
	
		/* adds groups that belong to the groupId into the json object */
		for(MediaAnalysisMetadataGroup group : groups){
			// Parents are compared null-safely. A null groupId selects the root groups, which have
			// no parent.
			if((group.getParentGroupId() == null && groupId == null) ||
					(group.getParentGroupId() != null && groupId != null && group.getParentGroupId().equals(groupId))){
				
				JsonObject subJSON = new JsonObject();
				populateJSONHelper(group.getId(), subJSON, groups, mappings);
				
				json.add(group.getGroupName(), subJSON);
			
			}
		}
		
		/* adds mappings that belong to the groupId into the json object */
		for(MediaAnalysisMetadataMapping mapping : mappings){
			// The == check covers the case where both ids are null, for mappings at the root.
			if(mapping.getGroupId() == groupId ||
					(mapping.getGroupId() != null && mapping.getGroupId().equals(groupId))){
				
				json.addProperty(mapping.getIdentifier(), mapping.getFieldId());
			}
		}
	
	}
	
	/** 
	 * Populates the paths list.
	 * 
	 * @param json - the json to be parsed.
	 * @param paths - the paths list to be populated.
	 */
	private void populatePaths(JsonObject json, List<List<String>> paths){
		populatePathsHelper(json, paths, new ArrayList<String>());
	}
	
	/**
	 * A helper method to populate the paths list.
	 * 
	 * @param json - the json to be parsed.
	 * @param paths - the paths list to be populated.
	 * @param path - the state of the current path array.
	 */
	private void populatePathsHelper(JsonObject json, List<List<String>> paths, List<String> path){
		
		for(Map.Entry<String, JsonElement> entry : json.entrySet()){
			
			String key = entry.getKey();
			JsonElement value = entry.getValue();
			
			List<String> newPath = new ArrayList<String>();
			newPath.addAll(path);
			newPath.add(key);
			
			if(value.isJsonObject()){
				populatePathsHelper(value.getAsJsonObject(),paths,newPath);
			}
			else{
				// A leaf value is stored with a ':' prefix so it can be told apart from a group or
				// identifier name when paths are compared. For example, "Latitude": "latitude"
				// becomes the entries Latitude, :latitude.
				newPath.add(VALUE_DELIMITER + value.getAsString());
			}
			
			// The path is added after recursion, so a group's own path comes after the paths of
			// its contents. For example, {"Image":{"Width":"width"}} yields [Image, Width, :width]
			// and then [Image].
			paths.add(newPath);
		}
		
	}
	
	/**
	 * Finds index of where pathToValue is first found in paths
	 * 
	 * @param pathToValue - The path of a value within a path.
	 * @param paths - The paths to traverse.
	 * @return the index in paths if found or -1 if not found.
	 */
	private int indexOfPathToValue(List<String> pathToValue, List<List<String>> paths){
		
		// compares pathToValue with each path without its last element
			
		for(int i = 0; i < paths.size(); i++){
			
			List<String> path = paths.get(i);
			
			// Each path is compared without its last element. A group path such as [Image] reduces
			// to an empty list and so never matches a mapping's path.
			if(path.subList(0, path.size() - 1).equals(pathToValue)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Gets the metadata group where path is a sublist of the groups retrieved from the top down.
	 * Example : [Image, Location] would retrieve the Location group under the Image group
	 * 
	 * @param path - The list of group names to traverse.
	 * @param groups - The groups to traverse.
	 * @return the group that the path list indicates if found, null if not found.
	 */
	private MediaAnalysisMetadataGroup getGroupFromPath(List<String> path, List<MediaAnalysisMetadataGroup> groups){
		return getGroupFromPathHelper(null, 0, path, groups);
	}
	
	/**
	 * Gets the metadata group where path is a sublist of the groups retrieved from the top down.
	 * Example : [Image, Location] would retrieve the Location group under the Image group
	 * 
	 * @param parentGroupId - the id of the group corresponding to the index - 1 of the path.
	 * @param index - the index of the path that indicates which group is to be retrieved
	 * @param path - the list of group names to traverse.
	 * @param groups - The groups to traverse.
	 * @return the group that the path list indicates if found, null if not found.
	 */
	private MediaAnalysisMetadataGroup getGroupFromPathHelper(TeamsNumberIdentifier parentGroupId, int index, List<String> path, List<MediaAnalysisMetadataGroup> groups){
		
		for(MediaAnalysisMetadataGroup group : groups){
	
			// The parent is compared null-safely, and the first group with a matching name under
			// that parent is taken.
			if( ((group.getParentGroupId() == null && parentGroupId == null) || 
						(group.getParentGroupId() != null && parentGroupId != null && group.getParentGroupId().equals(parentGroupId))) &&
					group.getGroupName().equals(path.get(index))){ /*check current group*/

						// When the last path entry is reached, that group is the result. Otherwise
						// the search goes down one level with this group as the parent.
						if(index == path.size() - 1){
							return group;
						}
						else{
							return getGroupFromPathHelper(group.getId(), index + 1 , path, groups);
						}
					}
		}
		return null;
	}
	
	/**
	 * Gets the metadata mapping that the path indicates.
	 * Example: ['Image', 'Dimensions', 'Width', 'width'] would retrieve the mapping with identifier 'Width' within the 'Dimensions' group within the 'Image' group.
	 * 
	 * @param path - the path to the mapping.
	 * @param groups - The groups to traverse.
	 * @param mappings - The mappings to traverse.
	 * @return the metadata mapping where the path indicates if found, null if not found.
	 */
	private MediaAnalysisMetadataMapping getMappingFromPath(List<String> path, List<MediaAnalysisMetadataGroup> groups, List<MediaAnalysisMetadataMapping> mappings){
		
		// The last two entries, the identifier and the field id, are excluded to get the chain of
		// parent group names.
		List<String> parentGroupPath = path.subList(0, path.size() - 2);
		
		MediaAnalysisMetadataGroup parentGroup = parentGroupPath.isEmpty() ? null : getGroupFromPath(parentGroupPath,groups);
		TeamsNumberIdentifier parentGroupId = parentGroup == null ? null : parentGroup.getId();
		
		if(parentGroup != null || parentGroupPath.isEmpty()){

			for(MediaAnalysisMetadataMapping mapping : mappings){
				
				if( ((mapping.getGroupId() == null && parentGroupId == null) ||
						(mapping.getGroupId() != null && parentGroupId != null && mapping.getGroupId().equals(parentGroupId))) &&
								mapping.getIdentifier().equals(path.get(path.size() - 2)) ) { /*check mapping identifier within parent group*/
					return mapping;
				}
}
}
return null;
	}
	
	/**
	 * Adds the groups of the path that do not exist yet, neither in groups nor in groupsToAdd.
	 * 
	 * @param path - The list of group names; when adding a mapping, the identifier and field id are excluded.
	 * @param groupsToAdd - The groups to be added. Newly created groups are appended to it.
	 * @param groups - The metadata groups that already exist for the current type.
	 * @param allGroups - All existing metadata groups, used to keep new ids unique.
	 * @param context - The com.eldanex.server.storage.StorageContext of the current task.
	 * @return the id of the last metadata group in the path.
	 * @throws BaseTeamsException If there was an error in the database layer when generating a new id for a group.
	 */
	private TeamsNumberIdentifier recursivelyAddGroupsInPath(List<String> path, List<MediaAnalysisMetadataGroup> groupsToAdd, List<MediaAnalysisMetadataGroup> groups, List<MediaAnalysisMetadataGroup> allGroups, StorageContext context) throws BaseTeamsException{
		
		TeamsNumberIdentifier parentGroupId = null;
		
		for(int index = 0; index < path.size(); index++){
			
			// This is the chain from the root down to and including the group at the current
			// index.
			List<String> parentGroupPath = path.subList(0, index + 1);
			
			MediaAnalysisMetadataGroup group = getGroupFromPath(parentGroupPath, groups);
			
			if(group == null){
				// Groups created earlier in this run are reused when they have the same name and
				// parent. This keeps shared ancestors from being created twice when several adds
				// go through the same new group.
				for(MediaAnalysisMetadataGroup groupToAdd : groupsToAdd){
					if(groupToAdd.getGroupName().equals(parentGroupPath.get(index)) && 
							((groupToAdd.getParentGroupId() == null && parentGroupId == null) || 
									(groupToAdd.getParentGroupId() != null && parentGroupId != null && 
											groupToAdd.getParentGroupId().equals(parentGroupId)))){
							
						group = groupToAdd;
						break;
					}
				}
			}
			
			if(group == null){
				
				long id;
				
				// Sequence values are drawn until one is not used by any existing group of any
				// type.
				do{
					id = SequenceUtil.getNextValueInSequence("SYS_SEQ", context.getJDBCConnection());
				}while(!isValidId(id, allGroups));
				
				group = new MediaAnalysisMetadataGroup();
				group.setGroupName(parentGroupPath.get(index));
				group.setParentGroupId(parentGroupId);
				// New groups take the task's type, which validation limits to IMAGE or VIDEO.
				group.setType(type);
				group.setEditable(true);
				
				group.setId(new TeamsNumberIdentifier(Long.valueOf(id)));
				
				groupsToAdd.add(group);
			}
			
			// The id of the found or created group becomes the parent for the next level. After
			// the loop it is the id of the deepest group.
			parentGroupId = group.getId();
		}
		
		return parentGroupId;
	}
	
	/**
	 * Checks if id is unique within allGroups.
	 * 
	 * @param id - The id to check.
	 * @param allGroups - The metadata groups.
	 * @return true if unique, false if not.
	 */
	private boolean isValidId(long id, List<MediaAnalysisMetadataGroup> allGroups){
		
		for(MediaAnalysisMetadataGroup group : allGroups){
			// The id is compared by its long value against every group, not only groups of the
			// current type.
			if(group.getId().asLong().longValue() == id){
				return false; 
			}
		}
		
		return true;
	}
		
}
