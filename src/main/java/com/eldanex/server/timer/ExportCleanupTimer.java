/*
 * Runs asset export cleanup from one shared instance: each executeTimer call builds a new
 * AssetExportCleanupTask with the current age threshold in milliseconds and executes it. A
 * BaseTeamsException from the task is logged, not rethrown, so a failed cleanup ends the run
 * without reaching the caller.
 */
package com.eldanex.server.timer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.task.AssetExportCleanupTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is service for AssetExportCleanup.
 *
 */
public class ExportCleanupTimer extends BaseTimer {
	private static final Log log = LogFactory.getLog(ExportCleanupTimer.class);
	/**
	 * Built when the class loads, so every getInstance call returns this object and its threshold.
	 */
	private static final ExportCleanupTimer exportCleanupTimer = new ExportCleanupTimer();
	
	/**
	 * Zero until setDurationAgeMillis is called; it is read on each run, so a new value applies
	 * from the next execution.
	 */
	private long durationAgeMillis;
	
    /**
     * Singleton constructor instance.
     */
	private ExportCleanupTimer() {
	}

	/**
	 * Static getter for ExportCleanupTimer instance.
	 * 
	 * @return the singleton instance
	 */
	public static ExportCleanupTimer getInstance() {
		return exportCleanupTimer;
	}

	@Override
	public void executeTimer() throws BaseTeamsException {
		log.trace(">>executeTimer()");
		log.info(">>executeTimer() method in ExportCleanupTimer");
	    TeamsTask task = new AssetExportCleanupTask(getDurationAgeMillis());
	    log.info("Executing the AssetExportCleanupTask ");
	    try
	    {
	        // Called with null for both arguments.
	        task.execute(null, null) ;
	    }
	    catch (BaseTeamsException e) 
	    {
	    	LogUtils.logException(e, "AssetExportCleanup exception.", true) ;
	    }
		log.trace("<<executeTimer()");
	}
	

	public long getDurationAgeMillis() {
		return durationAgeMillis;
	}

	public void setDurationAgeMillis(long durationAgeMillis) {
		this.durationAgeMillis = durationAgeMillis;
	}
	
	
}
