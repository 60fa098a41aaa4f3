package com.weldero.server.job.jmx;

/**
 * MBean interface to start/stop and query status of the JobTimer.
 */
public interface JobTimerManagerMBean {

    /**
     * Start all timers
     * @throws java.lang.Exception
     */
    String startAllTimers() throws Exception;

    /**
     * Cancel all the timers
     * @throws java.lang.Exception
     */
    String cancelAllTimers() throws Exception;

    /**
     * Start the timer
     * @throws java.lang.Exception
     */
    String startManagedDirectoryCleanupTimer() throws Exception;

    /**
     * Cancel the timer
     * @throws java.lang.Exception
     */
    String cancelManagedDirectoryCleanupTimer() throws Exception;
}
