/*
 * Imports link types parsed from an XML configuration, creating each type whose id and name are
 * both new and, when overwrite is on, updating editable types whose id already exists. The
 * constructor stores the input list and flag, and validation only rejects a null list. executeTask
 * loads the stored types once into lookups for ids, names, names by id and editability by id, then
 * makes two passes over the input. The first pass handles types without a reciprocal link type and
 * defers the rest. The second pass handles the deferred types after checking that each one's
 * reciprocal is among the created, stored or deferred types. Any conflict or task failure throws
 * at once, and the result lists created types followed by updated ones.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.links.task.RetrieveLinkTypesTask;
import com.eldanex.server.links.task.SaveNewLinkTypeTask;
import com.eldanex.server.links.task.UpdateLinkTypeTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Import and update Link Types, logic that the server uses when reading the XML file and
 * creating/updating Link Types.
 */
public class AdminImportLinkTypesTask
		 extends AdminImportBaseTask<List<LinkType>>
{
	List<LinkType> newLinkTypes = new ArrayList<>();
	List<LinkType> updateLinkTypes = new ArrayList<>();
	/**
	 * Input list read by both passes of executeTask; the constructor replaces this empty list with
	 * its argument, which may be null until validateRequestAndParameters rejects it.
	 */
	List<LinkType> XMLLinkTypes = new ArrayList<>();
	private static final Log log = LogFactory.getLog(AdminImportLinkTypesTask.class);

	/**
	 * Contructor
	 * @param linkTypes
	 * @param isOverwrite
	 */
	public AdminImportLinkTypesTask(List<LinkType> linkTypes, boolean isOverwrite) 
	{
		this.XMLLinkTypes = linkTypes;
		// Decides whether an input type whose id is already known gets updated or only logged as
		// skipped.
		this.isOverwrite = isOverwrite;
	}
		
	/**
	 * Validate the request parameters.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
				  throws BaseTeamsException
	{
		// Check for null parameters
		assertParameterNotNull("linkTypes", XMLLinkTypes);
	}

	/**
	 * Create/Update the Link Types. Return the list of created and updated link types from XML.
	 */
	@Override
	protected TaskResult<List<LinkType>> executeTask(TaskRequest request, SecuritySession session)
		      throws BaseTeamsException
	{
		// quick check to see if the configuration element
		// exists.  if not, then we don't need to do anything
		if ( isConfigurationEmpty(XMLLinkTypes) )
		{
			// Nothing is created or updated, and this result carries no result object, unlike the
			// normal path, which always sets a list.
			return new TaskResult<>();
		}	

		// Created types in processing order; they feed the reciprocal pool, the lookups and the
		// final result.
		List<LinkType> addedLinkTypes = new ArrayList<>();
		List<LinkType> updatedLinkTypes = new ArrayList<>();
		List<LinkType> finalLinkTypeList = new ArrayList<>();	
		// Replaced below by the retrieved types; these also join the pool searched for reciprocal
		// ids.
		List<LinkType> existingLinkTypes = new ArrayList<>();
		// Types deferred by the first pass because they name a reciprocal link type.
		List<LinkType> xmlReciprocalLinkTypeList = new ArrayList<>();
		// These four lookups start from the stored types and gain each type created during the
		// import, so an id or name repeated later in the same XML counts as a duplicate.
		List<TeamsIdentifier> existingLinkTypeIds = new ArrayList<>();
		List<String> existingLinkTypeNames = new ArrayList<>();
		Map<TeamsIdentifier, String> linkTypeIdToNameMap = new HashMap<>();
		Map<TeamsIdentifier, Boolean> linkTypeIdToEditableMap = new HashMap<>();

		// retrieve all link types for duplicate comparison
		try
		{
			RetrieveLinkTypesTask retrieveLinkTypesTask = new RetrieveLinkTypesTask();
			// The retrieval task yields an array; it is wrapped as a list so it can be looped here
			// and merged into the reciprocal pool later.
			existingLinkTypes = Arrays.asList(retrieveLinkTypesTask.execute(request, session).getResultObject());
			for (LinkType linkType : existingLinkTypes)
			{
				existingLinkTypeIds.add(linkType.getId());
				existingLinkTypeNames.add(linkType.getName());
				linkTypeIdToNameMap.put(linkType.getId(), linkType.getName());
				linkTypeIdToEditableMap.put(linkType.getId(), linkType.isEditable());
			}

		}
		catch(BaseTeamsException bte)
		{
			// If the stored types cannot be read, no duplicate checks are possible, so the import
			// stops before any input entry is processed.
			log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Link Types") + bte.getMessage());
			String errorText = "Error retrieving existing Link Types";
			addErrorMessageToExceptionData(bte, errorText, true);
			throw bte;
		}

		// import link types
		log.debug("Number of Link Types = " + XMLLinkTypes.size());
		// Entries are handled in XML order, and a failure on one entry leaves the earlier entries
		// already passed to the create or update tasks.
		for (LinkType linkType : XMLLinkTypes)
		{			
			// link types with a reciprocal link type are processed later
			if (linkType.getReciprocalLinkTypeId() != null && linkType.getReciprocalLinkTypeId().toString().length() > 0)
			{
				// add to list for processing later
				xmlReciprocalLinkTypeList.add(linkType);
				// A reciprocal id that is null, or whose text is empty, counts as none. Deferred
				// entries get no id or name check here; the second pass applies those checks.
				continue;
			}
			
			// check for duplicate guid
			if (!AdminImportUtils.isDuplicateTeamId(linkType.getId(), existingLinkTypeIds))
			{	
				
					// check for duplicate names
				if (!AdminImportUtils.isDuplicateName(linkType.getName(), existingLinkTypeNames))
				{		
					try
					{	
						// Create path: reached only when neither the id nor the name matches a
						// stored type or one created earlier in this import.
						SaveNewLinkTypeTask createLinkTypeTask = new SaveNewLinkTypeTask(linkType);
						createLinkTypeTask.execute(request, session);
						addedLinkTypes.add(linkType);				
						// Recording the new type at once means a second XML entry with the same id
						// goes to the update or skip branch instead of a second create, and one
						// with the same name hits the name conflict below.
						existingLinkTypeIds.add(linkType.getId());
						existingLinkTypeNames.add(linkType.getName());
						linkTypeIdToNameMap.put(linkType.getId(), linkType.getName());
						linkTypeIdToEditableMap.put(linkType.getId(), linkType.isEditable());
						log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.", "Link Type", linkType.getId().toString(), linkType.getId().toString()));
					}
					catch(BaseTeamsException bte)
					{
						log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Link Type", linkType.getId().toString(), linkType.getId().toString()) + bte.getMessage());
						String errorText = String.format("Error creating Link Type [Id: %s]", linkType.getId().toString());
						addErrorMessageToExceptionData(bte, errorText, true);
						throw bte;
					}
				}
				else
				{
					// A new id whose name is already taken stops the whole import. The exception
					// is built here, so false is passed, while the catch blocks that rethrow task
					// failures pass true.
					log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", "Link Type", linkType.getId().toString(), linkType.getName()));
					String errorText = String.format("Unable to create Link Type [Id: %s; Name: %s] due to a name conflict. Link Type names must be unique.", linkType.getId().toString(), linkType.getName()); 
					BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
					addErrorMessageToExceptionData(bte, errorText, false);
					throw bte;
				}
			}
			else
			{
				
					// The id is either stored or was created earlier in this import; without
					// overwrite the entry is only logged and left out of the result.
					if (isOverwrite)
				{	
					// Changing the name requires a  name conflict check
					if(!linkType.getName().equalsIgnoreCase(linkTypeIdToNameMap.get(linkType.getId())))
					{
						
					if (AdminImportUtils.isDuplicateName(linkType.getName(), existingLinkTypeNames))
					{
						log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", "Link Type", linkType.getId().toString(), linkType.getName()));
						String errorText = String.format("Unable to update Link Type [Id: %s; Name: %s] due to a name conflict. Link Type names must be unique.", linkType.getId().toString(), linkType.getName()); 
						BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
						addErrorMessageToExceptionData(bte, errorText, false);
						throw bte;
					}	
				}
					// Only editable types may be updated. A stored type with isEditable false
					// throws instead of being skipped. For a type created earlier in this import,
					// the value comes from that XML entry.
					if((linkTypeIdToEditableMap.get(linkType.getId())))
					{
					try
					{					
						UpdateLinkTypeTask updateLinkTypeTask = new UpdateLinkTypeTask(linkType);
						updateLinkTypeTask.execute(request, session);
						updatedLinkTypes.add(linkType);
						log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.", "Link Type", linkType.getId().toString(), linkType.getId().toString()));
					}
					catch(BaseTeamsException bte)
					{
						log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Link Type", linkType.getId().toString(), linkType.getId().toString()) + bte.getMessage());
						String errorText = String.format("Error updating Link Type [Id: %s]", linkType.getId().toString());
						addErrorMessageToExceptionData(bte, errorText, true);
						throw bte;
					}
					}
					else
					{
						log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Link Type", linkType.getId().toString(), linkType.getName()));
						String errorText = String.format("Unable to update Link Type [Id: %s; Name: %s] invalid Link Type. Can not update dafault Link Types.", linkType.getId().toString(), linkType.getName()); 
						BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
						addErrorMessageToExceptionData(bte, errorText, false);
						throw bte;
					}
					
				}
				else
				{
					// Skipped entries appear in neither the created nor the updated list.
					log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.", "Link Type", linkType.getId().toString(), linkType.getId().toString()));
				}
			}
		}

		// deal with reciprocal Link Type
		// their reciprocal Link Types must exist before they are imported
		if (xmlReciprocalLinkTypeList.size() > 0)
		{
			// create a list of all possible Link Types
			// new Link Type list from before, existing db list, new from XML list
			List<LinkType> alllLinkTypes = new ArrayList<>();
			// The pool holds created, stored and all deferred types, so a deferred type may name
			// another deferred type as its reciprocal regardless of order. For example, if A and B
			// point at each other, both find their reciprocal here before either is saved.
			alllLinkTypes.addAll(addedLinkTypes);
			alllLinkTypes.addAll(existingLinkTypes);
			alllLinkTypes.addAll(xmlReciprocalLinkTypeList);
			
			// compile the new list of names and ids
			for (LinkType addedLinkType : addedLinkTypes)
			{
				// The added types were already recorded when they were created, so this re-adds
				// them: the map entries keep the same values and the lists gain repeat entries.
				existingLinkTypeIds.add(addedLinkType.getId());
				existingLinkTypeNames.add(addedLinkType.getName());
				linkTypeIdToNameMap.put(addedLinkType.getId(), addedLinkType.getName());
				linkTypeIdToEditableMap.put(addedLinkType.getId(), addedLinkType.isEditable());
			}

			// loop through reciprocal link types and importing them
			for (LinkType linkType : xmlReciprocalLinkTypeList)
			{
				// verify the reciprocal link type exists
				boolean hasReciprocalType = false;
				// Each pool entry is compared with equalsId; the scan does not stop at a match,
				// and the flag only ever changes from false to true.
				for (LinkType allLinkType : alllLinkTypes)
				{
					if (allLinkType.getId().equalsId(linkType.getReciprocalLinkTypeId()))
					{
						hasReciprocalType = true;
					}
				}

				// perfrom the import
				if (hasReciprocalType)
				{
						
					// Second pass. The same create, update and skip rules apply as in the first
					// pass. Types created earlier in this loop are added to addedLinkTypes and to
					// the lookup lists, so later entries in this loop see them as existing.
					if (!AdminImportUtils.isDuplicateTeamId(linkType.getId(), existingLinkTypeIds))
					{
						// check for duplicate names
						if (!AdminImportUtils.isDuplicateName(linkType.getName(), existingLinkTypeNames))
						{	
							try
							{	
								SaveNewLinkTypeTask createLinkTypeTask = new SaveNewLinkTypeTask(linkType);
								createLinkTypeTask.execute(request, session);
								addedLinkTypes.add(linkType);
								existingLinkTypeIds.add(linkType.getId());
								existingLinkTypeNames.add(linkType.getName());
								linkTypeIdToNameMap.put(linkType.getId(), linkType.getName());
								linkTypeIdToEditableMap.put(linkType.getId(), linkType.isEditable());
								log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.", "Link Type", linkType.getId().toString(), linkType.getId().toString()));	
							}
							catch(BaseTeamsException bte)
							{
								log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Link Type", linkType.getId().toString(), linkType.getId().toString()) + bte.getMessage());
								String errorText = String.format("Error creating Link Type [Id: %s]", linkType.getId().toString());
								addErrorMessageToExceptionData(bte, errorText, true);
								throw bte;
							}
						}
						else
						{
							log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", "Link Type", linkType.getId().toString(), linkType.getName()));
							String errorText = String.format("Unable to create Link Type [Id: %s; Name: %s] due to a name conflict. Link Type names must be unique.", linkType.getId().toString(), linkType.getName()); 
							BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
							addErrorMessageToExceptionData(bte, errorText, false);
							throw bte;
						}
					}
					else
					{
						
							// Same overwrite rules as the first pass: a rename is checked for name
							// conflicts, then the stored editable flag decides between update and
							// exception.
							if (isOverwrite)
						{	
							// Changing the name requires a  name conflict check
							if(!linkType.getName().equalsIgnoreCase(linkTypeIdToNameMap.get(linkType.getId())))
							{
							if (AdminImportUtils.isDuplicateName(linkType.getName(), existingLinkTypeNames))
							{
								log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", "Link Type", linkType.getId().toString(), linkType.getName()));
								String errorText = String.format("Unable to update Link Type [Id: %s; Name: %s] due to a name conflict. Link Type names must be unique.", linkType.getId().toString(), linkType.getName()); 
								BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
								addErrorMessageToExceptionData(bte, errorText, false);
								throw bte;
							}	
						}
							if((linkTypeIdToEditableMap.get(linkType.getId())))
							{
							try
							{					
								UpdateLinkTypeTask updateLinkTypeTask = new UpdateLinkTypeTask(linkType);
								updateLinkTypeTask.execute(request, session);	
								updatedLinkTypes.add(linkType);
								log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.", "Link Type", linkType.getId().toString(), linkType.getId().toString()));
							}
							catch(BaseTeamsException bte)
							{
								log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Link Type", linkType.getId().toString(), linkType.getId().toString()) + bte.getMessage());
								String errorText = String.format("Error updating Link Type [Id: %s]", linkType.getId().toString());
								addErrorMessageToExceptionData(bte, errorText, true);
								throw bte;
							}
							}
							else
							{
								log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Link Type", linkType.getId().toString(), linkType.getName()));
								String errorText = String.format("Unable to update Link Type [Id: %s; Name: %s] invalid Link Type. Can not update dafault Link Types.", linkType.getId().toString(), linkType.getName()); 
								BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
								addErrorMessageToExceptionData(bte, errorText, false);
								throw bte;
							}
							
						}
						else
						{
							// Without overwrite, a deferred entry whose id is already known is
							// logged and left out of the result, as in the first pass.
							log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.", "Link Type", linkType.getId().toString(), linkType.getId().toString()));
						}
					}
				}
				else
				{
					// Reached when no created, stored or deferred type has the reciprocal id.
					// Deferred entries after this one are never processed, while those before it
					// have already been passed to the create or update tasks.
					log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Link Type", linkType.getId().toString(), linkType.getName()));
					String errorText = String.format("Unable to create Link Type [Id: %s; Name: %s] due to an invalid Reciprocal Link Type. Reciprocal Link Types must already exist.", linkType.getId().toString(), linkType.getName()); 
					BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
					addErrorMessageToExceptionData(bte, errorText, false);
					throw bte;
				}
			}
		}
		
		// return full updated Link Type list
		finalLinkTypeList.addAll(addedLinkTypes);
		// The result holds created types first and then updated ones. Within each group,
		// first-pass entries come before second-pass entries, each in XML order.
		finalLinkTypeList.addAll(updatedLinkTypes);
		TaskResult<List<LinkType>> result = new TaskResult<>();
		result.setResultObject(finalLinkTypeList);
		return result;
	}
}
