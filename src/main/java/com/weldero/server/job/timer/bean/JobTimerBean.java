/*
 * Schedules, cancels and handles two container timers, telling them apart by the TimerType value
 * stored as each timer's info. The restart timer fires once, straight away, while the cleanup
 * timer fires straight away and then repeats at a fixed interval. When a timer fires, ejbTimeout
 * reads its info and either hands off to the shared cleanup timer or runs the restart task. A
 * BaseTeamsException from that work marks the current transaction for rollback.
 */
package com.weldero.server.job.timer.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.weldero.job.timer.interfaces.JobTimerService;
import com.weldero.job.timer.interfaces.JobTimerServiceLocal;
import com.weldero.server.job.task.RestartInprogressJobsTask;
import com.weldero.server.job.timer.ManagedDirectoryCleanupTimer;

import java.util.Collection;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Local (JobTimerServiceLocal.class)
@Remote (JobTimerService.class)
@Resources({
    // JTA data sources...
    @Resource(type = DataSource.class, name="jdbc/teamsdb",
        lookup="java:jboss/jdbc/teamsdb"),
    
    // JMS ConnectionFactory...
    @Resource(type = ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory",
        lookup="java:jboss/jms/JmsXA"),
    
    // JMS Destinations..
    @Resource(type = Destination.class, name="jms/eldanex/EventDest",
        lookup="java:global/jms/TEAMS/events")
    })
@Stateless
public class JobTimerBean extends TeamsSessionBean implements TimedObject
{
    private static final Log log = LogFactory.getLog(JobTimerBean.class);

    private static enum TimerType
    {
        WORKING_DIRECTORY_CLEANUP, RESTART_INPROGRESS_JOBS
    };

    public void startRestartInprogressJobsTimer() throws BaseTeamsException
    {
        // A duration of zero makes this a single-action timer that fires as soon as the container
        // can run it.
        super.getSessionContext().getTimerService().createTimer(0L, TimerType.RESTART_INPROGRESS_JOBS);
    }

    public void cancelRestartInprogressJobsTimer() throws BaseTeamsException
    {
        stopTimer(TimerType.RESTART_INPROGRESS_JOBS);
    }

    public void startManagedDirectoryCleanupTimer(Long intervalTimerMillis)
    {
        if (intervalTimerMillis == null)
        {
            // Defaults to 3600000 ms, which is one hour between cleanup runs.
            intervalTimerMillis = 3600000L;
        }
        if (log.isInfoEnabled())
        {
            log.info("Managed Directory Cleanup Timer - interval duration [" + intervalTimerMillis + "] milliseconds.");
        }
        
        TimerService timerService = super.getSessionContext().getTimerService();
        // The first run comes after zero delay, and later runs follow every intervalTimerMillis;
        // each call adds another timer.
        timerService.createTimer(0L, intervalTimerMillis, TimerType.WORKING_DIRECTORY_CLEANUP);
    }

    public void cancelManagedDirectoryCleanupTimer()
    {
        stopTimer(TimerType.WORKING_DIRECTORY_CLEANUP);
        // Tells the shared cleanup timer object it was cancelled, after the container timer has
        // been removed.
        ManagedDirectoryCleanupTimer.getInstance().timerCancelled();
        log.info("Managed Directory cleanup timer stopped.");
    }

    // Cancels only the first timer whose info equals the given type and then returns, so any other
    // timers of that type keep running. If the container returns null timers, it logs nothing.
    private void stopTimer(TimerType type)
    {
        TimerService timerService = super.getSessionContext().getTimerService();
        Collection<Timer> timers = timerService.getTimers();
        boolean found = false;
        if (timers != null)
        {
            for (Timer t : timers)
            {
                if (type.equals(t.getInfo()))
                {
                    t.cancel();
                    found = true;
                    log.debug("Timer cancelled");
                    return;
                }
            }

            // Reached only when no timer matched.
            if (!found)
                log.warn("Timer not found");
        }

    }

    @Override
    public void ejbTimeout(Timer timer)
    {
        // The TimerType stored by the start methods decides which work runs.
        TimerType type = (TimerType) timer.getInfo();

        try
        {
            switch (type) {
                case WORKING_DIRECTORY_CLEANUP:
                    ManagedDirectoryCleanupTimer.getInstance().executeTimer();
                    break;

                case RESTART_INPROGRESS_JOBS:
                    // The restart task runs with an empty request and a null second argument.
                    new RestartInprogressJobsTask().execute(new TaskRequest(), null);
                    break;

                default:
                    break;
            }
        }
        catch (BaseTeamsException bte)
        {
            LogUtils.logException(bte, "An error occurred executing the timer and hence transactions will be Rollback...", true);
            // The exception is logged and not rethrown, so marking rollback-only is how the
            // failure undoes the transaction's work.
            super.getSessionContext().setRollbackOnly();
        }
    }
}
