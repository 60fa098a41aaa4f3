package com.eldanex.server.jmx;

/**
 * JMX management interface for DLQ event recovery.
 */
public interface EldanexEventManagerMBean
{
    /**
     * Start recovery between DLQ and LIVE
     * @return String result
     * @throws Exception
     */
    public String startEventRecovery() throws Exception;
    
    /**
     * stop recovery between DLQ and LIVE
     * @return String result
     * @throws Exception
     */
    public String stopEventRecovery() throws Exception;
    
    /**
     * MBean start override.
     * @throws Exception
     */
    public void start() throws Exception;
    
    /**
     * MBean stop override.
     * @throws Exception
     */
    public void stop() throws Exception;

}
