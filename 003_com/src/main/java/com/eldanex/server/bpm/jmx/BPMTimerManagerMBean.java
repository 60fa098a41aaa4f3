/*
 * Management interface of the timer manager: lifecycle start and stop, plus operations that start
 * or cancel timers and return a status message.
 */
package com.eldanex.server.bpm.jmx;

/**
 * Interface for the BPM Timer Manager
 */

public interface BPMTimerManagerMBean {
	
	public String startAllTimers() throws Exception;
		
    public String cancelAllTimers() throws Exception;
    
    public String startManagedDirectoryCleanupTimer() throws Exception;
        	
	public String cancelManagedDirectoryCleanupTimer() throws Exception;
    	     
     public void start() throws Exception;
     
     public void stop() throws Exception;

}
