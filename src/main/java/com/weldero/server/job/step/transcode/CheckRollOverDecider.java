/*
 * Decides whether rollover content is generated by reading the VIDEO/TRANSCODE/ENABLE_ROLLOVER
 * preference and returning a "YES" or "NO" decider status.
 */
package com.weldero.server.job.step.transcode;

import com.eldanex.common.prefs.Preferences;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.CheckMAAssetsDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Decider implementation to decide if the rollover content should be generated.
 * 
 */
public class CheckRollOverDecider extends BaseJobDecider {

    private static final Log log = LogFactory.getLog(CheckMAAssetsDecider.class);

    @Override
    public DeciderStatus executeDecider(JobData jobData, JobContext jobContext) {
        log.trace(">>executeDecider()");

        DeciderStatus deciderStatus = null;

        // A missing preference defaults to "true", so rollover is enabled unless explicitly
        // switched off. Boolean.parseBoolean accepts only "true" in any case: "TRUE" gives YES,
        // while "yes", "1" or "false" give NO.
        String rolloverSetting = Preferences.getPreference("VIDEO", "TRANSCODE", "ENABLE_ROLLOVER");
        rolloverSetting = rolloverSetting != null ? rolloverSetting : Boolean.TRUE.toString();
        boolean isEnableRollover = Boolean.parseBoolean(rolloverSetting);

        if (isEnableRollover) {
            deciderStatus = new DeciderStatus("YES");
        } else {
            deciderStatus = new DeciderStatus("NO");
        }

        log.debug("Rollover decider status:" + deciderStatus.getStatus());
        return deciderStatus;
    }
}
