/*
 * Submits a video transcode for one asset and makes sure a transcode job record exists for it. The
 * asset id and source file names are read from the job context and, with the job's initiator and
 * instance id, built into a VideoConfig for the submit task, whose result is the transcode job id.
 * That id is stored in the context under "transcodeJobId", and the job is then looked up by it. If
 * the lookup returns nothing, a record is created and saved: marked ERROR when submission returned
 * no id, otherwise STARTED.
 */
package com.weldero.server.job.step.transcode;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.task.CreateOrUpdateVideoTranscodeJobTask;
import com.eldanex.server.video.task.RetrieveTranscodeJobTask;
import com.eldanex.server.video.task.SubmitVideoForTranscodeTask;
import com.eldanex.video.VideoConfig;
import com.eldanex.video.VideoConstants;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TranscodeAssetStep extends AbstractBaseStep{
    private static final Log log = LogFactory.getLog( TranscodeAssetStep.class );
    /**
     * Context key whose value is passed to the config as the transcode job; injected through the
     * setter and read only inside executeBaseStep.
     */
    private String transcoderId;
    
    @Override
    public StepStatus executeBaseStep( JobData jobData, JobContext jobContext, SecuritySession session ) throws BaseTeamsException {
        log.trace( ">>executeBaseStep()" );
        
        String loginId = jobData.getInitiatorLoginId();
        String assetId = (String) getDataFromContext( "{assetId}", jobContext);
        // The "{filenames}" entry must hold a ListContextWrapper; any other type fails this cast
        // before anything is submitted.
        List<String> filenames = ( ( ListContextWrapper )getDataFromContext( "{filenames}", jobContext ) ).getListData();
        String jobType = (String) jobData.getJobParameters().get("jobClass");
        
        VideoConfig videoConfig = new VideoConfig();
        videoConfig.setAssetId( new AssetIdentifier( assetId));
        videoConfig.setSrcFileNames( filenames );
        videoConfig.setTranscodeJob( (String) getDataFromContext( getTranscoderId(), jobContext ) );
        videoConfig.setUserId( loginId );
        videoConfig.setJobInstanceId( jobData.getJobInstanceId().toString() );
        videoConfig.setJobType(jobType);
        String targetPath = SystemSettingTaskHelper.getSystemSetting( "VIDEO", "TRANSCODE", "TARGET_PATH" );
        // StringUtils.isEmpty is true for both null and "", so the property is only set when a
        // value exists; a setting of "/mnt/out" is sent as the single string
        // "TargetPath=/mnt/out".
        if(!StringUtils.isEmpty(targetPath)){
            targetPath = "TargetPath=" + targetPath;
            videoConfig.setAdditionalProperties( targetPath );
        }
        
        log.debug( "Transcoder Id: " + transcoderId);
        SubmitVideoForTranscodeTask submitVideoForTranscodeTask = new SubmitVideoForTranscodeTask(
                videoConfig );
        TaskResult<String> taskResult = submitVideoForTranscodeTask.execute( 
                getTaskRequest(), session );

        // This id may be null; that case is handled when the job record is built below.
        String transcodeJobId = taskResult.getResultObject();
        log.debug( "Transcode Job Id: " + transcodeJobId );

        // Put the transcode job id to job context 
        jobContext.getData().put( "transcodeJobId", transcodeJobId );
        // Reads the job back by the id just returned; a null result object is what triggers local
        // record creation.
        RetrieveTranscodeJobTask retrieveTranscodeJobTask = 
            new RetrieveTranscodeJobTask( transcodeJobId );

        TaskResult<VideoTranscodeJob> transcodeJobResult = retrieveTranscodeJobTask
                .execute( getTaskRequest(), session );

        // No transcode job record exists yet, so create one here
        VideoTranscodeJob job = transcodeJobResult.getResultObject();
        if ( job == null ){
            job = new VideoTranscodeJob();
            
            String status = null;
            // With no id from submission the record still needs a key: the job instance id, or a
            // random UUID when that is blank, and it is saved with ERROR status.
            if ( transcodeJobId == null ){
                transcodeJobId = StringUtils.isBlank( videoConfig.getJobInstanceId() ) ?
                        UUID.randomUUID().toString() : videoConfig.getJobInstanceId();
                status = VideoConstants.VideoTranscodeStatus.ERROR.name(); 
            }else {
                status = VideoConstants.VideoTranscodeStatus.STARTED.name();
            }

            job.setJobId( transcodeJobId );
            job.setAssetId( videoConfig.getAssetId() );
            job.setJobType(jobType);
            job.setStatus( status );
            // Submit and start time are both taken as the current time, because the record is
            // written only after submission has already happened.
            job.setSubmitTime( new Date( System.currentTimeMillis() ) );
            job.setStartTime( new Date( System.currentTimeMillis() ) ); 

            TranscodeJobRequest request = new TranscodeJobRequest();
            request.setJobInstanceId( videoConfig.getJobInstanceId() );
            request.setSrcFiles(videoConfig.getSrcFileNames());
            request.setOtmmUserLoginName(loginId);
            // The transcode service class is read from the same VIDEO/TRANSCODE settings group as
            // the target path.
            request.setTranscodeService(SystemSettingTaskHelper.getSystemSetting(
                    "VIDEO", 
                    "TRANSCODE",
                    "VIDEO_TRANSCODE_CLASS"));
            job.setJobRequest( request );

            CreateOrUpdateVideoTranscodeJobTask createOrUpdateVideoTranscodeJobTask = 
                new CreateOrUpdateVideoTranscodeJobTask( job );

            // The task result is not inspected; a failure here surfaces only if the task throws.
            createOrUpdateVideoTranscodeJobTask.execute( getTaskRequest(), session );
        }
        
        log.trace( "<<executeBaseStep()" );
        // COMPLETED is returned even when the record was saved as ERROR; this step does not report
        // transcode success itself.
        return StepStatus.COMPLETED;
    }
    
    public String getTranscoderId() {
        return transcoderId;
    }

    public void setTranscoderId(String transcoderId) {
        this.transcoderId = transcoderId;
    }

}
