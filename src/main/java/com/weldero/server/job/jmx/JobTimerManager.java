package com.weldero.server.job.jmx;

import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.timer.interfaces.JobTimerServiceLocal;
import com.weldero.mediamanager.ha.singleton.ServiceContext;
import com.weldero.mediamanager.ha.singleton.ServiceException;
import com.weldero.mediamanager.ha.singleton.SingletonService;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job Timer Manager
 */
public class JobTimerManager implements JobTimerManagerMBean, SingletonService {

    private static final Log log = LogFactory.getLog(JobTimerManager.class);

    private boolean _managedDirectoryTimerRunning = false;
    private JobTimerServiceLocal jobTimerService;

    /*
    Lookup the JobTimerService and retry few times if it cannot be found.  This is required even though
    it does an ejb-ref because if the jobs ear is not fully deployed this will not be able to find the JobTimerService
    */
    private static JobTimerServiceLocal lookupJobTimer(Context ctx) throws NamingException {
        JobTimerServiceLocal jobTimerService = null;

        // Maybe give it a little time for the ejb to finish deploying
        try {
            // Fixed 10 s head start before the first lookup, so startup of this service always
            // waits at least this long.
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
            log.warn(ex);
        }

        // Try looking up the job timer, sleeping if it's not there.
        for (int i = 0; i < 4; i++) {
            try {
                jobTimerService = (JobTimerServiceLocal) ctx.lookup("java:module/JobTimerBean!com.weldero.job.timer.interfaces.JobTimerServiceLocal");
                break;
            } catch (NamingException ex) {
                log.info("Could not lookup Job Timer Bean - will retry in 5 seconds");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex1) {
                    log.warn(ex1);
                }
            }
        }
        // Still null only when every attempt failed.
        if (jobTimerService == null) {
            throw new NamingException("Failed to lookup Job Timer Bean.");
        }
        return jobTimerService;
    }

    @Override
    public void startService(ServiceContext sc) throws ServiceException {

        // Any failure here only logs; the MBean is still registered in finally so the timer can be
        // started by hand over JMX.
        try {
            // Create an naming reference and look for the JobsTimerService
            Context ctx = new InitialContext();
            jobTimerService = lookupJobTimer(ctx);

            // Runnable container class so that we can start the timers in a separate thread
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Maybe give it a little time for the ejb to finish deploying/starting
                        Thread.sleep(10000);
                        JobTimerManager.this.startAllTimers();
                    } catch (Exception ex) {
                        log.warn("could not start Job Timers", ex);
                    }
                }
            };

            // Allow the JVM to finish if only daemon threads are running even while this one
            // which we don't care about is running.
            Thread th = new Thread(runnable);
            th.setName("Job Timer Manager Thread");
            // A daemon thread does not keep the JVM alive; the timer start runs after a further 10
            // s delay, off the startup path.
            th.setDaemon(true);
            th.start();

            // Logged once the thread is launched, before the timers have actually started.
            log.info("Started Job Timers.");

        } catch (Exception ex) {
            log.error("Error starting Job timers. Start Job Timer via the JMX interface.", ex);
        } finally {
            try {
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

                ObjectName name = new ObjectName("com.weldero.mediamanager:type=JobsTimerManager");
                mBeanServer.registerMBean(this, name);

            } catch (Exception ex) {
                log.warn("Error registering JobTimerManager MBean", ex);
            }
        }
    }

    @Override
    public void stopService() {

        // The MBean is unregistered in finally even when cancelling fails, so a later startService
        // can register it again under the same name.
        try {
            cancelAllTimers();
            log.info("Cancelled Job Timers");

        } catch (Exception ex) {
            log.error("Error cancelling Job timers.", ex);
        } finally {
            try {
                ObjectName name = new ObjectName("com.weldero.mediamanager:type=JobsTimerManager");
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
            } catch (Exception ex) {
                log.warn("Error unregistering JobTimerManager MBean", ex);
            }
        }
    }

    @Override
    public String cancelAllTimers() throws Exception {
        return cancelManagedDirectoryCleanupTimer();
    }

    @Override
    public String startAllTimers() throws Exception {
        return startManagedDirectoryCleanupTimer();
    }

    @Override
    public String cancelManagedDirectoryCleanupTimer() throws Exception {
        // The flag only tracks starts made through this object; a timer left running elsewhere is
        // not seen here.
        if (_managedDirectoryTimerRunning) {
            jobTimerService.cancelManagedDirectoryCleanupTimer();
            _managedDirectoryTimerRunning = false;
            return "Managed Directory Cleanup Timer cancelled.";
        } else {
            return "Managed Directory Cleanup Timer is not running!";
        }
    }

    @Override
    public String startManagedDirectoryCleanupTimer() throws Exception {
        // Repeated start requests are ignored, so at most one cleanup timer is started from here.
        if (_managedDirectoryTimerRunning) {
            log.warn("Ignoring start request for working directory cleanup timer - it's already running");
            return "Managed Directory Cleanup Timer Already Started";
        }

        // The interval setting is in seconds; the timer is started with milliseconds
        int timerInterval = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG", "CLEANUP_TIMER_INTERVAL", 3600);
        // The setting is in seconds; the default 3600 gives 3 600 000 ms, one hour. The product is
        // int, so values above 2 147 483 seconds overflow before the long cast.
        jobTimerService.startManagedDirectoryCleanupTimer((long) (timerInterval * 1000));
        _managedDirectoryTimerRunning = true;
        return "Managed Directory Cleanup Timer Started.";
    }
}
