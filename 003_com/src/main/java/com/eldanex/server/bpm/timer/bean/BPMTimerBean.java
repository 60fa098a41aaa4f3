/*
 * Runs recurring maintenance work through the EJB timer service of a stateless, clustered session
 * bean. Starting the cleanup registers an interval timer whose info object is a TimerType
 * constant. The container later calls ejbTimeout with that timer, which reads the constant back
 * and dispatches to the matching work. Cancelling cancels the first live timer carrying the same
 * constant and then notifies the cleanup singleton. Only WORKING_DIRECTORY_CLEANUP is started or
 * handled here.
 */
package com.eldanex.server.bpm.timer.bean;

import com.eldanex.bpm.timer.interfaces.BPMTimerService;
import com.eldanex.bpm.timer.interfaces.BPMTimerServiceLocal;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.bpm.timer.ManagedDirectoryCleanupTimer;
import com.eldanex.server.common.bean.TeamsSessionBean;

import java.util.Collection;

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
 * Stateless Session Bean used for operations on timers
 * 
 * This bean extends {@link TeamsSessionBean}.
 * 
 */
@Stateless
@Local(value = { BPMTimerServiceLocal.class })
@Remote(value = { BPMTimerService.class })
@Resources(value = {
        // This resource reference will work via looking up the JNDI
        @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
        @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
        @Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") })
@Clustered
public class BPMTimerBean extends TeamsSessionBean implements TimedObject
{
    private static final Log log = LogFactory.getLog(BPMTimerBean.class);

    // Constants serve as timer info, so they identify each timer; enum constants are serializable.
    private enum TimerType
    {
        WORKING_DIRECTORY_CLEANUP, JMS_SUBSCRIPTION_CLEANUP;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.eldanex.bpm.timer.interfaces.BPMTimerServiceLocal#startManagedDirectoryCleanupTimer(java.lang.Long)
     */
    public void startManagedDirectoryCleanupTimer(Long intervalTimerMillis)
    {
        // A null interval falls back to 3600000 ms, which is 60 * 60 * 1000, one hour.
        if (intervalTimerMillis == null)
        {
            // 1 hour
            intervalTimerMillis = new Long(3600000L);
        }

        if (log.isInfoEnabled())
            log
                .info("Managed Directory Cleanup Timer - interval duration ["
                    + intervalTimerMillis + "] milliseconds.");

        // An initial duration of 0 makes the first run due at once, then it repeats every
        // interval. Two calls create two timers with the same info.
        super.getSessionContext().getTimerService().createTimer(0L,
            intervalTimerMillis.longValue(), TimerType.WORKING_DIRECTORY_CLEANUP);

    }

    /**
     * {@inheritDoc}
     * 
     * @see com.eldanex.bpm.timer.interfaces.BPMTimerServiceLocal#cancelManagedDirectoryCleanupTimer()
     */
    public void cancelManagedDirectoryCleanupTimer()
    {
        // If no matching timer exists, stopTimer only logs a warning, so the singleton is still
        // notified.
        stopTimer(TimerType.WORKING_DIRECTORY_CLEANUP);
        ManagedDirectoryCleanupTimer.getInstance().timerCancelled();
        log.info("Managed Directory cleanup timer stopped.");
    }

    /**
     * Stop the timer.
     */
    @SuppressWarnings("unchecked")
    private void stopTimer(TimerType timerType)
    {
        final Collection<Timer> timers = super.getSessionContext().getTimerService()
            .getTimers();
        if (timers != null)
        {
            for (Timer t : timers)
            {
                // equals is called on the constant, so a timer whose info is null or of another
                // type simply does not match.
                if (timerType.equals(t.getInfo()))
                {
                    t.cancel();
                    log.debug("Timer cancelled");
                    // Returning after the first match cancels one timer per call; the warning is
                    // reached only when none matched.
                    return;
                }
            }
            log.warn("Timer not found");
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.ejb.TimedObject#ejbTimeout(javax.ejb.Timer)
     */
    public void ejbTimeout(Timer timer)
    {
        try
        {
            TimerType timerType = (TimerType) timer.getInfo();

            switch (timerType)
            {
            case WORKING_DIRECTORY_CLEANUP:
                ManagedDirectoryCleanupTimer.getInstance().executeTimer();
                break;

            default:
                break;
            }
        }
        catch (BaseTeamsException bte)
        {
        	// The exception is logged, not rethrown, so ejbTimeout completes normally and the
        	// interval timer stays scheduled.
        	LogUtils.logException(bte, "An error occurred executing the timer", true);
        }
    }
}
