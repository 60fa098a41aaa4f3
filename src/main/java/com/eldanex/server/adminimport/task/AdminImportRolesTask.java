/*
 * Imports role definitions from parsed configuration data into the role store and returns the
 * roles it created and updated. executeTask first loads every existing feature by id. It then
 * builds the set of system feature ids, either from the supplied features marked non-custom or
 * from a fixed list of names. Next it groups each role's enabled features by role name and loads
 * the existing roles. Finally, each imported role is created if its name is new, or updated when
 * overwrite is on and the stored role is editable. The instance maps are filled during that single
 * pass.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.role.Feature;
import com.eldanex.role.Role;
import com.eldanex.role.RoleFeatureEnablement;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.role.entity.RoleStorageManager;
import com.eldanex.server.role.task.CreateUpdateRoleTask;
import com.eldanex.server.role.task.RetrieveAllFeaturesTask;
import com.eldanex.server.role.task.RetrieveRolesTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The result type is the combined list of created and updated roles; roles that are skipped do not
 * appear in it.
 */
public class AdminImportRolesTask extends AdminImportBaseTask<List<Role>>
{
	private static final Log log = LogFactory.getLog(AdminImportRolesTask.class);

	/**
	 * These three lists are the imported data as given to the constructor; executeTask reads them
	 * but does not replace them.
	 */
	List<Role> xmlRoles;
	List<RoleFeatureEnablement> xmlRoleFeatureEnablements;
	List<Feature> xmlFets;

	//[xml roleId, xml roleName]
	Map<RoleIdentifier, String> xmlRoleIdToNameMap = new HashMap<>();

	//[roleName, roleId]
	Map<String,RoleIdentifier> xmlRoleNameToIdMap = new HashMap<>();

	//[roleName, roleId]
	Map<String, RoleIdentifier> existingRoleNameToIdMap = new HashMap<>();

	//[old roleId, new roleId]
	Map<RoleIdentifier, RoleIdentifier> oldToNewRoleIdMap = new HashMap<>();


	//[roleId, List<FET>]
	Map<RoleIdentifier, List<Feature>> roleIdToFETsMap = new HashMap<>();

	//[FETid, FET]
	Map<TeamsIdentifier, Feature> fetIdToFETMap = new HashMap<>();

	/**
	 * This list is filled from the stored roles and is the list that
	 * AdminImportUtils.isDuplicateName checks each imported role name against.
	 */
	List<String> existingRoleNames = new ArrayList<>();

	//System FETs treated as known when no Features xml is supplied
	private static final String[] OBSOLETE_FEATURES = {
			"CREATIVE_REVIEW_INITIATOR",
			"CREATIVE_REVIEW_REVIEWER",
			"CREATIVE_REVIEW_HISTORY"
	};



	/**
	 * The isOverwrite flag decides whether an imported role whose name already exists replaces the
	 * stored role's features or is skipped.
	 */
	public AdminImportRolesTask(
			List<Role> roles,
			List<RoleFeatureEnablement> roleFeatureEnablements,
			List<Feature> fets,
			boolean isOverwrite )
	{
		this.xmlRoles = roles;
		this.xmlRoleFeatureEnablements = roleFeatureEnablements;
		this.xmlFets = fets;
		this.isOverwrite = isOverwrite;
	}


	@Override
	protected void validateRequestAndParameters( TaskRequest request, SecuritySession session) throws BaseTeamsException {}


	@Override
	protected TaskResult<List<Role>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// With no roles to import, the task returns an empty result before it loads any features
		// or roles.
		if( isConfigurationEmpty( xmlRoles ) )
		{
			return new TaskResult<>();
		}

		//final result data
		List<Role> addedRoles = new ArrayList<>();
		List<Role> updatedRoles = new ArrayList<>();
		List<Role> finalRoleList = new ArrayList<>();


		//[roleName, List<FET>]
		Map<String, List<Feature>> roleNameToFETsMap = new HashMap<>();

		//[FETid, FET]
		Map<TeamsIdentifier, Feature> fetIdToFETMap = new HashMap<>();

		//Get all FETs
		try
		{
			RetrieveAllFeaturesTask retrieveAllFeaturesTask = new RetrieveAllFeaturesTask( );
			// Every known feature is indexed by id, so that each enablement can be resolved to a
			// stored Feature object.
			List<Feature> existingFETs = retrieveAllFeaturesTask.execute( request, session).getResultObject();

			for(Feature fet : existingFETs)
			{
				fetIdToFETMap.put( fet.getId(), fet );
			}
		}
		catch (BaseTeamsException bte)
		{
			log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "FETs") + bte.getMessage());

			String errorText = "Error retrieving existing FETs";
			// The error text is attached to the caught exception, which is rethrown so the whole
			// import stops here.
			addErrorMessageToExceptionData(bte, errorText, true);

			throw bte;
		}

		// An id in this set marks an enablement whose feature is missing from the store as a
		// system feature, which is ignored rather than rejected.
		Set<TeamsIdentifier> xmlSystemFetIdSet = new HashSet<>();

		if( !isConfigurationEmpty( xmlFets ) )
		{
			for (Feature fet : xmlFets)
			{
				// A customFET value of "N" (in any case) marks a system feature; any other value
				// leaves the feature out of the set.
				if( fet.getCustomFET().equalsIgnoreCase("N") )
				{
					xmlSystemFetIdSet.add(fet.getId());
				}
			}
		}
		else
		{
			// With no imported features, only the fixed names are treated as system features, each
			// wrapped as a TeamsIdentifier.
			for( String obsoleteFET : OBSOLETE_FEATURES )
			{
				xmlSystemFetIdSet.add(new TeamsIdentifier(obsoleteFET));
			}
		}

		for (Role role : xmlRoles)
		{
			// If two imported roles share a name, the later role's id wins in the name-to-id map.
			xmlRoleIdToNameMap.put(role.getRoleId(), role.getName() );
			xmlRoleNameToIdMap.put(role.getName(), role.getRoleId() );
		}


		for (RoleFeatureEnablement roleFeatureEnablement : xmlRoleFeatureEnablements )
		{
			// Only enabled entries grant a feature; disabled ones are not recorded at all.
			if( roleFeatureEnablement.isEnabled() )
			{
				// Enablements are regrouped from the imported role id to the role name, because
				// roles are later matched to stored roles by name.
				String roleName = xmlRoleIdToNameMap.get(roleFeatureEnablement.getRoleId());

				List<Feature> features = null;

				if( roleNameToFETsMap.containsKey(roleName) )
				{
					features = roleNameToFETsMap.get(roleName);
				}
				else
				{
					features = new ArrayList<>();
					roleNameToFETsMap.put( roleName, features);
				}

				// An unknown feature is checked here, before any role is written, so a bad feature
				// id stops the import with nothing created. For example, a role with features A
				// and B, where B is neither stored nor a system feature, throws on B.
				Feature feature =  fetIdToFETMap.get(roleFeatureEnablement.getFeatureId());
				if(feature == null)
				{
					// A skipped system feature still leaves an entry, possibly an empty list, for
					// its role under roleNameToFETsMap.
					if( xmlSystemFetIdSet.contains( roleFeatureEnablement.getFeatureId() ) )
					{
						log.warn(String.format("WARNING -> Import Configuration -> [Type: %s] -> ignoring unknown system FET [FET: %s; Role: %s].",
								"Role", roleFeatureEnablement.getFeatureId().toString(), roleName));
						continue;
					}

					log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> unknown FET [FET: %s; Role: %s].",
							"Role", roleFeatureEnablement.getFeatureId().toString(), roleName));

					String errorText = String.format("Unable to import Roles due to a invalid Function enablement token [%s].", roleFeatureEnablement.getFeatureId().toString() );
					BaseTeamsException bte = new BaseTeamsException( "message.error.adminimport.roles-invalid-fet" , errorText );
					addErrorMessageToExceptionData( bte, errorText, false );

					throw bte;
				}

				features.add( fetIdToFETMap.get(roleFeatureEnablement.getFeatureId()) );
			}
		}


		//Retrieve existing role names
		try
		{
			RetrieveRolesTask retrieveRolesTask = new RetrieveRolesTask( );
			// Stored roles supply both the names used to detect duplicates and the ids used when
			// overwriting.
			TaskResult<Role[]> result = retrieveRolesTask.execute( request, session );
			Role[] existingRoles = result.getResultObject();

			for( Role role : existingRoles)
			{
				existingRoleNames.add(role.getName());
				existingRoleNameToIdMap.put( role.getName(), role.getRoleId() );
			}
		}
		catch (BaseTeamsException bte)
		{
			log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Roles") + bte.getMessage());

			String errorText = "Error retrieving existing Roles";
			addErrorMessageToExceptionData(bte, errorText, true);

			throw bte;
		}



		//Create roles
		for( Role role : xmlRoles )
		{
			//new
			if ( !AdminImportUtils.isDuplicateName(role.getName(), existingRoleNames) )
			{
				// A role with no enabled features is created with an empty feature list.
				List<Feature> features = new ArrayList<>();
				if (roleNameToFETsMap.containsKey(role.getName()))
				{
					features.addAll(roleNameToFETsMap.get(role.getName()));
				}


				// The imported id is kept before it is cleared so that error messages can still
				// report it.
				RoleIdentifier xmlRoleId = role.getRoleId();

				//The roleId in the xml file may not be the same id used in this database
				role.setId(null);
				try
				{
					//create role
					CreateUpdateRoleTask createTask = new CreateUpdateRoleTask(role, features);
					// The returned role, not the imported object, goes into the result, so it
					// carries whatever id the create task gives it.
					Role newRole = createTask.execute(request, session).getResultObject();
					addedRoles.add(newRole);

					log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
							"Role", newRole.getRoleId().toString(), newRole.getName()));
				}
				catch (BaseTeamsException bte)
				{
					log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
							"Role", xmlRoleId.toString(), role.getName()) + bte.getMessage());

					String errorText = String.format("Error creating Role [Id: %s; Name: %s]", xmlRoleId.toString(), role.getName());
					addErrorMessageToExceptionData(bte, errorText, true);
					throw bte;
				}
			}

			//existing
			else
			{
				// A role the store reports as non-editable is skipped even when overwrite is on.
				boolean isNonEditableRole = RoleStorageManager.getInstance().isNonEditableRole( role.getName() );

				if ( isOverwrite && !isNonEditableRole )
				{
					List<Feature> features = new ArrayList<>();

					// Both lookups are made by name. For example, imported id 5 and stored id 12
					// under the same name make the update target role 12.
					long xmlRoleId = xmlRoleNameToIdMap.get( role.getName() ).asLong();
					long existingRoleId = existingRoleNameToIdMap.get( role.getName() ).asLong();

					//This role may only have a different id - Note the role name is the same
					if(xmlRoleId != existingRoleId)
					{
						role.setId(existingRoleId);
					}

					if (roleNameToFETsMap.containsKey(role.getName()))
					{
						features.addAll( roleNameToFETsMap.get(role.getName() ) );
					}
					try
					{
						CreateUpdateRoleTask updateTask = new CreateUpdateRoleTask( role, features );
						// This uses the same task as creation; the role now carries the stored id
						// whenever the two ids differed.
						updatedRoles.add( updateTask.execute(request, session).getResultObject() );
						log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.",
								"Role", role.getRoleId().toString(), role.getName()));
					}
					catch( BaseTeamsException bte )
					{
						log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
								"Role", role.getRoleId().toString(), role.getName()) + bte.getMessage());

						String errorText = String.format("Error updating Role [Id: %s; Name: %s]", role.getRoleId().toString(), role.getName() );
						addErrorMessageToExceptionData( bte, errorText, true );

						throw bte;
					}
				}
				else
				{
					log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.",
							"FET", role.getRoleId().toString(), role.getName()));
				}
			}
		}

		// Created roles come first in the result, then updated ones, each group in the order of
		// the imported list.
		finalRoleList.addAll(addedRoles );
		finalRoleList.addAll(updatedRoles);

		TaskResult<List<Role>> result = new TaskResult<>();
		result.setResultObject( finalRoleList);

		return result;
	}

}
