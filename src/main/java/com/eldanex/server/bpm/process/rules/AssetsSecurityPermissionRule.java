package com.eldanex.server.bpm.process.rules;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.context.AssetListProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecurityPermission;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.security.task.RetrieveAssetAccessControlDescriptorsTask;
import com.eldanex.server.common.task.TaskRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

/**
 * Allows the filtering of assets by looking at thier permissions, assets the user does not have permissions on will be removed from the workflow.
 * 
 */
public class AssetsSecurityPermissionRule implements BusinessProcessRule {
	protected static final String MISSING_PERMISSION_ON_SOME_ASSETS = "MISSING_PERMISSION_ON_SOME_ASSETS";
	private static Log log = LogFactory.getLog(AssetsSecurityPermissionRule.class);
	private String permissionName = null;
	
	public BusinessProcessValidationResult filterProcessInstanceContext(ProcessInstanceContext context, TaskRequest request,SecuritySession session) throws BaseTeamsException {

		BusinessProcessValidationResult result = new BusinessProcessValidationResult();
		result.setResult(BusinessProcessFilterResultType.NO_ACCESS);

		if (context instanceof AssetListProcessContext) {
			
			AssetListProcessContext assetContext = (AssetListProcessContext) context;

			List<AssetIdentifier> assetIds = assetContext.getAssetIds();
			List<AssetIdentifier> invalidAssetIds = new ArrayList<AssetIdentifier>();

			// if there are no assets, we just leave the workflow in the default mode and return
			if (assetIds != null && assetIds.size() > 0) {
				// retrieve the asset access control map, keyed by asset id
				AssetIdMap assetIdMap = getAccessControlMap(request, session, assetIds);
				
				// if we find one asset that we can access, lets set this to true.  We will use this to see if we
				// should fail, or send warnings as we process the rules
				boolean hasOneAssetWithPermission = false;

				for (AssetIdentifier assetIdentifier : assetIds) {
					final boolean hasPermission = checkPermission(assetIdMap, assetIdentifier);
					if (hasPermission) {
						hasOneAssetWithPermission = true;
					} else {
						invalidAssetIds.add(assetIdentifier);
					}
				}

				if (hasOneAssetWithPermission) {
					// if we have invalid assets, lets return that we have warnings, but only
					// if we have one asset to process
					if (invalidAssetIds.size() > 0) {
						result.setResult(BusinessProcessFilterResultType.WARNINGS);
					} else {
						result.setResult(BusinessProcessFilterResultType.ACCESSABLE);
					}
				} else {
					// all of the assets were invalid, we fail this one.
					result.setResult(BusinessProcessFilterResultType.NO_ACCESS);
				}

				// and here we will remove the assets
				if (invalidAssetIds.size() > 0) {
					result.setMessages(new ArrayList<String>());
					result.getMessages().add(MISSING_PERMISSION_ON_SOME_ASSETS);
					log.debug("Removing Assets from context due to lack of permissions.");
					assetContext.getAssetIds().removeAll(invalidAssetIds);
				}
			} 
		} 
		return result;
	}

	protected boolean checkPermission(AssetIdMap assetIdMap, AssetIdentifier assetIdentifier) {

		AccessControlDescriptor accessControlDescriptor = (AccessControlDescriptor) assetIdMap.getAssociatedObjectForAssetId(assetIdentifier);

		boolean hasPermission = false;
		// here we need to act on the fact that access control descriptor might be null
		// if the asset id is invalid, we will just continue on and skip this one.
		if (accessControlDescriptor != null) {
			hasPermission = accessControlDescriptor.hasPermission(permissionName);
		}

		return hasPermission;
	}

	protected AssetIdMap getAccessControlMap(TaskRequest request, SecuritySession session, List<AssetIdentifier> assetIds) throws BaseTeamsException {
		// Convert the Collection of AssetIdentifiers to an array.
		AssetIdentifier[] assetIdArray = new AssetIdentifier[assetIds.size()];
		int i = 0;
		for (AssetIdentifier assetIdentifier : assetIds) {
			assetIdArray[i++] = assetIdentifier;
		}
		RetrieveAssetAccessControlDescriptorsTask accessControlTask = new RetrieveAssetAccessControlDescriptorsTask(assetIdArray);
		AssetIdMap assetIdMap = accessControlTask.execute(request, session).getResultObject();
		return assetIdMap;
	}

	public void initialize(Attributes attributes) {
		//the prefix is added here, so the configured permission name omits it.
		String permissionPrefix = "text.securityPolicy.permission.";
		permissionName = permissionPrefix + attributes.getValue("PermissionName");
		
		// Check to make sure the name was valid.
		List<SecurityPermission> permissionNameList = new SecurityPermissions().getPermissionList();
		List<String> permissionNameStringList = new ArrayList<String>();
		for (SecurityPermission securityPermission : permissionNameList) {
			permissionNameStringList.add(securityPermission.getPermissionName());
		}
		if( !permissionNameStringList.contains(permissionName)) {
			StringBuilder message = new StringBuilder();
			message.append("Invalid permission name:");
			message.append(permissionName);
			message.append(" Should be one of the following values: ");
			boolean firstPermission = true;
			for (String permission : permissionNameStringList) {
				final String permissionString = permission.substring(permissionPrefix.length());
				if (firstPermission) {
					firstPermission = false;
				} else {
					message.append(", ");
				}
				message.append(permissionString);
			}
			log.error(message.toString());
		}
	}
}
