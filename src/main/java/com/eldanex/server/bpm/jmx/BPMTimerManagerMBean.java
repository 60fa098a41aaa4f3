package com.eldanex.server.bpm.jmx;

/**
 * Managed bean (mbean) exposing JMX operations to start and stop the BPM timers.
 */
public interface BPMTimerManagerMBean {
    
    /**
     * Each operation returns a status message for display in the JMX console.
     */
    public String startAllTimers() throws Exception;
    public String cancelAllTimers() throws Exception;
    
    public String startManagedDirectoryCleanupTimer() throws Exception;
    public String cancelManagedDirectoryCleanupTimer() throws Exception;
}
