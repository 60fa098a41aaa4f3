/*
 * Runs asset import cleanup from one shared instance: each executeTimer call creates an
 * AssetImportCleanupTask with the current age threshold in milliseconds and executes it, logging
 * any BaseTeamsException instead of passing it on.
 */
package com.eldanex.server.timer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.asset.imprt.task.AssetImportCleanupTask;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is service for AssetImportCleanup.
 *
 */

public class ImportCleanupTimer extends BaseTimer {
	private static final Log log = LogFactory.getLog(ImportCleanupTimer.class);
	/**
	 * Created at class load and returned by every getInstance call, so all callers share one
	 * threshold.
	 */
	private static ImportCleanupTimer importCleanupTimer = new ImportCleanupTimer();
	/**
	 * Zero until setDurationAgeMillis sets it; read again on each run.
	 */
	private long durationAgeMillis;

	/**
	 * Singleton constructor instance.
	 */
	private ImportCleanupTimer() {
	}

	/**
	 * Static getter for ImportCleanupTimer instance.
	 * 
	 * @return the singleton instance
	 */
	public static ImportCleanupTimer getInstance() {
		return importCleanupTimer;
	}

	@Override
	public void executeTimer() throws BaseTeamsException {
		log.trace(">>executeTimer()");
		TeamsTask task = new AssetImportCleanupTask(getDurationAgeMillis());
		try {
			// Called with null for both arguments; a thrown BaseTeamsException is caught below and
			// the closing trace still logs.
			task.execute(null, null);
		} catch (BaseTeamsException e) {
			LogUtils.logException(e, "AssetImportCleanup exception.", true);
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
