package com.weldero.mediamanager.ha.singleton;

/**
 * Interface to be implemented by a high availability cluster wide singleton service.
 */
public interface SingletonService {
	
	
    /**
     * This method is invoked by the service manager when the service manager becomes master
     * 
     * The implementing service must only implement service specific logic that needs to be run on the node that becomes HA Singleton Master
     * 
     * @param ctx The service context which provides information about the state of the cluster
     * @throws ServiceException An exception that wraps objects thrown during service execution.
     */
    void startService(ServiceContext ctx) throws ServiceException;

    /**
     * This method is invoked by the Service Manager when the current master changes
     * 
     * 
     * The implementing service must only implement service specific logic that needs to be run on the node that ceases to be HA Singleton Master
     * @throws ServiceException An exception that wraps objects thrown during this service's
     *             execution.
     */
    void stopService() throws ServiceException;

}
