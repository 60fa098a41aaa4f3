package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkCollection;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.links.task.RetrieveLinksFromSourceAssetsTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.workflow.task.RetrieveParticipantTask;
import com.eldanex.user.ParticipantData;
import com.eldanex.user.UserIdentifier;
import com.eldanex.workflow.ProjectIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A server side task which imports one or more assets and links them to a given
 * project.
 */
public class ImportIntoProjectTask extends TeamsTask<AssetImportResult> {

  private static Log log = LogFactory.getLog(ImportIntoProjectTask.class);

  /**
   * The job describing the assets being imported
   */
  private ImportJob _importJob;

  /**
   * The project to link the assets to
   */
  private ProjectIdentifier _projectId;

  /**
   * Maps asset content types to project metadata profiles for an exception
   */
  private Map<String, AssetIdentifier> _contentTypeToProfileIdMap;

  /** The default project metadata profile */
  private AssetIdentifier _defaultProfileId;

  /**
   * The reference count used to generate a local reference id, should one not
   * be set.
   */
  private int _referenceCount = 0;

  /**
   * Only true if the task has successfully validated the import job and
   * privileges
   */
  private boolean _importStarted;

  private AssetImportResult _assetImportResult;

  /**
   * Constructor
   * 
   * @param importJob The job describing the assets being imported
   * @param projectId The project that was selected
   */
  public ImportIntoProjectTask(ImportJob importJob, ProjectIdentifier projectId) {
    super();
    _importJob = importJob;
    _projectId = projectId;
  }

  @Override
  protected TaskResult<AssetImportResult> executeTask(TaskRequest request, SecuritySession session)
      throws BaseTeamsException {
    boolean debug = log.isDebugEnabled();
    log.debug(">>executeTask()");
    // Reset on every run so a failure before the hand-off is treated as an import that never
    // started, even if the task instance is reused.
    this._importStarted = false;

    // Ensure that the user is a participant of the project
    validateUserCanImportIntoProject(request, session);

    // Load the necessary profile information for this project
    loadContentTypeToProfileIdMap(request, session);

    // Step through each asset in the job and appropriately set the necessary
    // information
    List<ImportAsset> importAssetList = _importJob.getImportAssetList();
    // Assets are updated in place on the job's own list, so the profile ids and project links set
    // here are what the import task later sees.
    Iterator<ImportAsset> importAssets = importAssetList.iterator();
    while (importAssets.hasNext()) {
      ImportAsset importAsset = importAssets.next();
      // Check-in assets are new versions of existing assets, so they get neither a project link
      // nor a project profile.
      if (importAsset.isNewVersionForCheckin()) {
        if (debug) {
          log.debug("Not applying profile information to check-in asset " + importAsset.getLocalReferenceId());
        }
      } else {
        addProjectLink(importAsset);
        // A profile already chosen by the caller is kept; only assets without one get the
        // project's profile.
        if (importAsset.getMetadataProfileId() == null) {
          if (debug) {
            log.debug("Setting profile information for asset " + importAsset.getLocalReferenceId());
          }
          setProjectProfileInformation(importAsset, request, session);
        } else {
          if (debug) {
            log.debug("Not applying profile information to asset " + importAsset.getLocalReferenceId()
                + " because it already has a profile value of " + importAsset.getMetadataProfileId() + " set.");
          }
        }
      }

    }

    // Set just before the hand-off, so taskFailed only sends the completed event for failures in
    // validation or profile loading.
    this._importStarted = true;
    // Finally simply hand off all the assets to the standard import task
    ProcessImportJobTask importTask = new ProcessImportJobTask(_importJob);
    // The wrapped task runs with the same request and session, so its work belongs to the same
    // request as this task.
    TaskResult importTaskResult = importTask.execute(request, session);
    if (!importTaskResult.isResultSuccessful()) {
      // A failed inner import becomes an exception here, so taskFailed runs with _importStarted
      // already true and no second completed event is sent.
      throw new BaseTeamsException("message.error.import.import-failed", "Import failed");
    } else {
      this._assetImportResult = (AssetImportResult) importTaskResult.getResultObject();

      TaskResult<AssetImportResult> result = new TaskResult<AssetImportResult>();
      result.setResultObject(_assetImportResult);

      log.debug("<<executeTask()");
      return result;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.eldanex.server.common.task.TeamsTask#taskFailed(com.eldanex.server.common.task.TaskRequest,
   * com.eldanex.security.SecuritySession)
   */
  @Override
  protected void taskFailed(TaskRequest request, SecuritySession session) {

    // Send the import event if the import didn't start.
    if (!_importStarted && _importJob.getImportJobId() != null) {
      try {
        // Reports zero successes and one failure; _assetImportResult is still null here because it
        // is only set after a successful import.
        ImportTaskHelper.sendImportCompletedEvent(_assetImportResult, 0, 1, _importJob, session);
      } catch (BaseTeamsException e) {
        log.warn("Unable to send import completed event: " + e);
        LogUtils.logException(e);
      }
    }
    // The base failure handling still runs whether or not sending the event failed.
    super.taskFailed(request, session);
  }

  /**
   * Ensures that the asset has a {@link LinkTypeConstants#PROJECT_INCLUDES_ASSET_LINK_TYPE_ID} link to
   * the project
   * 
   * @param importAsset The asset
   */
  private void addProjectLink(ImportAsset importAsset) {
    Asset asset = importAsset.getAsset();
    LinkCollection links = asset.getLinks();
    if (links == null) {
      // A link collection needs a source id, so an asset without a local reference id gets a
      // generated one, e.g. "__importintoproject-0", then "__importintoproject-1". The counter
      // only covers this task instance.
      if (importAsset.getLocalReferenceId() == null) {
        importAsset.setLocalReferenceId("__importintoproject-" + _referenceCount++);
      }
      // The local reference id is the link source until the asset is created and has a real id.
      links = new LinkCollection(new TeamsIdentifier(importAsset.getLocalReferenceId()));
      asset.setLinks(links);
    }

    // An existing link from the project is kept, so the same asset never gets two project links.
    if (!links.containsLinkToSource(_projectId, LinkTypeConstants.PROJECT_INCLUDES_ASSET_LINK_TYPE_ID)) {
      Link newLink = new Link(_projectId, links.getSourceId(),
          LinkTypeConstants.PROJECT_INCLUDES_ASSET_LINK_TYPE_ID);
      // The link follows the newest version of the asset, so later check-ins stay in the project.
      newLink.setFollowLatestVersionOfDestination(true);
      links.addLink(newLink);
    }
  }

  /**
   * Sets the appropriate project profile information
   * 
   * @param importAsset The asset to update with profile information
   * @param request The request context
   * @param session The session context
   * @throws BaseTeamsException If an error occurs
   */
  private void setProjectProfileInformation(ImportAsset importAsset, TaskRequest request, SecuritySession session)
      throws BaseTeamsException {
    log.trace(">>setProjectProfileInformation()");
    Asset asset = importAsset.getAsset();

    // Get the appropriate profile id
    AssetIdentifier profileId = getProfileIdForAsset(asset, request);

    // Set the metadata profile id
    importAsset.setMetadataProfileId(profileId);
    if (log.isDebugEnabled()) {
      log.debug("Set metadata profile " + profileId + " for " + importAsset.getLocalReferenceId());
    }
    log.trace("<<setProjectProfileInformation()");
  }

  /**
   * Gets the profile id appropriate for the asset
   * 
   * @param asset The asset
   * @param request The request context
   * @return The asset id of the appropriate profile for the asset or null if
   *         none was found.
   * @throws BaseTeamsException If an error occurs
   */
  private AssetIdentifier getProfileIdForAsset(Asset asset, TaskRequest request) throws BaseTeamsException {
    AssetIdentifier profileId;
    // With no content type exceptions configured, every asset takes the default profile, which may
    // be null.
    if (!_contentTypeToProfileIdMap.isEmpty()) {
      String contentType = asset.getContentType();
      // Only when the asset carries no content type is one worked out from its master content.
      if (contentType == null) {
        // An asset without master content takes the NONE content type, whose
        // profile falls back to the default one when no exception names it
        if (asset.getAssetContentInfo() != null && asset.getAssetContentInfo().getMasterContent() != null) {

          ContentInfo masterContent = asset.getAssetContentInfo().getMasterContent();
          String mimeType = masterContent.getMimeType();
          // A missing or "unspecified" mime type is worked out from the file extension of the
          // content name, path or file, in that order.
          if (mimeType == null || mimeType.equals("unspecified")) {
            // Need to determine the mime type
            String name = masterContent.getName();
            if (name == null) {
              if (masterContent.getContentPath() != null) {
                name = FilenameUtils.getName(masterContent.getContentPath());
              } else if (masterContent.getFile() != null) {
                name = masterContent.getFile().getName();
              } else {
                // Master content with no name, path or file leaves nothing to take a file
                // extension from, so the request is rejected.
                throw new BaseTeamsException("message.error.import.invalid-request",
                    "Invalid import request. An asset has a master ContentInfo object set but it has no name, path, or file set");
              }
            }
            mimeType = ContentUtils.getMimeTypeByFileExtension(name, request);
            if (mimeType == null) {
              log.warn("Unable to find mime type for file " + name);
            }
          }
          if (mimeType != null) {
            contentType = ContentUtils.getContentTypeForMimeType(mimeType, request);
          }

          // If no content type can be worked out, the preferences default is used so the map
          // lookup still has a key.
          if (contentType == null) {
            log.debug("Unable to determine the content type for an asset. Assigning a NONE content type. ");
            contentType = ContentUtils.getPreferncesDefaultContextType();
          }
        } else {
          // Asset was imported by an add no content call a content type would not
          // have been set manually on the asset.
          contentType = "NONE";
        }
      }
      // A content type with no exception entry falls back to the default profile, which may itself
      // be null.
      profileId = _contentTypeToProfileIdMap.get(contentType);
      if (profileId == null) {
        if (log.isDebugEnabled()) {
          log.debug("No porfile found for content type " + contentType);
        }
        profileId = _defaultProfileId;
      }
    } else {
      profileId = _defaultProfileId;
    }
    return profileId;
  }

  /**
   * Ensures that the user executing the task is a participant of the target
   * project.
   * 
   * @param request The request context
   * @param session The session context
   * @throws BaseTeamsException
   */
  private void validateUserCanImportIntoProject(TaskRequest request, SecuritySession session)
      throws BaseTeamsException {

    // System admins do not participate on projects but can add assets
    // to multiple projects. Therefore, allow them to pass validation.
    if (session.isSystemAdministrator()) {
      // System administrators skip the participant check even when they are not on the project.
      return; // User is a system administrator
    }

    // Get the list of participants
    RetrieveLinksFromSourceAssetsTask retrieveLinks = new RetrieveLinksFromSourceAssetsTask(
        (new AssetIdentifier(_projectId.asString())).asAssetIdArray(),
        new TeamsIdentifier[] { LinkTypeConstants.PROJECT_HAS_PARTICIPANT_OF_LINK_TYPE_ID });
    // Links of the "project has participant" type from the project; their destinations are
    // participant ids.
    TaskResult result = retrieveLinks.execute(request, session);
    Link[] links = (Link[]) result.getResultObject();

    UserIdentifier[] userIds = new UserIdentifier[1];
    userIds[0] = session.getUserId();
    RetrieveParticipantTask participantTask = new RetrieveParticipantTask(userIds);
    TaskResult participantResult = participantTask.execute(request, session);
    ParticipantData[] participants = (ParticipantData[]) participantResult.getResultObject();

    // Get the participant id of the current user
    String participantID = participants[0].getUoiId();

    // See if the current user's id is on the list.
    // If found, simply return
    if (links != null) {
      boolean isParticipantOnTheProject = false;
      for (int i = 0; i < links.length; i++) {
        if (participantID.equals(links[i].getLinkDestinationId().asString())) {
          isParticipantOnTheProject = true;
          break;
        }
      }

      if (!isParticipantOnTheProject) {
        throw new BaseTeamsException("message.error.import.user.not.participant", "User " + session.getLoginName()
            + " is not a participant on project" + this._projectId);
      }
    }
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    super.assertParameterNotNull("importJob", _importJob);
    super.assertParameterNotNull("projectId", _projectId);

    // Only jobs that list their assets directly are supported; an XML file path is rejected before
    // any work starts.
    if (_importJob.getImportXmlFilePath() != null) {
      throw new BaseTeamsException("message.error.common.unsupported.operation",
          "Import into project task does not support specifying assets via XML");
    }
    // An empty asset list is rejected, so executeTask always has at least one asset to process.
    super.assertListNotEmpty("importJob.importAssetList", _importJob.getImportAssetList());

  }

  /**
   * Loads the profile information mandated by the project.
   * 
   * @param request The request context
   * @param session The session context
   * @throws BaseTeamsException If an error occurs.
   */
  private void loadContentTypeToProfileIdMap(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    if (log.isDebugEnabled()) {
      log.debug("Retrieving metadata profile information for project " + _projectId);
    }
    TeamsIdentifier[] fieldIds = { MetadataFieldConstants.METADATA_FIELD_ID__PROJECT_METADATA_PROFILE_EXCEPTION_CONTENT_TYPE,
        MetadataFieldConstants.METADATA_FIELD_ID__PROJECT_METADATA_PROFILE_EXCEPTION_METADATA_PROFILE,
        MetadataFieldConstants.METADATA_FIELD_ID__PROJECT_DEFAULT_METADATA_PROFILE };

    AssetIdentifier projectAssetId = new AssetIdentifier(_projectId.asString());
    RetrieveMetadataTask metaTask = new RetrieveMetadataTask(projectAssetId.asAssetIdArray(), fieldIds);
    TaskResult metaResult = metaTask.execute(request, session);
    if (!metaResult.isResultSuccessful()) {
      throw new BaseTeamsException("message.error.import.cannot-load-profile", "Cannot load profile data for project "
          + _projectId, _projectId);
    } else {
      // Process the project profile data
      AssetIdMap metaMap = (AssetIdMap) metaResult.getResultObject();
      // The map is keyed by the project's asset id, so the same AssetIdentifier built above is
      // used for the lookup.
      MetadataCollection mc = (MetadataCollection) metaMap.getAssociatedObjectForAssetId(projectAssetId);

      // Get the default profile id
      MetadataValue defaultValue = mc.getValueForField(MetadataFieldConstants.METADATA_FIELD_ID__PROJECT_DEFAULT_METADATA_PROFILE);
      // A missing default is only logged, so _defaultProfileId may stay null and assets can end up
      // with a null profile.
      if (defaultValue == null || defaultValue.isNullValue()) {
        log.warn("Project " + _projectId + " has no default metadata profile set");
      } else {
        this._defaultProfileId = new AssetIdentifier(defaultValue.getStringValue());
        if (log.isDebugEnabled()) {
          log.debug("Default profile id is " + this._defaultProfileId);
        }
      }

      MetadataValue[] contentTypeValues = mc.getValuesForTabularField(MetadataFieldConstants.METADATA_FIELD_ID__PROJECT_METADATA_PROFILE_EXCEPTION_CONTENT_TYPE);
      MetadataValue[] profileValues = mc.getValuesForTabularField(MetadataFieldConstants.METADATA_FIELD_ID__PROJECT_METADATA_PROFILE_EXCEPTION_METADATA_PROFILE);
      // If either tabular column is empty, no exceptions apply; the shared immutable empty map is
      // used and is never written to.
      if (contentTypeValues == null || contentTypeValues.length <= 0 || profileValues == null || profileValues.length <= 0) {
        log.debug("No content type specific profiles found");
        this._contentTypeToProfileIdMap = Collections.EMPTY_MAP;
      } else {
        // The two tabular columns are read as rows by index. The loop runs over the profile
        // column, so the content type column must have at least as many rows.
        this._contentTypeToProfileIdMap = new HashMap<String, AssetIdentifier>(contentTypeValues.length, 1);
        for (int i = 0; i < profileValues.length; i++) {
          String contentType = contentTypeValues[i].getStringValue();
          String profileId = profileValues[i].getStringValue();
          // A row with a blank content type or profile fails the whole task instead of being
          // skipped.
          if (contentType == null || profileId == null) {
            throw new BaseTeamsException("message.error.import.cannot-load-profile",
                "Unexpected profile data for project - a null profile content type "
                    + "or profile id was found for project " + _projectId, _projectId);
          }
          // A repeated content type keeps the profile of its last row.
          this._contentTypeToProfileIdMap.put(contentType, new AssetIdentifier(profileId));
          if (log.isDebugEnabled()) {
            log.debug("Found profile " + profileId + " for content type " + contentType);
          }
        }
      }

      if (this._defaultProfileId == null && this._contentTypeToProfileIdMap.isEmpty() && log.isInfoEnabled()) {
        log.info("No metadata profile data set for project " + _projectId);
      }
    }

  }
}
