/*
 * Generates deep zoom files for a job's image assets. It copies each asset's master content into a
 * staging directory and sends one deep zoom transformation request per asset, then reads the
 * outcome on a later run. The first run checks the ENABLE_DEEP_ZOOM and DEEP_ZOOM_FILES_LOCATION
 * settings and reads asset ids from the context variable named by the assetIds property. Unless
 * validationCompleted is true, it also applies an asset limit, drops assets that already have deep
 * zoom info, and skips non-bitmap, deleted, checked-out or preview-restricted assets. If at least
 * one request is accepted, it sets deepZoomStepInitiated and returns STOP. A run that finds that
 * flag clears it and derives the status from the transformation jobs stored under the otmmJobId.
 */
package com.weldero.server.job.step.deepzoom;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.prefs.PrefData;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.dmts.FileData;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationParamsList;
import com.eldanex.dmts.TransformationTag;
import com.eldanex.dmts.TransformationType;
import com.eldanex.dmts.params.DeepZoomEncodParams;
import com.eldanex.dmts.params.DeepZoomParams;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.RetrieveContentInfoAndDataTask;
import com.eldanex.server.system.task.RetrieveSystemSettingsByPrefDataIdTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.server.transformer.task.SubmitAssetForTransformationTask;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformationJobDetails;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.deepzoom.DeepZoomInfo;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.server.deepzoom.DeepZoomUtils;
import com.weldero.server.deepzoom.entity.DeepZoomInfoEntity;
import com.weldero.server.deepzoom.entity.DeepZoomStorageManager;
import com.weldero.server.deepzoom.task.SaveDeepZoomInfoTask;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeepZoomStep  extends AbstractBaseStep{

    private static final Log log = LogFactory.getLog( DeepZoomStep.class );
    /**
     * Name of the bean property whose value is a context expression, such as "{assetIds}", that
     * points to the asset id list.
     */
    private static final String ASSET_IDS = "assetIds";

    /**
     * Declares the asset ids as a required string input with default "{assetIds}", so a job can
     * point the step at another context variable.
     */
    protected void initializeProperties(Set<ActionProperty> actionProperties) {
        actionProperties.add(new ActionProperty(ASSET_IDS,
                                                "The job context variable that stores the IDs of the assets to generate deep zoom files.",
                                                "Assets",
                                                Boolean.valueOf(true),
                                                PropertyDataType.STRING,
                                                "{assetIds}",
                                                PropertyType.INPUT));
    }
    @Override
    protected StepStatus executeBaseStep(final JobData jobData, final JobContext jobContext, final SecuritySession securitySession)
                                                                                                                                 throws BaseTeamsException {
      // Result branch: it is entered only after a first run submitted requests and set this flag.
      Boolean deepZoomStepInitiated = (Boolean) getDataFromContext( "{deepZoomStepInitiated}", jobContext );
      if( null != deepZoomStepInitiated && deepZoomStepInitiated ) {
        // Reset to false for next step
        setDataToContext( "deepZoomStepInitiated", Boolean.FALSE, jobContext );
        // All transformation jobs created under this job's otmmJobId, including ones from assets
        // submitted by the first run.
        List<TransformationJobDetails> transformJobs = TransformerStorageManager.getInstance()
                                                                                .retrieveTransformationJobDetailsByOtmmJobId((Long) jobData.getJobParameters()
                                                                                                                                            .get( "otmmJobId" ),
                                                                                                                             getTaskRequest().getStorageContext() );
        if( transformJobs != null ) {
          int jobsFailedCount = 0;
          for (TransformationJobDetails transformationJobDetails : transformJobs) {
            // A job counts as failed when its status contains "error" in any letter case.
            if(transformationJobDetails.getStatus().toLowerCase().contains("error")) {
              jobsFailedCount++;
            }
          }
          if( jobsFailedCount > 0 ) {
            // FAILED only when every job failed and the job type is "DeepZoom". For example, 3
            // jobs with 1 error gives COMPLETED_WITH_ERRORS, and 3 of 3 failed under job type
            // "DeepZoom" gives FAILED. Under any other job type, total failure is also
            // COMPLETED_WITH_ERRORS.
            if( (jobsFailedCount == transformJobs.size()) && ("DeepZoom".equalsIgnoreCase((String) jobData.getJobParameters().get( "jobType")))) {
              return StepStatus.FAILED;
            } else {
              return StepStatus.COMPLETED_WITH_ERRORS;
            }
          }
        }
        // A null job list or no failed jobs both count as success.
        return StepStatus.COMPLETED;
      }

      // Defaults to "FALSE", so a missing setting turns the step off. A setting whose value is
      // null leaves enableDeepZoom null and lets the step go on.
      String enableDeepZoom = "FALSE";
      PrefDataId prefId = new PrefDataId("DEEPZOOM", "CONFIG", "ENABLE_DEEP_ZOOM");
      RetrieveSystemSettingsByPrefDataIdTask task = new RetrieveSystemSettingsByPrefDataIdTask(prefId);
      TaskResult<PrefData> settingValueResult = task.execute(getTaskRequest(), securitySession);
      PrefData prefDataResult = settingValueResult.getResultObject();
      if(prefDataResult != null) {
        enableDeepZoom = prefDataResult.getValue();
      }

      // Boolean.valueOf returns the shared Boolean.FALSE instance for anything but "true" in any
      // case, so == works here. For example, "yes" or "false" stops the step as COMPLETED, while
      // "TRUE" goes on.
      if( enableDeepZoom != null && (Boolean.valueOf( enableDeepZoom ) == Boolean.FALSE) ) {
        log.info( "Deep Zoom Image is not enabled." );
        return StepStatus.COMPLETED;
      }

      String deepZoomFilesLocation = ConfigurationUtil.expandConfigVariables( SystemSettingTaskHelper.getSystemSetting( "CONTENT",
                                                                                                                       "CONFIG",
                                                                                                                       "DEEP_ZOOM_FILES_LOCATION" ) );
      log.debug("Deep Zoom Files Location - "+deepZoomFilesLocation);
      // No configured location is not an error here: the step finishes as COMPLETED and generates
      // nothing.
      if( null == deepZoomFilesLocation ) {
        log.info( "Deep Zoom files location is not configured." );
        return StepStatus.COMPLETED;
      }

      // The property holds a context expression, not the ids themselves; without it, the default
      // variable is used.
      String assetIdsStr = getBeanProperties().get( ASSET_IDS );
      if( null == assetIdsStr ) {
        assetIdsStr = "{assetIds}";
      }

      Object assetIdsObject = getDataFromContext( assetIdsStr, jobContext );
      if( assetIdsObject == null ) {
        throw new BaseTeamsException( ErrorCode.ACTIVITIES.INVALID_REQUEST,
                                      "Asset ids cannot be null" );
      }
      // This list is changed in place by filterAssets, and later code works on what remains.
      List<AssetIdentifier> assetIds = getAssetIds( assetIdsObject );

      // When validation is already complete, the limit, the existing-info filter and the per-asset
      // checks below are all skipped.
      Boolean validationCompleted = (Boolean) getDataFromContext( "{validationCompleted}", jobContext );
      if( (null == validationCompleted) || !validationCompleted ) {
        // The limit applies to the count before filtering. For example, 30 requested ids with the
        // default 25 ends the step as COMPLETED_WITH_ERRORS, and nothing is generated for any of
        // them.
        int dziGenerationAssetLimit = SystemSettingTaskHelper.getIntSystemSetting( "DEEPZOOM",
                                                                                   "CONFIG",
                                                                                   "DEEP_ZOOM_GENERATION_ASSET_LIMIT", 25 );
        if( null != assetIds && (assetIds.size() > dziGenerationAssetLimit) ) {
          log.warn( "DZI files requested assets count - " + assetIds.size() + " and DZI generation asset limit is "
                    + dziGenerationAssetLimit + ". So, setting step status as COMPLETED_WITH_ERRORS" );
          return StepStatus.COMPLETED_WITH_ERRORS;
        }

        filterAssets( assetIds );
      }

      if( null != assetIds && (assetIds.size() > 0) ) {
        // The entity array may contain nulls or entries without an asset; those are skipped in the
        // loop below.
        RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask( assetIds.toArray( new AssetIdentifier[0] ) );
        TaskResult<AssetEntity[]> result = retrieveAssetsTask.execute( getTaskRequest(), securitySession );
        if( (null != result) && (result.getResultObject() != null) ) {
          Map<AssetIdentifier, TransformationJobData> transformationJobDataMap = new HashMap<AssetIdentifier, TransformationJobData>();
          List<DeepZoomInfo> deepZoomInfos = new ArrayList<DeepZoomInfo>();
          // Suppress permission checks and event sending while staging content and saving DZI info
          getTaskRequest().setPermissionsCheckingSuppressed( true );
          getTaskRequest().setEventSendingSuppressed( true );
          // With the threshold at -1, each staged asset is sent to the transformation path below.
          Long dziFileThreshold = -1l;
          Long jobId = (Long) jobData.getJobParameters().get( "otmmJobId" );
          AssetEntity[] assetEntityArray = result.getResultObject();
          // The try block wraps staging and saving, so the finally block restores both suppression
          // flags even if a content retrieval or save throws.
          try {
          for (AssetEntity assetEntity : assetEntityArray) {
            if( (assetEntity != null) && (assetEntity.getAsset() != null) ) {
              Asset asset = assetEntity.getAsset();
              // Per-asset checks run only on the unvalidated path, matching the limit and filter
              // above.
              if( (null == validationCompleted) || !validationCompleted ) {
                if( !"BITMAP".equalsIgnoreCase( asset.getContentType() ) ) {
                  log.info( "Asset content type is not image. So, ignoring asset from deep zoom image generataion process. Asset name - "
                            + asset.getName() );
                  continue;
                }

                if( asset.isDeleted() || asset.isCheckedOut() ) {
                  log.info( "Asset content is locked. So, ignoring asset from deep zoom image generataion process. Asset name - "
                            + asset.getName() );
                  continue;
                }

                // Administrators and assets without an access control descriptor pass. Everyone
                // else needs the preview view permission on the asset.
                if( !securitySession.isSystemAdministrator() && (asset.getAccessControlDescriptor() != null)
                    && !asset.getAccessControlDescriptor().hasPermission( "text.securityPolicy.permission.PreviewViewPermission" ) ) {
                  log.info( "User does not have view preview premission. So, ignoring asset from deep zoom image generataion process. Asset name - "
                            + asset.getName() );
                  continue;
                }
              }

              // A fresh digest names both the staging directory and the staged file, so each asset
              // gets its own working area.
              String uniqueId = null;
              try {
                uniqueId = Digest.toString( Digest.generateUniqueDigest( "SHA" ) );
              } catch( TeamsDigestException e ) {
                log.error( e );
              }
              // For example, an id "abcdef12" gives the directory "a/bc/de/abcdef12" under the
              // deep zoom files location.
              String stageArea = getRelativeDirectoryForDeepZoomFile( uniqueId );
              File stageDirectory = new File( deepZoomFilesLocation + "/" + stageArea );
              stageDirectory.mkdirs();

              log.debug( "Staging content for the asset:" + asset.getAssetId().asString() );
              // The extension comes from the asset name, so the staged file keeps the original
              // file type, such as uniqueId + ".png".
              String extension = FilenameUtils.getExtension( asset.getName() );
              File stagedFile = new File( stageDirectory, uniqueId + "." + extension );
              // Writes the asset's master content to the staged file before any request refers to
              // that file.
              RetrieveContentInfoAndDataTask retrieveContentInfoAndDataTask = new RetrieveContentInfoAndDataTask( assetEntity.getMasterContentId(),
                                                                                                                  ContentData.ContentDataSource.FILE,
                                                                                                                  stagedFile,
                                                                                                                  new ContentDataRequest() );
              retrieveContentInfoAndDataTask.execute( getTaskRequest(), securitySession );

              // Below or at -1 the asset is queued for a transformation request. Otherwise only a
              // DeepZoomInfo record pointing at the staged original is kept.
              if( dziFileThreshold <= -1 ) {
                TransformationJobData transformationJobData = new TransformationJobData();
                transformationJobData.setJobInstanceId( jobData.getJobInstanceId() );
                // The otmmJobId set here is what the result branch later uses to look up these
                // transformation jobs.
                transformationJobData.setOtmmJobId( jobId );
                transformationJobData.setJobType( JobClass.DEEP_ZOOM.getPrompt() );
                transformationJobData.setBaseFileName( uniqueId );
                transformationJobData.setWorkingDir( stageDirectory );

                ContentData transformContent = new ContentData();
                transformContent.setDataSource( ContentData.ContentDataSource.FILE );
                transformContent.setFile( stagedFile );
                transformationJobData.setTransformContent( transformContent );

                // One entry per asset id; the map drives the submission loop after staging.
                transformationJobDataMap.put( asset.getAssetId(), transformationJobData );
              } else {
                DeepZoomInfo deepZoomInfo = new DeepZoomInfo();
                deepZoomInfo.setOriginalFile( true );
                deepZoomInfo.setAssetId( asset.getAssetId() );
                deepZoomInfo.setFilename( stagedFile.getName() );
                deepZoomInfo.setFilePath( (stageArea + File.pathSeparator) + stagedFile.getName() );
                deepZoomInfo.setCreatedDate( new Date() );
                deepZoomInfos.add( deepZoomInfo );
              }
            }
          }
          // Event sending is turned back on here, and permission checking is restored once the
          // DZI info is saved.
          getTaskRequest().setEventSendingSuppressed( false );

          // DeepZoomInfo records are saved in one task, and only when some were built.
          if( deepZoomInfos.size() > 0 ) {
            SaveDeepZoomInfoTask saveDeepZoomInfosTask = new SaveDeepZoomInfoTask( deepZoomInfos );
            saveDeepZoomInfosTask.execute( getTaskRequest(), securitySession );
          }
          } finally {
            // Both flags are reset here whether staging succeeded or threw, so later tasks on the
            // shared request run with normal checks and events.
            getTaskRequest().setEventSendingSuppressed( false );
            getTaskRequest().setPermissionsCheckingSuppressed( false );
          }
          // If nothing was staged for transformation, control falls through to COMPLETED.
          if( transformationJobDataMap.size() > 0 ) {
            // Output format defaults to "jpg" and is lowercased before use; quality defaults to
            // 95. Both apply to every request in this run.
            String deepZoomOutputFormat = SystemSettingTaskHelper.getSystemSetting( "DEEPZOOM",
                                                                                    "CONFIG", "DEEP_ZOOM_OUTPUT_FORMAT",
                                                                                    "jpg" );
            TransformationJobData transformationJobData = null;

            int deepZoomOutputQuality = SystemSettingTaskHelper.getIntSystemSetting( "DEEPZOOM",
                                                                                     "CONFIG",
                                                                                     "DEEP_ZOOM_OUTPUT_QUALITY", 95 );
            int failedCount = 0;
            // Each asset gets its own request holding a single DEEP_ZOOM operation with the same
            // encode settings.
            for( AssetIdentifier assetId : transformationJobDataMap.keySet() ) {
              transformationJobData = transformationJobDataMap.get( assetId );
              File file = transformationJobData.getTransformContent().getFile();

              TransformationJobRequest transformationJobRequest = new TransformationJobRequest();
              DeepZoomParams params = new DeepZoomParams();
              params.setTag( TransformationTag.DEEP_ZOOM.value );
              params.setType( TransformationType.DEEP_ZOOM.value );
              DeepZoomEncodParams deepZoomEncodParams = new DeepZoomEncodParams();
              deepZoomEncodParams.setEncodeType( deepZoomOutputFormat.toLowerCase() );
              deepZoomEncodParams.setQuality( deepZoomOutputQuality );
              params.setEncodeParams( deepZoomEncodParams );
              TransformationParamsList paramList = new TransformationParamsList();
              paramList.add( params );
              transformationJobRequest.setOperationParams( paramList );

              FileData sourceFileData = new FileData();
              // The staged file's path, made relative for the transformation service, serves as
              // the download URL. Its parent directory becomes the upload URL.
              String relativeInputPath = DeepZoomUtils.getFileRelativePathForDMTS( transformationJobData.getTransformContent()
                                                                                                        .getFile()
                                                                                                        .getAbsolutePath() );
              sourceFileData.setDownloadUrl( relativeInputPath );
              sourceFileData.setFilename( file.getName() );
              log.debug( "Download URL - " + sourceFileData.getDownloadUrl() );

              transformationJobRequest.setSourceFile( sourceFileData );
              // Cuts at the last "/" and falls back to "\\". For example, "a/bc/de/abc/abc.png"
              // gives the upload URL "a/bc/de/abc".
              transformationJobRequest.setUploadUrl( (relativeInputPath.lastIndexOf( "/" ) != -1)
                                                     ? relativeInputPath.substring( 0, relativeInputPath.lastIndexOf( "/" ) )
                                                     : relativeInputPath.substring( 0, relativeInputPath.lastIndexOf( "\\" ) ) );
              log.debug( "Upload URL - " + transformationJobRequest.getUploadUrl() );
              try {
                SubmitAssetForTransformationTask submitAssetForTransformationTask = new SubmitAssetForTransformationTask( transformationJobRequest,
                                                                                                                          transformationJobData,
                                                                                                                          "BITMAP",
                                                                                                                          assetId.asString() );
                submitAssetForTransformationTask.execute( getTaskRequest(), securitySession );
                log.debug( "Submitted deep zoom files generation request to DMTS. Asset Id - " + assetId );
              } catch( BaseTeamsException bte ) {
                // A rejected request deletes the staged input and is counted, and the loop goes on
                // with the next asset instead of failing the step.
                DeepZoomUtils.deleteDeepZoomFiles( null,
                                                   transformationJobData.getTransformContent().getFile().getAbsolutePath() );
                log.error( "An error occurred while submitting request to DMTS. So, skipping the asset from deep zoom files generation process. Asset Id - "
                           + assetId );
                LogUtils.logException( bte );
                failedCount++;
              }
            }

            // Logs the accepted requests: staged entries minus failures.
            log.info( "Total number of requests submitted to DMTS for generating deep zoom files. Total - "
                      + (transformationJobDataMap.size() - failedCount) + " and Job Id - " + jobId );

            // When every request was rejected, no flag is set. A "DeepZoom" job type gives FAILED
            // and any other gives COMPLETED_WITH_ERRORS; for example, 2 staged with 2 rejected
            // under "DeepZoom" gives FAILED.
            if( failedCount == transformationJobDataMap.size() ) {
              if( "DeepZoom".equalsIgnoreCase((String) jobData.getJobParameters().get("jobType"))) {
                return StepStatus.FAILED;
              } else {
                return StepStatus.COMPLETED_WITH_ERRORS;
              }
            }

            // At least one request was accepted, so the flag makes the next run of this step read
            // the transformation results.
            setDataToContext( "deepZoomStepInitiated", new Boolean( true ), jobContext );
            return StepStatus.STOP;
          }
        }
      }
      // Reached when no ids remain after filtering, retrieval returns nothing, or no asset was
      // staged for transformation.
      return StepStatus.COMPLETED;
    }

    /**
     * Splits the id into first character, characters 1–2, characters 3–4, then the full id. Ids of
     * length 1 to 4 get only the first character as a parent, so "abc" gives "a/abc".
     */
    private String getRelativeDirectoryForDeepZoomFile(String assetId) {
      log.trace( ">>getRelativeDirectoryForDZIFile()" );
      StringBuffer baseDirectory = new StringBuffer();
      if( assetId.length() >= 5 ) {
        baseDirectory.append( assetId.charAt( 0 ) ).append( "/" ).append( assetId.substring( 1, 3 ) )
                     .append( "/" ).append( assetId.substring( 3, 5 ) ).append( "/" )
                     .append( assetId );
      } else {
        baseDirectory.append( assetId.charAt( 0 ) ).append( "/" ).append( assetId );
      }
      log.trace( "<<getRelativeDirectoryForDZIFile()" );
      return baseDirectory.toString();
    }

    /**
     * Removes from the given list, in place, every id that already has a stored deep zoom info
     * entity, so those assets are not processed again. List.remove drops one matching occurrence
     * per entity, compared with equals.
     */
    private void filterAssets(List<AssetIdentifier> assetIds) throws BaseTeamsException {
      log.trace( ">>filterAssets()" );
      // Remove assets that already have deep zoom info stored
      List<DeepZoomInfoEntity> deepZoomImageInfoEntities = DeepZoomStorageManager.getInstance()
                                                                                 .getDeepZoomInfoEntities( assetIds,
                                                                                                           getTaskRequest().getStorageContext() );
      if( (deepZoomImageInfoEntities != null) && (deepZoomImageInfoEntities.size() > 0) ) {
        for (DeepZoomInfoEntity deepZoomImageInfoEntity : deepZoomImageInfoEntities) {
          assetIds.remove( deepZoomImageInfoEntity.getAssetId() );
        }
      }
      log.trace( "<<filterAssets()" );
    }
}
