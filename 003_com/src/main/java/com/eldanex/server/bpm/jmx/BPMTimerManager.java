/*
 * Starts and cancels the managed-directory cleanup timer held by BPMTimerServices, through the
 * lifecycle calls start and stop or the matching operations. Both the all-timers calls and the
 * single-timer calls act on that one cleanup timer. An instance flag records whether this manager
 * started it, so a repeated start request is turned away until a cancel clears the flag.
 */
package com.eldanex.server.bpm.jmx;

import com.eldanex.bpm.timer.services.BPMTimerServices;
import com.eldanex.common.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A managed service that starts and cancels the BPM system timers
 */
public class BPMTimerManager implements BPMTimerManagerMBean {
    private static final Log log = LogFactory.getLog(BPMTimerManager.class);
    

    public static final String BPM_CONCRETE_CLASS = "BPM_CONCRETE_CLASS";
    public static final String DEFAULT_BPM_SERVICE = "com.eldanex.bpm.server.OpenTextBPMService";
    public static final String CLEANUP_TIMER_INTERVAL =  "CLEANUP_TIMER_INTERVAL";
    
	/**
	 * Set only after a start succeeds and cleared by every cancel; a start request while it is
	 * true returns without touching the timer.
	 */
	private boolean _managedDirectoryTimerRunning =false;
	private boolean _jmsSubscriptionTimerRunning =false;
	

	
    public String startAllTimers()throws Exception{
    	log.info("Starting BPM system timers...");
    	startManagedDirectoryCleanupTimer();
    
    	return "Timers started successfully";   	
    }

    
    /**
     * Reads the configured plugin class name and compares it with DEFAULT_BPM_SERVICE, ignoring
     * case; an unset preference falls back to that default, so the result is true.
     */
    protected boolean checkForOpenTextBPMService() {
		String bpmConcreteClass = Preferences.getPreference("BPM", "SERVER",
				BPM_CONCRETE_CLASS,
				DEFAULT_BPM_SERVICE);
		
    	if(DEFAULT_BPM_SERVICE.equalsIgnoreCase(bpmConcreteClass)) {
    		return true;
    	}
    	return false;
    }
    
    public String cancelAllTimers()throws Exception{
    	cancelManagedDirectoryCleanupTimer();
    	return "Timers cancelled";
    }

	@Override
	public void start() throws Exception {
     	log.info("BPMTimerManager started");
    	startAllTimers();       
	}

	@Override
	public void stop() throws Exception {
     	log.info("BPMTimerManager stopped");

		cancelAllTimers();
	}
	
	/**
	 * The flag is cleared after the cancel call returns, even if no timer was running, so a later
	 * start is accepted.
	 */
	public String cancelManagedDirectoryCleanupTimer() throws Exception {
		BPMTimerServices.getInstance().cancelManagedDirectoryCleanupTimer();
		_managedDirectoryTimerRunning =false;		
		return "Managed Directory Cleanup Timer Cancelled.";
	}


	@Override
	public String startManagedDirectoryCleanupTimer() throws Exception {
		if(_managedDirectoryTimerRunning) {
			log.warn("Ignoring start request for working directory cleanup timer - it's already running");
			return "Managed Directory Cleanup Timer Already Started";
		}
		// The preference is in seconds, default 3600; it is multiplied by 1000 below, so 3600
		// becomes 3600000 milliseconds.
		int timerInterval =	Preferences.getIntPreference("BPM", "SERVER",
				CLEANUP_TIMER_INTERVAL,
				3600);
		
		BPMTimerServices.getInstance().startManagedDirectoryCleanupTimer(timerInterval * 1000);
		// Set only after the start call returns, so an exception leaves it false and a retry can
		// start the timer.
		_managedDirectoryTimerRunning = true;
		return "Managed Directory Cleanup Timer Started.";
	}
    
}
