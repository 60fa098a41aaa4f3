/*
 * Loads extra data onto a batch of asset entities and builds ImportTemplate objects from assets.
 * enforceDataLoadRequest runs up to three bulk retrievals (metadata, security policies,
 * categories). Each one executes a task with the caller's request and session, gets back an
 * AssetIdMap keyed by asset id, and writes each asset's entry onto that entity's Asset.
 * createImportTemplate reads the metadata and vocabulary term list that these loaders set, so it
 * should run after the load to carry that data. A failed retrieval throws BaseTeamsException, and
 * no later loads run.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.imprt.ImportTemplate;
import com.eldanex.asset.imprt.services.ImportTemplateDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnModelTask;
import com.eldanex.server.asset.security.task.RetrieveSecurityPoliciesForAssetsTask;
import com.eldanex.server.asset.vocabulary.task.RetrieveTermAssignmentsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.vocabulary.Term;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for building import templates and filling them out with
 * data (load metadata, security policies, categories, etc)
 * 
 *
 */
class ImportTemplateTaskHelper {

	private static final Log log = LogFactory
			.getLog(ImportTemplateTaskHelper.class);

	/**
	 * Enforces data may requested within an {@link ImportTemplateDataLoadRequest}
	 * request object
	 * 
	 * @param importTemplateDataLoadRequest
	 * @param assetEntities
	 */
	static void enforceDataLoadRequest(
			ImportTemplateDataLoadRequest importTemplateDataLoadRequest,
			AssetEntity[] assetEntities, TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
		// A null request loads nothing and leaves the entities untouched.
		if (importTemplateDataLoadRequest != null) {
			// The loads run in a fixed order: metadata, then security policies, then categories. A
			// failure throws at once, so later loads are skipped, but earlier loads have already
			// written their data onto the assets.
			if (importTemplateDataLoadRequest.isLoadMetadata()) {
				loadMetadata(assetEntities, taskRequest, securitySession);			}
			if(importTemplateDataLoadRequest.isLoadSecurityPolicies()){
				loadSecurityPolicies(assetEntities, taskRequest, securitySession);
			}			
			if (importTemplateDataLoadRequest.isLoadCategories()) {
				loadCategories(assetEntities, taskRequest, securitySession);
			
			}
		}
	}

	/**
	 * Builds a new {@link ImportTemplate} from a source {@link Asset}
	 * @param asset
	 * @return
	 */
	static ImportTemplate createImportTemplate(Asset asset){
		ImportTemplate importTemplate = new ImportTemplate();
		importTemplate.setId(asset.getAssetId().asString());
		importTemplate.setName(asset.getName());
		importTemplate.setMetadataModelId(asset.getMetadataModelId().asString());
		importTemplate.setCreatedBy(asset.getCreatorId().asString());
		importTemplate.setCreatedDate(asset.getDateCreated());
		// A missing last-updated date is carried into the template as null.
		Date updateDate = null;
		if (asset.getDateLastUpdated() != null) {
			updateDate = asset.getDateLastUpdated();
		}
		importTemplate.setUpdateDate(updateDate);
		
		// Both flags come from the asset's access control descriptor, checked against these
		// permission key strings. An asset without the edit permission gets canEdit false.
		boolean canEdit = asset.getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.MetaDataEditPermission");
		boolean canDelete = asset.getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.DeleteAssetPermission");
		importTemplate.setCanDelete(canDelete);
		importTemplate.setCanEdit(canEdit);

		// These are references to whatever the asset currently holds. If the loaders did not run
		// for this asset, the template gets whatever those fields already held.
		importTemplate.setMetadatCollection(asset.getMetadata());
		importTemplate.setSecurityPolicyList(asset.getSecurityPolicyList());
		importTemplate.setCategoryList(asset.getVocabTermList());
		return importTemplate;
	}
		

	/**
	 * Load securty policies for assets
	 * @param assets
	 * @throws BaseTeamsException 
	 */
	private static void loadSecurityPolicies(AssetEntity[] assets, TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException{
		log.trace(">>loadSecurityPolicies()");
		RetrieveSecurityPoliciesForAssetsTask loadSecurityPoliciesTask = new RetrieveSecurityPoliciesForAssetsTask(
				assets);
		TaskResult taskResult = loadSecurityPoliciesTask.execute(taskRequest, securitySession);
		// The success check comes before any asset is touched, so a failed retrieval writes no
		// policies at all.
		if(!taskResult.isResultSuccessful()){
			log.warn("Unable to load security policies");
			throw new BaseTeamsException("messsage.error.asset.cant-load-security-data", "Unable to load security policies");
		}
		// The map is keyed by asset id, so each entity is matched by its asset's id rather than by
		// its position in the array.
		AssetIdMap securityMap = (AssetIdMap)taskResult.getResultObject();
		for(int i=0; i<assets.length; i++){
			SecurityPolicy[] securityPolicies = (SecurityPolicy[])securityMap.getAssociatedObjectForAssetId(assets[i].getAsset().getAssetId());
			// An asset with no entry in the map gets an empty array instead of null. For example,
			// with three assets and policies found for only two, the third gets a zero-length
			// array.
			if(securityPolicies==null){
				securityPolicies = new SecurityPolicy[0];
			}
			assets[i].getAsset().setSecurityPolicies(securityPolicies);
		}
		log.trace("<<loadSecutityPolicies()");
	}
	
	/**
	 * Loads metadata collections for a set of assets
	 * 
	 * @param assets
	 * @throws BaseTeamsException 
	 */
	private static void loadMetadata(AssetEntity[] assets, TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>loadMetadata()");
		RetrieveMetadataBasedOnModelTask mdTask = new RetrieveMetadataBasedOnModelTask(assets);
		TaskResult taskResult = mdTask.execute(taskRequest,securitySession);
		if(!taskResult.isResultSuccessful()){
			log.warn("Unable to load metadata");
			// The bulk result details are passed into the exception, so the caller sees the
			// per-item failures rather than only the summary message.
			throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114","Unable to load metadata ",
					taskResult.getResultDetails());
		}
		AssetIdMap<MetadataModel> metadataModelMap = (AssetIdMap)taskResult.getResultObject();
		for(int i=0; i<assets.length; i++){
			// Unlike the security policy load, there is no default here. An asset missing from the
			// map has its metadata set to null.
			MetadataCollection md = (MetadataCollection)metadataModelMap.getAssociatedObjectForAssetId(assets[i].getAsset().getAssetId());
			assets[i].getAsset().setMetadata(md);
		}
		log.trace("<<loadMetadata()");
	}

	/**
	 * Load categorieis for assets
	 * @param assets
	 */
	private static void loadCategories(AssetEntity[] assets, TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>loadCategories()");
		RetrieveTermAssignmentsTask rtat = new RetrieveTermAssignmentsTask(assets, true);
		// This is the third and last load. A failure here leaves the metadata and security
		// policies already written on the assets.
		TaskResult taskResult = rtat.execute(taskRequest, securitySession);
		if(!taskResult.isResultSuccessful()){
			log.warn("Unable to load categories");
			throw new BaseTeamsException("messsage.error.asset.cant-load-terms", "Unable to load categories");
		}
		AssetIdMap vocabMap = (AssetIdMap)taskResult.getResultObject();
		for(int i=0; i<assets.length; i++){
			// An asset with no term assignments in the map gets a null category list, not an empty
			// one.
			List<Term> categoryList = (List)vocabMap.getAssociatedObjectForAssetId(assets[i].getAsset().getAssetId());
			assets[i].getAsset().setVocabTermList(categoryList);
		}
		log.trace("<<loadCategories()");
	}
}
