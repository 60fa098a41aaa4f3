/*
 * Provides one shared, lazily built fixed-size pool of daemon threads for media analysis jobs. The
 * pool size comes from setPoolSize, or when that was never given a non-zero value, from the
 * MAX_ACTIVE_JOBS system setting with a default of 2. Once the executor exists its size no longer
 * changes.
 */
package com.weldero.mediamanager.server.scheduler.jobs;

import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class MediaAnalysisThreadPool {

	private static MediaAnalysisThreadPool threadPool;
	private static ThreadPoolExecutor executor;
	private static int poolSize = 0;

	public static void setPoolSize(int poolSize) {
		// Only the first non-zero value is kept. Passing zero leaves the size unset, and calls
		// made after the executor is built have no effect on it.
		if (MediaAnalysisThreadPool.poolSize == 0) {
			MediaAnalysisThreadPool.poolSize = poolSize;
		}
	}

	private MediaAnalysisThreadPool() {
	}

	public static MediaAnalysisThreadPool getInstance() {
		if (threadPool == null) {
			threadPool = new MediaAnalysisThreadPool();
		}

		return threadPool;

	}

	public ThreadPoolExecutor getThreadPoolExecutor() {
		getInstance();
		if (executor == null) {
			if (poolSize == 0) {
				int maxThreadsInThePool = SystemSettingTaskHelper.getIntSystemSetting("MEDIAANALYSIS", "GENERAL", "MAX_ACTIVE_JOBS", 2);
				poolSize = maxThreadsInThePool;
			}
			executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = Executors.defaultThreadFactory().newThread(r);
					// Daemon threads do not keep the JVM alive at shutdown.
					t.setDaemon(true);
					return t;
				}
			});
		}

		return executor;

	}
}
