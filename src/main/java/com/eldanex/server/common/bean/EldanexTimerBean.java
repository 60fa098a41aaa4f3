/*
 * Starts, cancels and dispatches three non-persistent EJB interval timers: import cleanup, export
 * cleanup and transcode monitoring. Each start method stores a TimerType value as the timer's
 * info. stopTimer finds a timer by that value, and ejbTimeout casts it back to choose which
 * singleton's executeTimer to run. The cleanup start methods hand their age limit to the matching
 * singleton before the timer is created. Transcode start and cancel act only when the
 * ENABLE_PROXY_TRANSCODE system setting reads as true.
 */
package com.eldanex.server.common.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.interfaces.EldanexTimerService;
import com.eldanex.common.interfaces.EldanexTimerServiceLocal;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.timer.ExportCleanupTimer;
import com.eldanex.server.timer.ImportCleanupTimer;
import com.eldanex.server.timer.TranscodeMonitorTimer;

import java.util.Collection;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Stateless
@Local(value = EldanexTimerServiceLocal.class)
@Remote(value = EldanexTimerService.class)
@Resources
(
	{
		// Datasource
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
        
        // For connection to JMS
        @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
        
        // For notifying/sending events
        @Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")

	}
)
public class EldanexTimerBean extends TeamsSessionBean implements TimedObject
{
    private static final Log log = LogFactory.getLog(EldanexTimerBean.class);
    
    /**
     * Enum used to identify which timer has popped.
     */
    private enum TimerType
    {
    	/**
    	 * These values are the only link between a running timer and its job, because stopTimer
    	 * and ejbTimeout both match on the info object.
    	 */
    	IMPORT_CLEANUP
    	,EXPORT_CLEANUP
    	,TRANSCODE_MONITOR
    }

    /**
     * Create the Web Service Import file Cleanup timer
     */
    public void startImportCleanupTimer(Long intervalTimerMillis, Long durationAgeMilliSec)
    {
		if (intervalTimerMillis == null)
		{
			// Default to 1 hour
			intervalTimerMillis = 3600000L;
		}

		if (durationAgeMilliSec == null)
		{
			// Default is 24 hours
			durationAgeMilliSec = 86400000L;
		}

    	if(log.isInfoEnabled())
    		log.info("Web Service Import Cleanup - Timer pop interval duration [" + intervalTimerMillis 
					+ "] milliseconds, File cleanup old age duration ["
    				+ durationAgeMilliSec + "] milliseconds.");

    	TimerConfig timerConfig = new TimerConfig();
    	// A non-persistent timer is not kept across a container shutdown, so the timer has to be
    	// started again after a restart.
    	timerConfig.setPersistent(false);    	
    	timerConfig.setInfo(TimerType.IMPORT_CLEANUP);
    	
    	// The age is stored on the shared singleton first, so the first pop sees it even though
    	// that pop is due at once.
    	ImportCleanupTimer.getInstance().setDurationAgeMillis(durationAgeMilliSec);

		// An initial expiration of 0 schedules the first run immediately, then one every
		// intervalTimerMillis; with the defaults that is hourly, removing files older than 24
		// hours.
		super.getSessionContext().getTimerService().createIntervalTimer(0, intervalTimerMillis, timerConfig);

    }

    /**
     * Cancel the Web Service Import file Cleanup timer
     */
    public void cancelImportCleanupTimer()
    {   
       	// The container timer is cancelled before the singleton is told, so no new pop arrives
       	// after timerCancelled.
       	stopTimer(TimerType.IMPORT_CLEANUP);
    	ImportCleanupTimer.getInstance().timerCancelled();
        log.info("Import cleanup timer stopped.");
    }
    
    /**
     * Start proxy video transcoding monitor timer.
     */
    public void startTranscodeMonitorTimer(Long intervalTimerMillis)
    {
    	String enableProxyTranscode = SystemSettingTaskHelper.getSystemSetting(
    			"TRANSCODE", 
    			"SERVER", 
    			"ENABLE_PROXY_TRANSCODE", 
    			"false");
    	
    	// Boolean.valueOf is true only for "true" in any letter case, so the default "false" or
    	// any other text starts no timer.
    	if(Boolean.valueOf(enableProxyTranscode))
    	{
	    	if(log.isInfoEnabled())
	    		log.info("Transcode Monitor Services - Timer pop interval ["
						+ intervalTimerMillis + "] "
						+ "milliseconds.");
	
			TimerConfig timerConfig = new TimerConfig();
			timerConfig.setPersistent(false);
			timerConfig.setInfo(TimerType.TRANSCODE_MONITOR);

			// No default is applied here, unlike the cleanup timers, so the caller must supply the
			// interval.
			super.getSessionContext().getTimerService()
					.createIntervalTimer(0, intervalTimerMillis, timerConfig);
			
			log.info("transcode timer started");
    	}
    }

  /**
   * Cancel the transcoder EJB Timer that was started.
   */
	public void cancelTranscodeMonitorTimer() {
		String enableProxyTranscode = SystemSettingTaskHelper
				.getSystemSetting(
						"TRANSCODE",
						"SERVER",
						"ENABLE_PROXY_TRANSCODE",
						"false");
		
	    // This checks the setting as it reads now, not whether a transcode timer was started
	    // earlier.
	    if(Boolean.valueOf(enableProxyTranscode))
    	{
			stopTimer(TimerType.TRANSCODE_MONITOR);
			TranscodeMonitorTimer.getInstance().timerCancelled();
			log.info("Transcode monitor timer stopped.");
    	}
	}

    /**
     * Create the Web Services Export Asset(s) Cleanup timer
     */
    public void startExportCleanupTimer(Long intervalTimerMillis, Long durationAgeMilliSec)
    {
    	if (intervalTimerMillis == null) {
			// Default to 1 hour
    		intervalTimerMillis = 3600000L;
		}

		if (durationAgeMilliSec == null) {
			// Default is 24 hours
			durationAgeMilliSec = 86400000L;
		}
		
		if(log.isInfoEnabled())
    		log.info("Export Asset Cleanup - Timer pop interval duration [" + intervalTimerMillis 
					+ "] milliseconds, File cleanup old age duration ["
    				+ durationAgeMilliSec + "] milliseconds.");
		
		// Same order as the import timer: age first, then the timer, so the first immediate pop
		// uses the new age.
		ExportCleanupTimer.getInstance().setDurationAgeMillis(durationAgeMilliSec);

		TimerConfig timerConfig = new TimerConfig();
		timerConfig.setPersistent(false);
		timerConfig.setInfo(TimerType.EXPORT_CLEANUP);

		super.getSessionContext().getTimerService()
		
							.createIntervalTimer(0, intervalTimerMillis, timerConfig);
    }

    /**
     * Cancel the Web Services Export Asset(s) Cleanup timer
     */
    public void cancelExportCleanupTimer()
    {   
       	stopTimer(TimerType.EXPORT_CLEANUP);    	
       	ExportCleanupTimer.getInstance().timerCancelled();
        log.info("Export cleanup timer stopped.");
    }
    
    /**
     * Stops a timer which has a specific info object
     * 
     * @param type
     *            the type of timer
     */
    private void stopTimer(TimerType type)
    {
    	@SuppressWarnings("unchecked")
		Collection<Timer> timers = super.getSessionContext().getTimerService()
    			.getTimers();
    	
    	if(timers != null)
    	{
	    	for(Timer t : timers)
	    	{
	    		// Comparing with type.equals skips timers whose info is null or of another kind.
	    		if(type.equals(t.getInfo()))
	    		{
	    			t.cancel();
	    			log.debug("Timer cancelled");
	    			// Returning after the first match cancels one timer per call, so starting the
	    			// same type twice leaves one still running.
	    			return;
	    		}
	    	}
	    	
	    	// This warning is logged only when the container returned timers and none matched; a
	    	// null collection logs nothing.
	    	log.warn("Timer not found");
    	}
    }
    
    /**
     * Handles the timer event pop
     * 
     * @param timer
     *            the timer that popped
     */
	public void ejbTimeout(Timer timer) 
	{
    	// The info is a TimerType only because every start method in this bean sets it to one.
    	TimerType type = (TimerType)timer.getInfo();
        
        try
        {
	    	switch(type)
	    	{
		    	case IMPORT_CLEANUP:
		    		ImportCleanupTimer.getInstance().executeTimer();
		    		break;
	
		    	case EXPORT_CLEANUP:
		    		ExportCleanupTimer.getInstance().executeTimer();
		    		break;
		    		
		    	case TRANSCODE_MONITOR:
		    		TranscodeMonitorTimer.getInstance().executeTimer();
		    		break;
	    	}
        }
        catch(BaseTeamsException bte)
        {
        	// BaseTeamsException from a run is logged and not rethrown, so it does not leave
        	// ejbTimeout; other exceptions still propagate.
        	LogUtils.logException(bte, 
        			"An error occurred executing the timer", true);
        }
    }

}
