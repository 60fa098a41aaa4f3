package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.task.AddBrandConfiugrationTask;
import com.eldanex.server.branding.task.RetrieveAllBrandConfigurationTask;
import com.eldanex.server.branding.task.UpdateBrandConfigurationTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task responsible for adding or updating Branding items for imported Branding configuration. 
 * 
 * The IDs of the Brandings in the XML are cleared before adding, because new Brandings
 * get their own IDs.
 * Name is the only unique identifier for a Branding. So based on the name whether to add or to update.
 * 
 * An exception is thrown when a Branding add or update fails. If the operation is successful
 * then a message is sent to all nodes to sync the Branding files.
 * 
 */
public class AdminImportBrandingsTask 
						extends AdminImportBaseTask<List<Branding>>
{
	/**
	 * Adds each imported Branding whose name is new, and updates or skips one whose name already
	 * exists, depending on isOverwrite.
	 */
	private static final Log  log = LogFactory.getLog(AdminImportBrandingsTask.class);
	
	/*
	 * MessageType of the message sent to all nodes to sync the branding files
	 */
	public static final String SYNC_BRANDING_MESSAGE_TYPE = "Sync Branding on all Nodes";
	
	/**
	 * Entries are changed in place: ids are cleared on add and replaced by the stored id on
	 * overwrite.
	 */
	List<Branding> XMLbrandingList = new ArrayList<Branding>();
	boolean isNeedBackup;
	int jobId;
		
	public AdminImportBrandingsTask(List<Branding> brandingList, int jobId, boolean isNeedOverwrite, 
										boolean isBackupExistingBranding) {
		this.XMLbrandingList = brandingList;
		this.jobId = jobId;
		this.isOverwrite = isNeedOverwrite;
		this.isNeedBackup = isBackupExistingBranding; 
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession)
            throws BaseTeamsException
	{
		assertParameterNotNull("brandingList", XMLbrandingList);
	}
	
	@Override
	protected TaskResult<List<Branding>> executeTask(TaskRequest request, SecuritySession securitySession) 
			throws BaseTeamsException
    {
		//if XML does not contain any branding, then skip remaining code
		if(super.isConfigurationEmpty(XMLbrandingList)) {
			return new TaskResult<List<Branding>>();
		}
		
		List<Branding> addedBrandings = new ArrayList<Branding>();
		List<Branding> updatedBrandings = new ArrayList<Branding>();
		List<Branding> finalBrandingList = new ArrayList<Branding>();
		
		/*
		 * fetching existing Brandings so that we will be able to check whether to add
		 * or to update
		 */
		List<String> existingBrandingNames = new ArrayList<String>();
		// Case-insensitive so that a lookup by name finds the stored Branding whatever the case of
		// the imported name.
		Map<String, TeamsIdentifier> existingBrandNameToIdMap = new TreeMap<String, TeamsIdentifier>(String.CASE_INSENSITIVE_ORDER);
		List<Branding> existingBrandingObjects = null;
		try {
			RetrieveAllBrandConfigurationTask retrieveBrandingTask = new RetrieveAllBrandConfigurationTask();
			
			TaskResult<List<Branding>> result = retrieveBrandingTask.execute(request, securitySession);
			existingBrandingObjects = result.getResultObject();
		} catch (BaseTeamsException bte) {
			log.error(String.format(IMPORT_GET_ALL_ERROR, "Brandings") + bte.getMessage());
			
			String errorText = "Error retrieving existing Brandings";
			
			addErrorMessageToExceptionData(bte, errorText, true);
			
			throw bte;
		}
		
		// A null or empty result means every imported Branding will be added.
		if(existingBrandingObjects!=null && existingBrandingObjects.size()>0) {
			for(Branding existingBranding : existingBrandingObjects) {
				existingBrandingNames.add(existingBranding.getName());
				existingBrandNameToIdMap.put(existingBranding.getName(), existingBranding.getId());
			}
		}
		
		/*
		 * fetching completes
		 */
		
		/*
		 * ADDING Brandings
		 */
		for(Branding branding : XMLbrandingList) {
			// Any failure below rethrows at once, so Brandings processed earlier in the loop stay
			// added or updated.
			if(!AdminImportUtils.isDuplicateName(branding.getName(), existingBrandingNames)) {
				//create new branding; keep the id from XML for error reporting
				TeamsIdentifier xmlBrandId = branding.getId();
				try {
					
				  	/*
				  	 * the id from XML is cleared, a new one is assigned when the Branding is inserted
				  	 */
					branding.setId(null);
				  	AddBrandConfiugrationTask addBrandConfiugrationTask = new AddBrandConfiugrationTask(branding);
					
					addBrandConfiugrationTask.execute(request, securitySession);
					addedBrandings.add(branding);
					// Relies on the add task having set a new id on the branding object; the XML
					// id was cleared above.
					log.info(String.format(IMPORT_INFO_NEW, "Branding", branding.getId().toString(), branding.getName()));
				} catch (BaseTeamsException bte) {
					log.error(String.format(IMPORT_ERROR, "Branding", xmlBrandId.toString(), branding.getName()) + bte.getMessage());
					
					String errorText = String.format("Error creating Branding [Id: %s; Name: %s]", xmlBrandId.toString(), branding.getName());
					
					addErrorMessageToExceptionData(bte, errorText, true);
					
					throw bte;
				}
				
			} else { 							//Branding with same name already exist
				 if(isOverwrite) {
				 	
					//user wants to update the branding
					TeamsIdentifier xmlBrandId = branding.getId();
					
					
					/*
					 * copying Branding id from existing db row and updating it in XML
					 * so that when update, we find this branding row in db and updated
					 */
					TeamsIdentifier existingBrandId = existingBrandNameToIdMap.get(branding.getName());
					// An imported Branding with an existing name and no id gets the stored id.
					if(xmlBrandId == null || !xmlBrandId.equalsId(existingBrandId)) {
						branding.setId(existingBrandId);
					}
					
					try
					{ 
						UpdateBrandConfigurationTask updateBrandConfigurationTask = new UpdateBrandConfigurationTask(branding);
						updateBrandConfigurationTask.execute(request, securitySession);
						updatedBrandings.add(branding);
						log.info(String.format(IMPORT_INFO_OVERWRITE, "Branding", branding.getId().toString(), branding.getName()));
					}	
					catch (BaseTeamsException bte)
					{
						log.error(String.format(IMPORT_ERROR, "Branding", branding.getId().toString(), branding.getName()) + bte.getMessage());
						
						String errorText = String.format("Error update Branding [Id: %s; Name: %s]", branding.getId().toString(), branding.getName());
						
						addErrorMessageToExceptionData(bte, errorText, true);
						
						throw bte;
					}
				}//if(isOverwrite)
				 else{
					//user wants to skip
					log.info(String.format(IMPORT_INFO_SKIP, "Branding", String.valueOf(branding.getId()), branding.getName()));
				 }
			}//else ends
			
		}//for loop ends
		
		// Added Brandings come first, then updated ones; skipped Brandings are not in the result.
		finalBrandingList.addAll(addedBrandings);
		finalBrandingList.addAll(updatedBrandings);
		
		TaskResult<List<Branding>> result = new TaskResult<List<Branding>>();
		result.setResultObject(finalBrandingList);
		
		// Sent even when every Branding was skipped; a send failure fails the whole task although
		// the database changes are already made.
		try {
			//sending message to other nodes
			super.notifyToSyncAllNodes(securitySession, SYNC_BRANDING_MESSAGE_TYPE, MessageConstants.WebAdminSyncNodeTaskEnum.SYNC_BRANDING.toString());
		}catch(BaseTeamsException | IOException e) {			//sending message to jms to stage Branding files failed
			log.error("Error while sending message to all nodes to stage branding files, please check all nodes for missing branding files."+e.getMessage());
			throw new BaseTeamsException("message.error.adminimport.send-jms-message", e.getMessage());
		}

		return result;
		
    }
	
}
