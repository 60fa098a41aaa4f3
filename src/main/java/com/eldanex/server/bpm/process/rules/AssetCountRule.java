/*
 * Checks that the selection in an asset list context holds an allowed number of plain assets and
 * of folders. initialize reads four optional integer bounds from XML attributes and must run
 * before filterProcessInstanceContext. That method fetches the selected entities, counts
 * ContainerEntity instances as folders and the rest as assets, and compares each count with its
 * bound. Each violated bound sets NO_ACCESS and appends its own message key.
 */
package com.eldanex.server.bpm.process.rules;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.context.AssetListProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.container.entity.ContainerEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

/**
 * Simple filter class used to filter out the minimum and maximum number of assets or folders that must exist in the selected list.
 * 
 */
public class AssetCountRule implements BusinessProcessRule {

	/**
	 * Message keys appended to the result, one per violated bound; callers receive these strings
	 * as they are.
	 */
	protected static final String SELECTION_DOSE_NOT_SATISIFY_MIN_ASSETS = "SELECTION_DOSE_NOT_SATISIFY_MIN_ASSETS";
	protected static final String SELECTION_EXCEEDS_MAX_ASSETS = "SELECTION_EXCEEDS_MAX_ASSETS";
	protected static final String SELECTION_DOSE_NOT_SATISIFY_MIN_FOLDERS = "SELECTION_DOSE_NOT_SATISIFY_MIN_FOLDERS";
	protected static final String SELECTION_EXCEEDS_MAX_FOLDERS = "SELECTION_EXCEEDS_MAX_FOLDERS";
	/**
	 * Attribute names that initialize reads from the rule's configuration.
	 */
	private static final String MIN_ASSETS = "MinAssets";
	private static final String MAX_ASSETS = "MaxAssets";
	private static final String MIN_FOLDERS = "MinFolders";
	private static final String MAX_FOLDERS = "MaxFolders";

	private static Log log = LogFactory.getLog(AssetCountRule.class);
	
	/**
	 * A bound below zero switches the matching check off, and -1 is the default; 0 is a real
	 * bound, so a maxFolders of 0 forbids any folder.
	 */
	private int minAssets;
	private int maxAssets;
	private int minFolders;
	private int maxFolders;

	public BusinessProcessValidationResult filterProcessInstanceContext(ProcessInstanceContext context, TaskRequest request,SecuritySession session) throws BaseTeamsException {
		// initially set the result to be ACCESSABLE, in our checks below, we will set it to NO_ACCESS if
		// our rule requirements are invalidated.
		BusinessProcessValidationResult result = new BusinessProcessValidationResult();
		result.setResult(BusinessProcessFilterResultType.ACCESSABLE);

		// Other context types skip all checks and keep ACCESSABLE.
		if (context instanceof AssetListProcessContext) {
			@SuppressWarnings({ "unchecked" })
			AssetListProcessContext<ProcessInstanceContext> assetContext = (AssetListProcessContext) context;
			List<AssetIdentifier> assetIdList = assetContext.getAssetIds();
			//retrieve each of the assets
			AssetEntity[] assets = retrieveAssetEntities(request, session, assetIdList);
			
			int countOfAssets = 0;
			int countOfFolders = 0;
			// Example: two documents and one folder give countOfAssets 2 and countOfFolders 1;
			// with MaxFolders 0 and the other bounds unset, only the folder maximum fails.
			for (AssetEntity assetEntity : assets) {
				//check to see if it is a folder
				if (assetEntity instanceof ContainerEntity) {
					countOfFolders++;
				} else {
					countOfAssets++;
				}
			}

			//check minimum and maximum assets
			if (minAssets > -1 && minAssets > countOfAssets) {
				result.setResult(BusinessProcessFilterResultType.NO_ACCESS);
				addMessage(SELECTION_DOSE_NOT_SATISIFY_MIN_ASSETS, result);
			}
			// The checks are independent rather than else-if, so a selection can fail several
			// bounds and gather one message per failure; a minimum larger than its maximum makes
			// that pair fail for every count.
			if (maxAssets > -1 && maxAssets < countOfAssets) {
				result.setResult(BusinessProcessFilterResultType.NO_ACCESS);
				addMessage(SELECTION_EXCEEDS_MAX_ASSETS, result);
			}

			//check minimum and maximum folders
			if (minFolders > -1 && minFolders > countOfFolders) {
				result.setResult(BusinessProcessFilterResultType.NO_ACCESS);
				addMessage(SELECTION_DOSE_NOT_SATISIFY_MIN_FOLDERS, result);
			}
			if (maxFolders > -1 && maxFolders < countOfFolders) {
				result.setResult(BusinessProcessFilterResultType.NO_ACCESS);
				addMessage(SELECTION_EXCEEDS_MAX_FOLDERS, result);
			}
		}

		return result;
	}

	/**
	 * Runs RetrieveAssetsTask for the given ids with the caller's request and session; because it
	 * is protected, a subclass can override it to supply entities another way.
	 */
	protected AssetEntity[] retrieveAssetEntities(TaskRequest request, SecuritySession session, List<AssetIdentifier> assetIdList) throws BaseTeamsException {
		// Queries and builds out a collection of AssetEntity.
		RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask(assetIdList);
		AssetEntity[] assets = retrieveAssetsTask.execute(request, session).getResultObject();
		return assets;
	}

	/**
	 * Must be called before filtering. Until then all four bounds are 0, which requires nothing
	 * but forbids any asset or folder.
	 */
	public void initialize(Attributes attributes) {
		minAssets = getIntFromAttributes(attributes, MIN_ASSETS);
		maxAssets = getIntFromAttributes(attributes, MAX_ASSETS);
		minFolders = getIntFromAttributes(attributes, MIN_FOLDERS);
		maxFolders = getIntFromAttributes(attributes, MAX_FOLDERS);
	}

	private int getIntFromAttributes(Attributes attributes, String name) {
		//default to -1 when the attribute is missing or not a number, which disables the check
		int result = -1;
		String stringValue = attributes.getValue(name);
		// A parse failure is only logged at debug level, so a mistyped bound goes unnoticed unless
		// debug logging is on.
		if (stringValue != null) {
			try {
				result = Integer.valueOf(stringValue);
				if(log.isDebugEnabled()) {
					log.debug("Initializing value of: " + name + " to " + stringValue);
				}
			} catch (NumberFormatException e) {
				log.debug("Unable to parse value for " + name + ": " + stringValue);
			}
		}
		return result;
	}

	private void addMessage(String message, BusinessProcessValidationResult result) {
		// Creates the list on the first failure, so later failures in the same call append to it
		// rather than replacing earlier messages.
		if (result.getMessages() == null) {
			result.setMessages( new ArrayList<String>());
		}
		result.getMessages().add(message);
	}

}
