/*
 * Picks the next branch of a transcode flow from the status stored in the job context under
 * "transcodeStatus", counting polls under "iterations". COMPLETED maps to COMPLETED; ERROR or
 * FAILED, a missing status, or running out of retries map to FAILED; any other status maps to
 * INPROGRESS and raises the counter. The counter is reset to zero whenever the outcome is not
 * INPROGRESS, so the next use starts from zero.
 */
package com.weldero.server.job.step.transcode;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.video.transcode.helper.TranscodeStatus;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TranscodeStatusDecider extends BaseJobDecider {
    public static final Log log = LogFactory.getLog( TranscodeStatusDecider.class );
    /**
     * Number of INPROGRESS results allowed: with 5, stored counts 0 to 4 give INPROGRESS (stored
     * as 1 to 5) and the next non-terminal status fails.
     */
    private int retries = 5;

    @Override
    public DeciderStatus executeDecider( JobData jobData, JobContext jobContext )
            throws BaseTeamsException {
        DeciderStatus flowExecutionStatus = null; 

        TranscodeStatus transcodeStatus = (TranscodeStatus)jobContext.getData().get( "transcodeStatus" );
        Integer iterations = (Integer)jobContext.getData().get( "iterations" );

        // The counter is absent before the first poll, so it starts at zero.
        if ( iterations == null ){
            iterations = new Integer(0);
        }

        if ( transcodeStatus != null ){
            // Comparisons ignore case, so "completed" and "Failed" match too.
            if ( ("COMPLETED").equalsIgnoreCase( transcodeStatus.getStatus() ) ){
                flowExecutionStatus = new DeciderStatus( "COMPLETED" );
            }else if ( ( "ERROR" ).equalsIgnoreCase( transcodeStatus.getStatus() ) || ( "FAILED" ).equalsIgnoreCase( transcodeStatus.getStatus() ) ){
                flowExecutionStatus = new DeciderStatus( "FAILED" );
            }else {
                if ( iterations.intValue() < retries) {
                    flowExecutionStatus = new DeciderStatus( "INPROGRESS" );
                    // The pre-increment stores the new count, so after the first poll the context
                    // holds 1.
                    jobContext.getData().put( "iterations", ++iterations );
                }else {
                    log.info( "No of retries[" + retries + "] are exceeded. Sending status as 'FAILED'" );
                    flowExecutionStatus = new DeciderStatus( "FAILED" );
                }
            }
        }else {
            flowExecutionStatus = new DeciderStatus( "FAILED" );
        }
        
        if ( ! ( "INPROGRESS" ).equalsIgnoreCase( flowExecutionStatus.getStatus() ) ){
            // Writing only when nonzero skips a needless put when no poll was ever counted.
            if ( iterations.intValue() > 0 ){
                jobContext.getData().put( "iterations", 0 );
            }
        }
        log.debug( "Transcode decider status - " + flowExecutionStatus.getStatus() );
        return flowExecutionStatus;
    }
    
    public int getRetries() {
        return retries;
    }

    /**
     * A value of zero or less makes the first non-terminal status fail at once.
     */
    public void setRetries( int retries ) {
        this.retries = retries;
    }
}
