package com.eldanex.server.common.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.interfaces.EldanexTimerService;
import com.eldanex.common.interfaces.EldanexTimerServiceLocal;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.timer.ExportCleanupTimer;
import com.eldanex.server.timer.ImportCleanupTimer;
import com.eldanex.server.timer.TranscodeMonitorTimer;

import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * Stateless session EJB that gets our timer service, and public methods to
 * start and cancel Timers.
 * 
 */
@Stateless
@Local(EldanexTimerServiceLocal.class)
@Remote(EldanexTimerService.class)
@Resources
( 
		{ 
			@Resource(type=DataSource.class, name="jdbc/teamsdb", mappedName="java:/jdbc/teamsdb")
			, @Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory",mappedName="java:/JmsXA")
			, @Resource(type=Destination.class, name="jms/eldanex/EventDest",mappedName="TEAMS/events")
		}
)
@Clustered
public class EldanexTimerBean extends TeamsSessionBean implements TimedObject {

    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(EldanexTimerBean.class);


    /**
     * Timer types.
     */
    private enum TimerType {
        /**
         * Import cleanup timer
         */
        IMPORT_CLEANUP,
        /**
         * Export cleanup timer
         */
        EXPORT_CLEANUP,
        /**
         * Transcode monitor timer
         */
        TRANSCODE_MONITOR
    }

    /**
     * Start the import cleanup timer.
     * 
     * @param intervalTimerMillis
     *            interval in milli-seconds between timer pops. This is how often the
     *            timer will trigger the run method - which is handled by the
     *            ejbTimeout method.<br>
     *            Null value - default timer interval 1 hour (3600000 milliseconds).
     * @param durationAgeMilliSec
     *            file age duration in milli-seconds since the last modified date. 
     *            If a file is older than this duration then it is flagged for deletion.<br>
     *            Null value - default duration age 24 hours (86400000 milliseconds). 
     */
    public void startImportCleanupTimer(Long intervalTimerMillis, Long durationAgeMilliSec) {
        if (intervalTimerMillis == null) {
            intervalTimerMillis = 3600000L;
        }
        if (durationAgeMilliSec == null) {
            durationAgeMilliSec = 86400000L;
        }

        if(log.isInfoEnabled()) {
            log.info("Web Service Import Cleanup - Timer pop interval duration ["+intervalTimerMillis+"] milliseconds, File cleanup old age duration [" + durationAgeMilliSec + "] milliseconds.");
        }
        ImportCleanupTimer.getInstance().setDurationAgeMillis(durationAgeMilliSec);
        super.getSessionContext().getTimerService().createTimer(0, intervalTimerMillis, TimerType.IMPORT_CLEANUP);
    }
    /**
     * Cancel the timer if it started up.
     */
    public void cancelImportCleanupTimer() {
        stopTimer(TimerType.IMPORT_CLEANUP);
        ImportCleanupTimer.getInstance().timerCancelled();
        log.info("Import cleanup timer stopped.");
    }


    /**
     * Start the transcode monitor timer, if proxy transcoding is enabled.
     * 
     * @param intervalTimerMillis
     *            interval in milli-seconds between timer pops. This is how often the
     *            timer will trigger the run method - which is handled by the
     *            ejbTimeout method.
     */
    public void startTranscodeMonitorTimer(Long intervalTimerMillis) {
    	String enableProxyTranscode = Preferences.getPreference("TRANSCODE", "SERVER",
				"ENABLE_PROXY_TRANSCODE", "false");
		
    	if(Boolean.valueOf(enableProxyTranscode)){
	        if(log.isInfoEnabled()) {
	            log.info(new StringBuilder("Transcode Monitor Services - Timer pop interval [").append(intervalTimerMillis).append("] ").append("milliseconds.").toString());
	        }
	        super.getSessionContext().getTimerService().createTimer(0, intervalTimerMillis, TimerType.TRANSCODE_MONITOR);
	        log.info("transcode timer started");
    	}
    }
    /**
     * Cancel the timer if it started up.
     */
    public void cancelTranscodeMonitorTimer() {
        stopTimer(TimerType.TRANSCODE_MONITOR);
        TranscodeMonitorTimer.getInstance().timerCancelled();
        log.info("Transcode monitor timer stopped.");
    }

    
    /**
     * Start the export cleanup timer.
     * 
     * @param intervalTimerMillis
     *            interval in milli-seconds between timer pops. This is how often the
     *            timer will trigger the run method - which is handled by the
     *            ejbTimeout method.<br>
     *            Null value - default timer interval 1 hour (3600000 milliseconds).
     */
    public void startExportCleanupTimer(Long intervalTimerMillis, Long durationAgeMilliSec) {
        if (intervalTimerMillis == null) {
            intervalTimerMillis = 3600000L;
        }
        if (durationAgeMilliSec == null) {
            durationAgeMilliSec = 86400000L;
        }

        if(log.isInfoEnabled()) {
            log.info("Export Asset Cleanup - Timer pop interval duration ["+intervalTimerMillis+"] milliseconds, File cleanup old age duration [" + durationAgeMilliSec + "] milliseconds.");
        }
        ExportCleanupTimer.getInstance().setDurationAgeMillis(durationAgeMilliSec);
        super.getSessionContext().getTimerService().createTimer(0, intervalTimerMillis, TimerType.EXPORT_CLEANUP);
    }
    /**
     * Cancel the Export Cleanup timer if it started up.
     */
    public void cancelExportCleanupTimer() {
        stopTimer(TimerType.EXPORT_CLEANUP);
        ExportCleanupTimer.getInstance().timerCancelled();
        log.info("Export cleanup timer stopped.");
    }


    /**
     * Stop the timer
     * 
     * @param type the timer type
     */
    private void stopTimer( TimerType type ) {
        Collection<Timer> timers = super.getSessionContext().getTimerService().getTimers();
        if (timers != null) {
            Iterator<Timer> iter = (Iterator<Timer>) timers.iterator();
            while (iter.hasNext()) {
                Timer t = iter.next();
                if (type.equals(t.getInfo())) {
                    // We found it, cancel it
                    t.cancel();
                    log.debug("Timer cancelled");
                    return;
                }
            }
            // If we got here, the timer wasn't found
            log.warn("Timer not found");
        }
    }

    /* (non-Javadoc)
     * @see javax.ejb.TimedObject#ejbTimeout(javax.ejb.Timer)
     */
    public void ejbTimeout(Timer timer) {

        TimerType type = (TimerType)timer.getInfo();
        try {
            //Call the correct timer type
            switch(type) {
            case IMPORT_CLEANUP:
                ImportCleanupTimer.getInstance().executeTimer();
                break;
            case EXPORT_CLEANUP:
                ExportCleanupTimer.getInstance().executeTimer();
                break;
            case TRANSCODE_MONITOR:
                TranscodeMonitorTimer.getInstance().executeTimer();
                break;
            default:
                //Nothing
                break;
            }
        }   
        catch (BaseTeamsException bte) {
            LogUtils.logException(bte, "An error occurred executing the timer", true);
        }
    }
}
