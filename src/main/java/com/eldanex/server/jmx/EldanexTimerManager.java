/*
 * Runs the transcode monitor timer as a cluster singleton service with JMX control. startService
 * looks up the EJB timer bean through JNDI and starts a daemon thread that waits and then calls
 * startAllTimers. It registers this object as an MBean in a finally block, so the JMX operations
 * are reachable even if the lookup failed. stopService cancels the timers and unregisters the
 * MBean. The looked-up bean and a running flag are shared by the service callbacks and the JMX
 * operations, and startTranscodeMonitorTimer repeats the lookup when it is still null.
 */
package com.eldanex.server.jmx;

import com.eldanex.common.interfaces.EldanexTimerServiceLocal;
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

/**
 * The EldanexTimerManager takes care of starting and stopping Eldanex's system timers.
 *
 */
public class EldanexTimerManager implements EldanexTimerManagerMBean, SingletonService {
    private static final Log log = LogFactory.getLog(EldanexTimerManager.class);

    /**
     * System setting component, key and name of the transcode monitor interval.
     */
    private static final String TRANSCODE_COMPONENT = "TRANSCODE";
    /**
     * Together with TRANSCODE_COMPONENT and the name below, this key picks the system setting that
     * holds the monitor interval in seconds.
     */
    private static final String TRANSCODE_KEY = "SERVER";
    private static final String TRANSCODE_INTERVAL = "PROXY_QUEUE_MONITOR_TIMER_INTERVAL";
    
    /**
     * Changed only by this class's start and cancel methods; it reflects calls made through this
     * object, not a state read back from the timer bean.
     */
    private boolean _transcodeMonitorRunning = false;
    
    /**
     * Null until lookupEldanexTimer succeeds, either during startService or on a later JMX start.
     */
    EldanexTimerServiceLocal eldanexTimerService = null;

    
    /**
     * Looks up the timer bean by its JNDI name, throwing NamingException if every attempt fails.
     */
    private static EldanexTimerServiceLocal lookupEldanexTimer(Context ctx) 
            throws NamingException {
        EldanexTimerServiceLocal eldanexTimerServiceLocal = null;
        
        //EJB may not be available right away, so sleep a bit.
        try {
            // An unconditional 10-second wait comes before the first attempt, so each call blocks
            // for at least 10 seconds.
            Thread.sleep(10000L);
        } 
        catch (InterruptedException ex) {
            // An interrupt is only logged, and the method goes on to the lookup attempts.
            log.warn(ex);
        }

        // Up to four attempts, with a 5-second pause after each failure, including the last, so
        // the worst case is about 10 + 4 × 5 = 30 seconds before the exception below.
        for(int i=0; i<4;  i++) 
        {
            try {
                eldanexTimerServiceLocal = (EldanexTimerServiceLocal) ctx.lookup("java:module/EldanexTimerBean!com.eldanex.common.interfaces.EldanexTimerServiceLocal");
                break;
            } catch (NamingException ex) {
                //lookup failed, so try again in 5 sec
                log.info("Could not lookup Eldanex Timer Bean - will retry in 5 seconds");
                try {
                    Thread.sleep(5000L);
                }
                catch (InterruptedException ex1) {
                    log.warn(ex1);
                }
            }
        }
        
        // A null here means all four lookups threw.
        if (eldanexTimerServiceLocal == null) {
            throw new NamingException ("Failed to lookup Eldanex Timer Bean.");
        } 
        
        return eldanexTimerServiceLocal;
    }
    
    /**************************************************************************
     * Methods to implement SingletonService start/stop
     *************************************************************************/
    @Override
    public void startService(ServiceContext sc) throws ServiceException {
        try {
            Context ctx = new InitialContext();
            // Blocks startService for at least the 10-second wait inside the lookup.
            eldanexTimerService = lookupEldanexTimer(ctx);
            
            // Timers start on a separate thread after a further 10 seconds, so startService
            // returns without waiting; failures there are only logged.
            Runnable runnable = new Runnable() {public void run(){
                try {
                    Thread.sleep(10000L);
                    startAllTimers();
                } catch(Exception ex) {
                    log.warn("could not start Eldanex Timers", ex);
                }
            }};
            Thread th = new Thread(runnable);
            // As a daemon, this thread does not keep the JVM alive during shutdown.
            th.setDaemon(true);
            th.start();
            // Logged once the thread is launched, before the timers have actually started.
            log.info("Started Eldanex Timers.");
        } catch (Exception ex) {
            // If the lookup throws, no thread is started; a JMX call to startAllTimers retries the
            // lookup itself.
            log.error("Error starting Eldanex timers. Start Eldanex Timers via the JMX interface" , ex);
        }
        finally{
            //register EldanexTimerManager MBean so we can manage timer via interface
            try{
                MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

                ObjectName name = new ObjectName("com.weldero.mediamanager:type=EldanexTimerManager");
                // Registering a name that is already registered throws, and the catch below only
                // logs it, so a repeated start leaves the earlier registration in place.
                mBeanServer.registerMBean(this, name);          
            }
            catch(final Exception ex){
                log.warn("Error registering EldanexTimerManager MBean", ex);
            }
        }     
    }

    @Override
    public void stopService() {
        try {
            // Cancel goes through the running flag, so when no timer was started it just returns
            // the not-running text.
            cancelAllTimers();
            log.info("Cancelled Eldanex Timers");
        } catch (Exception ex) {
            log.error("Error cancelling Eldanex timers.", ex);
        }
        finally{
            //unregister EldanexTimerManager MBean
            try{
                // Uses the same object name as the registration in startService.
                ObjectName name = new ObjectName("com.weldero.mediamanager:type=EldanexTimerManager");
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);            

            }
            catch(final Exception ex){
                log.warn("Error unregistering EldanexTimerManager MBean", ex);
            }
        }
        
    }
    /**************************************************
     * methods to implement MBean for JMX based control
     *************************************************/
    
    /**
     * Starts all timer services that should be running. 
     * @throws Exception
     */
    @Override
    public String startAllTimers() throws Exception {
        log.info("Starting Eldanex's system timers...");
        // The transcode monitor is the only timer, so starting all timers means starting that one.
        return startTranscodeMonitorTimer();
    }


    @Override
    /**
     * Starts the proxy monitor with the interval from the system setting.
     */
    public String startTranscodeMonitorTimer() throws Exception 
    {
        // Guards against a second start while the flag says the timer is running.
        if (_transcodeMonitorRunning) 
        {
            log.warn("Ignoring start request for transode monitor timer - it's already running");
            return "transcode Monitor Timer Already Started";
        }
        
        // Falls back to 60 seconds when the setting is not available.
        int timerInterval = SystemSettingTaskHelper.getIntSystemSetting(TRANSCODE_COMPONENT, 
                TRANSCODE_KEY, TRANSCODE_INTERVAL, 60);
        
        if (log.isDebugEnabled()) {
            log.debug("Timer Interval [" +timerInterval+ "] seconds.");
        }
        
        // The multiplication is done in int before boxing, so 60 becomes 60000 ms; values above
        // 2147483 seconds exceed the int range.
        Long interval = Long.valueOf(timerInterval * 1000);//seconds to millis
        // Covers the case where the lookup in startService failed, so JMX can start the timer
        // later.
        if (this.eldanexTimerService == null) {
            this.eldanexTimerService = lookupEldanexTimer(new InitialContext());
        }
        this.eldanexTimerService.startTranscodeMonitorTimer(interval);
        log.info("Transcode Monitor Timer Started.........");
        // The flag is set only after the bean call returns, so a start that throws leaves it false
        // and can be retried.
        _transcodeMonitorRunning = true;
        return "Transcode Monitor Started";
    }

    /**
     * Stops the proxy monitor.
     */
    @Override
    public String cancelTranscodeMonitorTimer() throws Exception 
    {
        // When the flag is false, the bean is not called at all, so a null bean is never touched
        // on this path.
        if (_transcodeMonitorRunning) {
            this.eldanexTimerService.cancelTranscodeMonitorTimer();
            _transcodeMonitorRunning = false;
        } 
        else 
        {
            return "Transcode Monitor Timer is not running";
        }
        
        return "Transcode Monitor Timer Cancelled";
    }


    /**Stops all timer services that should be running.
     * @throws Exception
     */
    @Override
    public String cancelAllTimers() throws Exception {
        // Delegates to the single timer's cancel and returns its status text.
        return   cancelTranscodeMonitorTimer();
        
    }
}
