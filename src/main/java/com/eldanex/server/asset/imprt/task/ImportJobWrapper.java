/*
 * Holds the state of one import run: the request and session it was created with, the assets being
 * imported split into new and check-in lists, and lookup data loaded from the server on demand.
 * Assets enter through addNewAsset or addCheckinAsset, which also append to a combined list, so
 * getAllAssetList stays the union of the two. Lookups such as the field map, MIME types, security
 * policies, link types, models and metadata profiles run their retrieval task with the stored
 * request and session the first time they are asked for, then return the cached object. The
 * getters for lists and sets hand out the live collections, so changes made by callers are seen by
 * the wrapper.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.MimeTypes;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.RetrieveAllMimeTypesTask;
import com.eldanex.server.links.task.RetrieveLinkTypesTask;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.legacy.task.LegacyRetrieveLegacyIdToModelIdMapTask;
import com.eldanex.server.metadata.task.RetrieveFieldMapTask;
import com.eldanex.server.metadata.task.RetrieveModelsTask;
import com.eldanex.server.security.task.RetrieveMemberEditableSecurityPoliciesTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * A helper class used during import processing.
 * 
 * 
 */
class ImportJobWrapper {

	private TaskRequest _request;
	private SecuritySession _session;
	private ImportJob _importJob;
	/**
	 * New and check-in assets each go in their own list and also in _allAssetList; the add and
	 * remove methods below keep the lists in step.
	 */
	private List<ImportAssetWrapper> _newAssetList= new ArrayList<ImportAssetWrapper>();
	private List<ImportAssetWrapper> _checkinAssetList = new ArrayList<ImportAssetWrapper>();
	private List<ImportAssetWrapper> _allAssetList = new ArrayList<ImportAssetWrapper>();
	private Map<TeamsIdentifier, MetadataField> _idToFieldMap;
	private Set<TeamsIdentifier> _assignableSecurityPolicyIdSet;
	/**
	 * Term ids gathered while processing assets; being a set, repeated ids are kept once.
	 */
	private Set<TeamsNumberIdentifier> _userVocabTermIds = new HashSet<TeamsNumberIdentifier>();
	private Map<String, AssetIdentifier> _localReferenceIdToAssetIdMap;
	private MimeTypes _mimeTypes;
	/**
	 * Stays null until the first addAdditionalSourceAssetIdOfLink call, so
	 * getAdditionalSourceAssetIdsOfLinks returns null when nothing was recorded.
	 */
	private Set<AssetIdentifier> _additionalSourceAssetIdsOfLinks;
	private Set<TeamsIdentifier> _nonCopyableCheckinLinkTypeIds;
	private Map<TeamsIdentifier, Asset> _metadataProfileAssetMap;
	private Map<Integer, TeamsIdentifier> _legacyModelIdMap;
	private Set<TeamsIdentifier> _modelIdSet;

	
    public ImportJobWrapper(ImportJob job, TaskRequest request,
            SecuritySession session) {
        _importJob = job;
        _request = request;
        _session = session;
    }

	public ImportJob getImportJob() {
		return _importJob;
	}
		
	public List<ImportAssetWrapper> getCheckinAssetList() {
		return _checkinAssetList;
	}
	
	public List<ImportAssetWrapper> getNewAssetList() {
		return _newAssetList;
	}
	
	public void addNewAsset(ImportAssetWrapper newAsset){
		_newAssetList.add(newAsset);
		_allAssetList.add(newAsset);
	}
	
	public void addCheckinAsset(ImportAssetWrapper checkinAsset) {
		_checkinAssetList.add(checkinAsset);
		_allAssetList.add(checkinAsset);
	}

	/**
	 * ArrayList.remove takes out the first entry equal to the wrapper in each of the two lists.
	 */
	public void removeCheckinAsset(ImportAssetWrapper checkinAsset) {
		_checkinAssetList.remove(checkinAsset);
		_allAssetList.remove(checkinAsset);
	}
	
	public void addUserVocabTermId(TeamsNumberIdentifier termId) {
		_userVocabTermIds.add(termId);
	}


	public Set<TeamsNumberIdentifier> getUserVocabTermIds() {
		return _userVocabTermIds;
	}

	public List<ImportAssetWrapper> getAllAssetList() {
		return _allAssetList;
	}

	/**
	 * Records an additional source asset id of a link, creating the set on
	 * first use.
	 */
	public void addAdditionalSourceAssetIdOfLink(AssetIdentifier sourceId) {
		if(_additionalSourceAssetIdsOfLinks == null){
			_additionalSourceAssetIdsOfLinks = new HashSet<AssetIdentifier>();
		}
		_additionalSourceAssetIdsOfLinks.add(sourceId);
	}
	
	public Set<AssetIdentifier> getAdditionalSourceAssetIdsOfLinks() {
		return _additionalSourceAssetIdsOfLinks;
	}
	
	/**
	 * Built once on first call from the assets present at that moment, so assets added afterwards
	 * are not in the map. The capacity equals the asset count with load factor 1.0, so the map
	 * holds that many entries without resizing. Assets without a local reference id are left out,
	 * and when two share one id the later asset in the list wins.
	 */
	public Map<String, AssetIdentifier> getLocalReferenceIdToAssetIdMap(){
		if(_localReferenceIdToAssetIdMap == null){
			List<ImportAssetWrapper> assetList = getAllAssetList();
			_localReferenceIdToAssetIdMap = new HashMap<String, AssetIdentifier>(assetList.size(), 1.0f);
		
			for (Iterator<ImportAssetWrapper> assets = assetList.iterator(); assets.hasNext();) {
				ImportAssetWrapper assetWrapper = assets.next();
				AssetEntity entity = assetWrapper.getAssetEntity();				
				if(entity.getImportLocalReferenceId() != null){
					_localReferenceIdToAssetIdMap.put(entity.getImportLocalReferenceId(), entity.getAsset().getAssetId());
				}
			}
			
		}
		return _localReferenceIdToAssetIdMap;
	}
	
	@SuppressWarnings("unchecked")
	public Set<TeamsIdentifier> getAssignableSecurityPolicyIdSet()
			throws BaseTeamsException {
		// Loaded once from the policies the session member may edit; a null or empty result caches
		// an empty set, so later calls do not query again.
		if(_assignableSecurityPolicyIdSet == null){
			//Get editable security policies
			TaskResult<SecurityPolicy[]> result = new RetrieveMemberEditableSecurityPoliciesTask().execute(_request, _session);
			SecurityPolicy[] assignablePolicies = result.getResultObject();
			
			if(assignablePolicies == null || assignablePolicies.length == 0){
				_assignableSecurityPolicyIdSet = new HashSet<TeamsIdentifier>(0);
			}
			else{
				_assignableSecurityPolicyIdSet = new HashSet<TeamsIdentifier>(assignablePolicies.length);
				for(int i=0; i<assignablePolicies.length; i++) {
					_assignableSecurityPolicyIdSet.add(assignablePolicies[i].getId());
				}
			}
			
		}
		
		return _assignableSecurityPolicyIdSet;
	}

	
	public Map<TeamsIdentifier, MetadataField> getIdToFieldMap() throws BaseTeamsException{
		if(_idToFieldMap == null){
			// The map is fetched once and cached for the life of the wrapper; the cast types the
			// task's result object.
			_idToFieldMap = (Map<TeamsIdentifier, MetadataField>)new RetrieveFieldMapTask().execute(_request, _session).getResultObject();
		}
		return _idToFieldMap;
	}
	
	public MimeTypes getMimeTypes() throws BaseTeamsException{
		if(_mimeTypes == null){
			_mimeTypes = new RetrieveAllMimeTypesTask().execute(_request, _session).getResultObject();
		}
		return _mimeTypes;
	}

	public TaskRequest getRequest() {
		return _request;
	}

	public SecuritySession getSession() {
		return _session;
	}
	
	/**
	 * Builds a new list on each call, in the same order as _allAssetList, so adding to the
	 * returned list does not change the wrapper.
	 */
	public List<AssetEntity> getAllAssetEntities(){
		ArrayList<AssetEntity> entityList = new ArrayList<AssetEntity>(_allAssetList.size());
		for (Iterator<ImportAssetWrapper> wrappers = this._allAssetList.iterator(); wrappers.hasNext();) {
			ImportAssetWrapper wrapper = wrappers.next();
			entityList.add(wrapper.getAssetEntity());
		}
		return entityList;
	}


	public Set<TeamsIdentifier> getNonCopyableCheckinLinkTypeIds() throws BaseTeamsException
	{
		// Collects, once, the ids of those link types whose isCopyLinksOnCheckin flag is false;
		// link types with the flag set are left out of the set.
		if (_nonCopyableCheckinLinkTypeIds == null)
		{
			LinkType[] linkTypes = new RetrieveLinkTypesTask().execute(_request, _session).getResultObject();
			_nonCopyableCheckinLinkTypeIds = new HashSet<TeamsIdentifier>();
			for (int i = 0; i < linkTypes.length; i++)
			{
				if (!linkTypes[i].isCopyLinksOnCheckin())
				{
					_nonCopyableCheckinLinkTypeIds.add(linkTypes[i].getId());
				}
			}
		}
		return _nonCopyableCheckinLinkTypeIds;
	}
	
	public Asset retrieveMetadataProfile(TeamsIdentifier profileId) throws BaseTeamsException {
		if (_metadataProfileAssetMap == null)
		{
			_metadataProfileAssetMap = new HashMap<TeamsIdentifier, Asset>();
		}
		// Profiles are cached by id; a failed load throws and caches nothing, so the next call for
		// the same id tries again.
		Asset asset = _metadataProfileAssetMap.get(profileId);
		if (asset == null)
		{
		    AssetDataLoadRequest req = new AssetDataLoadRequest();
		    req.setLoadMetadata(true);
		    req.setLoadMultilingualFieldValues(true);
		    req.setLoadMetadataByModel(true);
		    req.setLoadSecurityPolicies(true);
		    req.setLoadVocabularyTerms(true);
		    req.setLoadDestinationLinks(true);
			// The profile id becomes an asset identifier through its string form and is loaded as
			// a one-element id array, so only index 0 of the result is read.
			AssetIdentifier profileAssetId = new AssetIdentifier(profileId.asString());
			TaskResult res = new RetrieveAssetsAndDataTask(profileAssetId.asAssetIdArray(), req).execute(_request, _session);
			// An unsuccessful result and a null entity raise the same exception, with the profile
			// id as its argument.
			if (!res.isResultSuccessful())
			{
				throw new BaseTeamsException("messsage.error.asset.cant-load-asset", "Cannot load metadata profile " + profileId, profileId);
			}
			AssetEntity entity = ((AssetEntity[])res.getResultObject())[0];
			if (entity == null)
			{
				throw new BaseTeamsException("messsage.error.asset.cant-load-asset", "Cannot load metadata profile " + profileId, profileId);
			}
			asset = entity.getAsset();
			_metadataProfileAssetMap.put(profileId, asset);
		}
		return asset;
	}


	public Map<Integer, TeamsIdentifier> getLegacyModelIdMap() throws BaseTeamsException
	{
		if (_legacyModelIdMap == null)
		{
			_legacyModelIdMap = (Map<Integer, TeamsIdentifier>)new LegacyRetrieveLegacyIdToModelIdMapTask().execute(_request, _session).getResultObject();
		}
		return _legacyModelIdMap;
	}
	
	public Set<TeamsIdentifier> getModelIdSet() throws BaseTeamsException
	{
		if (_modelIdSet == null)
		{
			MetadataModelEntity[] models = (MetadataModelEntity[])new RetrieveModelsTask(true).execute(_request, _session).getResultObject();
			// Sized to the model count with load factor 1.0, so filling it causes no resize; each
			// model adds its model's id.
			_modelIdSet = new HashSet<TeamsIdentifier>(models.length, 1.0f);
			for (int i = 0; i < models.length; i++)
			{
				_modelIdSet.add(models[i].getModel().getId());
			}
		}
		return _modelIdSet;
	}

}
