package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.services.MetadataAdminServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds or replaces one cascading group in the current configuration and writes the whole
 * configuration back as the work in progress file.
 */
public class SaveCascadingGroupWIPTask //changes within a cascading group
	extends MetadataWorkInProgressTask{

	//////// static /////////
	
	private static final Log log = LogFactory.getLog(SaveCascadingGroupWIPTask.class);
	
	//////// members ///////
	
	private CascadingGroup _group = null;
	private boolean _isNew;
	
	//////// methods /////////

	public SaveCascadingGroupWIPTask(
			CascadingGroup group,
			boolean isNew){
		_group = group;
		_isNew = isNew;
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		// A null group does nothing, and no file is written.
		if(_group != null){
			_group.getId();
			
			//get the content and deserialize to MetadataConfiguration xml
			MetadataConfiguration config = 
				MetadataAdminServices.getInstance().retrieveMetadataConfiguration(
					session, false, false);
			
			//make the change to the xml
			CascadingGroup[]allGroups = config.getCascadingGroups();
			ArrayList<CascadingGroup> newGroups = null;
			
			// A new group is appended even if a group with the same id already exists, so
			// duplicates are not rejected.
			if(_isNew){
				//if the group is new, add to the config
				if(allGroups != null){
					newGroups = new ArrayList<CascadingGroup>(Arrays.asList(allGroups));
				}else{
					newGroups = new ArrayList<CascadingGroup>();
				}
				
				newGroups.add(_group);
				
				// Replacing the array is required because an array from Arrays.asList cannot grow.
				config.setCascadingGroups(newGroups.toArray(new CascadingGroup[newGroups.size()]));
			}else if(allGroups != null){
				//if the group exists, find it and replace it.
				for(int i = 0; i < allGroups.length; i++){
					if(allGroups[i].getId().equals(_group.getId())){
						allGroups[i] = _group;
						break;
					}
				}
			}
			
			//serialize the xml back to the work in progress
			String xmlString = JaxbSerializationUtil.serializeObjectToString(config);
			MetadataAdminServices.getInstance().saveMetadataWorkInProgress(
					xmlString,
					session);
		}
		
		log.trace("<<executeTask()");
		
		return new TaskResult();
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}
	
}
