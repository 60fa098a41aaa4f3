/*
 * Runs the BPM managed-directory cleanup timer as a service. It can be driven by MSC start/stop or
 * by the cluster singleton's startService/stopService, which delegate to start/stop with null
 * contexts. start looks up the local timer bean through JNDI with retries and launches the timer
 * on a background thread after a delay. start also always registers this object as a platform
 * MBean so the timer can be started and cancelled over JMX. stop cancels the timer and unregisters
 * the MBean. The _managedDirectoryTimerRunning flag is the shared state that turns repeated start
 * or cancel requests into messages instead of bean calls.
 */
package com.eldanex.server.bpm.jmx;

import com.eldanex.bpm.timer.interfaces.BPMTimerServiceLocal;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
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
import org.jboss.msc.service.Service;
import org.jboss.msc.service.StartContext;
import org.jboss.msc.service.StartException;
import org.jboss.msc.service.StopContext;

public class BPMTimerManager implements BPMTimerManagerMBean, Service, SingletonService {
    private static final Log log = LogFactory.getLog(BPMTimerManager.class);

    public static final String BPM_CONCRETE_CLASS = "BPM_CONCRETE_CLASS";
    // seconds
    public static final String CLEANUP_TIMER_INTERVAL = "CLEANUP_TIMER_INTERVAL";
    public static final String SERVICE_NAME = "BPM Cleanup Timer";
    
    /**
     * Tracks only timers started through this instance: it becomes true after a successful start
     * call on the bean and false after a cancel, and getValue reports it.
     */
    private boolean _managedDirectoryTimerRunning = false;
    /**
     * Filled by start, or lazily by startManagedDirectoryCleanupTimer when the lookup in start
     * failed and left it null.
     */
    private BPMTimerServiceLocal bpmTimerService;

    /**
     * Blocks the caller for 10 s, then tries up to 4 lookups, sleeping 5 s after each failure, so
     * it takes about 10 + 4 × 5 = 30 s before giving up. Interrupts are logged and the waiting
     * continues.
     */
    private static BPMTimerServiceLocal lookupBPMTimer(Context ctx) throws NamingException {
        BPMTimerServiceLocal bpmTimerServiceLocal = null;
        try {
            Thread.sleep(10000);
        } catch (InterruptedException ex) {
            log.warn(ex);
        }
        for (int i = 0; i < 4; i++) {
            try {
                bpmTimerServiceLocal =
                        (BPMTimerServiceLocal) ctx.lookup("java:global/teams/BPMTimerBean!com.eldanex.bpm.timer.interfaces.BPMTimerServiceLocal");
                break;
            } catch (NamingException ex) {
                log.info("Could not lookup BPM Timer Bean - will retry in 5 seconds");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex1) {
                    log.warn(ex1);
                }
            }
        }

        // Still null only when all 4 lookups failed; the caller then gets a NamingException.
        if (bpmTimerServiceLocal == null) {
            throw new NamingException("Failed to lookup BPM Timer Bean.");
        }

        return bpmTimerServiceLocal;
    }


    @Override
    public void start(StartContext sc) throws StartException {
        try {
            try {
                Context ctx = new InitialContext();
                bpmTimerService = lookupBPMTimer(ctx);

                // Starting on a separate thread lets start return without waiting another 10 s. A
                // failure there is only logged and leaves the flag false, so the timer can still
                // be started over JMX.
                Runnable runnable =
                    new Runnable() {
                        public void run() {
                            try {
                                // give the server a chance to startup
                                Thread.sleep(10000);
                                startAllTimers();
                            } catch (Exception ex) {
                                log.warn("could not start BPM Timers", ex);
                            }
                        }
                    };

                Thread th = new Thread(runnable);
                th.start();
                
                // Logged as soon as the thread is launched, before the timer has actually started.
                log.info("Started BPM Timers.");
    
            } catch (Exception ex) {
                // A lookup failure is swallowed here and bpmTimerService stays null; the lazy
                // lookup in startManagedDirectoryCleanupTimer covers that case.
                log.error("Error starting BPM timers. Start BPM Timer via the JMX interface.", ex);
            }
        } finally {
            // register as an MBean so we can get start and stop commands from the admin console
            try {
                // Runs in finally so the JMX operations exist even when the lookup failed. A
                // second registration under the same name throws and is only logged.
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
                ObjectName name = new ObjectName("com.weldero.mediamanager:type=BPMTimerManager");
                mBeanServer.registerMBean(this, name);
            } catch (Exception ex) {
                log.warn("Error registering BPMTimerManager MBean", ex);
            }
        }
    }

    @Override
    public void stop(StopContext sc) {
        try {            
            try {
                // When the flag is false this makes no bean call and throws nothing; it only
                // returns a message.
                cancelAllTimers();
                log.info("Cancelled BPM Timers");
            } catch (Exception ex) {
                log.error("Error cancelling BPM timers.", ex);
            }       
        } finally {
            // unregister the MBean
            try {
                // Unregistration sits in finally so it happens even if cancelling failed; it uses
                // the same ObjectName as start.
                ObjectName name = new ObjectName("com.weldero.mediamanager:type=BPMTimerManager");
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
            } catch (Exception ex) {
                log.warn("Error unregistering BPMTimerManager MBean", ex);
            }
        }
    }
    
    /** Started on the cluster master by ServiceManager (singletons.xml), as the MSC start above. */
    @Override
    public void startService(ServiceContext ctx) throws ServiceException {
        try {
            // The null StartContext is acceptable because start never reads its argument.
            start(null);
        } catch (StartException ex) {
            throw new ServiceException(ex);
        }
    }

    @Override
    public void stopService() {
        stop(null);
    }

    @Override
    public String getValue() {
        StringBuilder sb = new StringBuilder("");
        // Produces, for example, "Managed directory cleanup timer running : yes".
        sb.append("Managed directory cleanup timer running : ").append(_managedDirectoryTimerRunning? "yes":"no");
        return sb.toString();
    }

    @Override
    public String cancelManagedDirectoryCleanupTimer() throws Exception {
        // A timer that this instance did not start (flag false) is not cancelled here.
        if (_managedDirectoryTimerRunning) {
            bpmTimerService.cancelManagedDirectoryCleanupTimer();
            _managedDirectoryTimerRunning = false;
            return "Managed Directory Cleanup Timer cancelled.";
        }
        return "Managed Directory Cleanup Timer is not running!";
    }

    @Override
    public String startManagedDirectoryCleanupTimer() throws Exception {
        if (_managedDirectoryTimerRunning) {
            log.warn("Ignoring start request for working directory cleanup timer - it's already running");
            return "Managed Directory Cleanup Timer Already Started";
        }
        
        // The setting is in seconds and defaults to 3600. The long multiplication turns 3600 into
        // 3,600,000 ms and keeps large settings from overflowing int.
        int timerInterval = SystemSettingTaskHelper.getIntSystemSetting("BPM", "SERVER", CLEANUP_TIMER_INTERVAL, 3600);
        if (bpmTimerService == null) {
            bpmTimerService = lookupBPMTimer(new InitialContext());
        }
        bpmTimerService.startManagedDirectoryCleanupTimer(timerInterval * 1000L);
        // Set only after the bean call returns, so if that call throws, the flag stays false and a
        // later start can retry.
        _managedDirectoryTimerRunning = true;
        return "Managed Directory Cleanup Timer Started.";
    }

    @Override
    public String startAllTimers() throws Exception {
        // Only one timer exists, so starting and cancelling "all" just delegates to it.
        return startManagedDirectoryCleanupTimer();
    }

    @Override
    public String cancelAllTimers() throws Exception {
        return cancelManagedDirectoryCleanupTimer();
    }
}
