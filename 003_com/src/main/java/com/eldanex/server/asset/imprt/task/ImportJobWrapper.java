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
 * Wraps an import job while processing it
 */
class ImportJobWrapper {

  private TaskRequest _request;
  private SecuritySession _session;

  private ImportJob _importJob;

  /**
   * An asset belongs to either the new list or the check-in list, and always also to the
   * all-assets list; the add methods keep the lists in step.
   */
  private List<ImportAssetWrapper> _newAssetList = new ArrayList<ImportAssetWrapper>();
  private List<ImportAssetWrapper> _checkinAssetList = new ArrayList<ImportAssetWrapper>();
  private List<ImportAssetWrapper> _allAssetList = new ArrayList<ImportAssetWrapper>();

  private Map<TeamsIdentifier, MetadataField> _idToFieldMap;

  private Set<TeamsIdentifier> _assignableSecurityPolicyIdSet;

  /** The set of user vocabulary term ids which need to be resolved */
  private Set<TeamsNumberIdentifier> _userVocabTermIds = new HashSet<TeamsNumberIdentifier>();

  /** Maps asset local reference ids to asset ids */
  private Map<String, AssetIdentifier> _localReferenceIdToAssetIdMap;

  /** The preference setting mime types providing the extention to mime map. */
  private MimeTypes _mimeTypes;

  /**
   * A set of additional asset ids representing assets to which those being
   * imported are linked
   */
  private Set<AssetIdentifier> _additionalSourceAssetIdsOfLinks;

  /** The set of link type ids whose links should not be copied on a checkin */
  private Set<TeamsIdentifier> _nonCopyableCheckinLinkTypeIds;

  /**
   * Map of metadata profiles. The keys are profile asset ids and the values are
   * Asset objects.
   */
  private Map<TeamsIdentifier, Asset> _metadataProfileAssetMap;

  /**
   * Maps legacy ids to model ids.
   */
  private Map<Integer, TeamsIdentifier> _legacyModelIdMap;

  /**
   * Set of model ids which are currently in use on the system.
   */
  private Set<TeamsIdentifier> _modelIdSet;

  /**
   * Instantiates the wrapper
   * 
   * @param job The job being wrapped
   * @param request The request context
   * @param session The session context
   */
  public ImportJobWrapper(ImportJob job, TaskRequest request, SecuritySession session) {
    this._importJob = job;
    this._request = request;
    this._session = session;
  }

  /**
   * Gets the wrapped import job
   * 
   * @return The import job
   */
  public ImportJob getImportJob() {
    return _importJob;
  }

  /**
   * Returns the list of check-in assets
   * 
   * @return
   */
  public List<ImportAssetWrapper> getCheckinAssetList() {
    return _checkinAssetList;
  }

  /**
   * Gets the list of new assets being imported
   * 
   * @return List of assets
   */
  public List<ImportAssetWrapper> getNewAssetList() {
    return _newAssetList;
  }

  /**
   * Adds a new asset
   * 
   * @param newAsset The asset to add
   */
  public void addNewAsset(ImportAssetWrapper newAsset) {
    this._newAssetList.add(newAsset);
    _allAssetList.add(newAsset);
  }

  /**
   * Adds a new checkin asset
   * 
   * @param checkinAsset The asset to add
   */
  public void addCheckinAsset(ImportAssetWrapper checkinAsset) {
    this._checkinAssetList.add(checkinAsset);
    _allAssetList.add(checkinAsset);
  }

  /**
   * Adds a user vocab term id to be resolved
   * 
   * @param termId The user vocab term id to resolve
   */
  public void addUserVocabTermId(TeamsNumberIdentifier termId) {
    this._userVocabTermIds.add(termId);
  }

  /**
   * Gets the set of user vocab term ids which need to be resolved
   * 
   * @return The set of {@link TeamsNumberIdentifier} instances
   */
  public Set<TeamsNumberIdentifier> getUserVocabTermIds() {
    return this._userVocabTermIds;
  }

  /**
   * Gets the list of all assets in the job.
   * 
   * @return
   */
  public List<ImportAssetWrapper> getAllAssetList() {
    return _allAssetList;
  }

  /**
   * Adds the source id of a link on one of the assets being imported to an
   * additional asset NOT currently being imported
   * 
   * @param sourceId The id of an asset which is not being imported
   */
  public void addAdditionalSourceAssetIdOfLink(AssetIdentifier sourceId) {
    // Created lazily, so the getter returns null until a link to an asset outside the job has been
    // recorded.
    if (_additionalSourceAssetIdsOfLinks == null) {
      _additionalSourceAssetIdsOfLinks = new HashSet<AssetIdentifier>();
    }
    _additionalSourceAssetIdsOfLinks.add(sourceId);
  }

  /**
   * Gets the set of additional source assets
   * 
   * @return
   * @see #addAdditionalSourceAssetIdOfLink(AssetIdentifier)
   */
  public Set<AssetIdentifier> getAdditionalSourceAssetIdsOfLinks() {
    return _additionalSourceAssetIdsOfLinks;
  }

  /**
   * Gets the map of local reference ids to asset ids
   * 
   * @return The map of asset ids keyed by local reference id
   */
  public Map<String, AssetIdentifier> getLocalReferenceIdToAssetIdMap() {
    // Built once on first call and then cached. Assets added after that call are not in the map.
    if (_localReferenceIdToAssetIdMap == null) {

      List<ImportAssetWrapper> assetList = getAllAssetList();
      _localReferenceIdToAssetIdMap = new HashMap<String, AssetIdentifier>(assetList.size(), 1);
      Iterator<ImportAssetWrapper> assets = assetList.iterator();
      while (assets.hasNext()) {
        AssetEntity entity = assets.next().getAssetEntity();
        // Assets without a local reference id cannot be referred to by other assets in the job and
        // are left out.
        if (entity.getImportLocalReferenceId() != null) {
          _localReferenceIdToAssetIdMap.put(entity.getImportLocalReferenceId(), entity.getAsset().getAssetId());
        }
      }
    }
    return _localReferenceIdToAssetIdMap;
  }

  /**
   * Gets the security policies which can be assigned to assets by the
   * importer.
   * 
   * @return The set of ids of security policies which are assignable
   * @throws BaseTeamsException On an error
   */
  public Set<TeamsIdentifier> getAssignableSecurityPolicyIdSet() throws BaseTeamsException {
    // The lookups below are cached per wrapper, so each runs at most once for the job with this
    // request and session.
    if (_assignableSecurityPolicyIdSet == null) {
      SecurityPolicy[] policies = (SecurityPolicy[]) (new RetrieveMemberEditableSecurityPoliciesTask()).execute(
          _request, _session).getResultObject();

      // No editable policies gives an empty set, so every policy check fails instead of hitting a
      // null.
      if (policies == null || policies.length == 0) {
        _assignableSecurityPolicyIdSet = new HashSet<TeamsIdentifier>(0);
      } else {
        _assignableSecurityPolicyIdSet = new HashSet<TeamsIdentifier>(policies.length);
        for (int i = 0; i < policies.length; i++) {
          _assignableSecurityPolicyIdSet.add(policies[i].getId());
        }
      }
    }
    return _assignableSecurityPolicyIdSet;
  }

  /**
   * Gets the map of fields (including field definition information) keyed by
   * field id.
   * 
   * @return Map of {@link MetadataField} instances keyed by field id.
   * @throws BaseTeamsException
   */
  public Map<TeamsIdentifier, MetadataField> getIdToFieldMap() throws BaseTeamsException {
    if (_idToFieldMap == null) {
      _idToFieldMap = (Map<TeamsIdentifier, MetadataField>) new RetrieveFieldMapTask().execute(_request, _session).getResultObject();
    }
    return _idToFieldMap;
  }

  /**
   * Gets the mime type system preferences configuration setting.
   * 
   * @return The mime type data
   */
  public MimeTypes getMimeTypes() throws BaseTeamsException {
    if (_mimeTypes == null) {
      _mimeTypes = (MimeTypes) new RetrieveAllMimeTypesTask().execute(_request, _session).getResultObject();
    }
    return _mimeTypes;
  }

  public TaskRequest getRequest() {
    return _request;
  }

  public SecuritySession getSession() {
    return _session;
  }

  public List<AssetEntity> getAllAssetEntities() {
    ArrayList<AssetEntity> entityList = new ArrayList<AssetEntity>(_allAssetList.size());
    Iterator<ImportAssetWrapper> wrappers = _allAssetList.iterator();
    while (wrappers.hasNext()) {
      entityList.add(wrappers.next().getAssetEntity());
    }
    return entityList;
  }

  /**
   * Gets the set of ids of link types which are are configured to not copy
   * links on check-in
   * 
   * @return The set of ids
   * @throws BaseTeamsException If an error occurs
   */
  public Set<TeamsIdentifier> getNonCopyableCheckinLinkTypeIds() throws BaseTeamsException {
    if (_nonCopyableCheckinLinkTypeIds == null) {
      LinkType[] linkTypes = (LinkType[]) (new RetrieveLinkTypesTask()).execute(_request, _session).getResultObject();
      // Only link types whose links are not copied on check-in are kept; all others are copied.
      this._nonCopyableCheckinLinkTypeIds = new HashSet<TeamsIdentifier>();
      for (int i = 0; i < linkTypes.length; i++) {
        if (!linkTypes[i].isCopyLinksOnCheckin()) {
          _nonCopyableCheckinLinkTypeIds.add(linkTypes[i].getId());
        }
      }
    }
    return _nonCopyableCheckinLinkTypeIds;
  }

  /**
   * Retrieves the metadata profile asset
   * 
   * @param profileId The id of the profile
   * @return The profile
   * @throws BaseTeamsException
   */
  public Asset retrieveMetadataProfile(TeamsIdentifier profileId) throws BaseTeamsException {
    if (_metadataProfileAssetMap == null) {
      _metadataProfileAssetMap = new HashMap<TeamsIdentifier, Asset>();
    }
    // Profiles are cached by id, so several assets sharing a profile load it once.
    Asset asset = (Asset) _metadataProfileAssetMap.get(profileId);
    if (asset == null) {
      // Loads metadata, security policies, vocabulary terms and destination links of the profile
      // for use when applying it to imported assets.
      AssetDataLoadRequest req = new AssetDataLoadRequest();
      req.setLoadMetadata(true);
      req.setLoadMetadataByModel(true);
      req.setLoadSecurityPolicies(true);
      req.setLoadVocabularyTerms(true);
      req.setLoadDestinationLinks(true);
      AssetIdentifier profileAssetId = new AssetIdentifier(profileId.asString());
      TaskResult res = (new RetrieveAssetsAndDataTask(profileAssetId.asAssetIdArray(), req)).execute(_request, _session);
      if (!res.isResultSuccessful()) {
        throw new BaseTeamsException("messsage.error.asset.cant-load-asset", "Cannot load metadata profile "
            + profileId, profileId);
      }
      // One id was requested, so the result holds one entity; a null entry means the profile could
      // not be loaded.
      AssetEntity entity = ((AssetEntity[]) res.getResultObject())[0];
      if (entity == null) {
        throw new BaseTeamsException("messsage.error.asset.cant-load-asset", "Cannot load metadata profile "
            + profileId, profileId);
      }
      asset = entity.getAsset();
      _metadataProfileAssetMap.put(profileId, asset);
    }
    return asset;
  }

  /**
   * Gets a map of model ids keyed by legacy model id
   * 
   * @return
   * @throws BaseTeamsException
   */
  public Map<Integer, TeamsIdentifier> getLegacyModelIdMap() throws BaseTeamsException {
    if (_legacyModelIdMap == null) {
      _legacyModelIdMap = (Map) new LegacyRetrieveLegacyIdToModelIdMapTask().execute(_request, _session).getResultObject();
    }
    return _legacyModelIdMap;
  }

  /**
   * Gets a set of current model ids found in the system.
   * 
   * @return A set of metadata model ids.
   * @throws BaseTeamsException
   */
  public Set<TeamsIdentifier> getModelIdSet() throws BaseTeamsException {
    if (_modelIdSet == null) {
      MetadataModelEntity[] models = (MetadataModelEntity[]) (new RetrieveModelsTask(true)).execute(_request, _session).getResultObject();
      // Load factor 1 with capacity equal to the model count keeps the set from resizing while it
      // is filled.
      _modelIdSet = new HashSet<TeamsIdentifier>(models.length, 1);
      for (int i = 0; i < models.length; i++) {
        _modelIdSet.add(models[i].getModel().getId());
      }
    }
    return _modelIdSet;
  }
}
