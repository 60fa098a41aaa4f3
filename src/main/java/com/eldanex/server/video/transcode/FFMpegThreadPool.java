/*
 * Holds one process-wide fixed-size ThreadPoolExecutor, created lazily on first request. Its size
 * comes from setPoolSize if that was called before the executor existed; otherwise it comes from
 * the TRANSCODE/FFMPEG MAX_ACTIVE_JOBS preference, which defaults to 2.
 */
package com.eldanex.server.video.transcode;

import com.eldanex.common.prefs.Preferences;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class FFMpegThreadPool {
	

	private static FFMpegThreadPool threadPool = null;
	
	private static ThreadPoolExecutor executor = null;
	private static int poolSize = 0;
	
	//Only the first non-zero size set is kept
	public static void setPoolSize(int poolSize){
		if(FFMpegThreadPool.poolSize == 0){
			FFMpegThreadPool.poolSize = poolSize;
		}
	}
	
	private FFMpegThreadPool(){}
	
	public static FFMpegThreadPool getInstance(){
		
		if(threadPool == null){
			threadPool =new FFMpegThreadPool();			
		}
		return threadPool;
	}
	
	public ThreadPoolExecutor getThreadPoolExecutor(){
		getInstance();
		if(executor == null){
			if(poolSize == 0){
				int maxThreadsInThePool = Preferences.getIntPreference("TRANSCODE","FFMPEG", "MAX_ACTIVE_JOBS",2);
				poolSize = maxThreadsInThePool;
			}
			// Created once; setPoolSize calls made after this point do not resize it.
			executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(poolSize);	
		}
		return executor;
	}
}
