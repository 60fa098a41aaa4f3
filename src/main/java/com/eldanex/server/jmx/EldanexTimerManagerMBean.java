package com.eldanex.server.jmx;

/**
 * JMX operations, each returning a status message.
 */
public interface EldanexTimerManagerMBean  
{
    /**
     * Starts all timer services that should be running. 
     * @throws Exception
     */
    public String startAllTimers() throws Exception;
    
    /**
     * Stops all timer services that should be running. 
     * @throws Exception
     */
    public String cancelAllTimers() throws Exception;
  
    /**
     * A second start is a no-op while the monitor is already running.
     */
    public String startTranscodeMonitorTimer() throws Exception;

    public String cancelTranscodeMonitorTimer() throws Exception;
}
