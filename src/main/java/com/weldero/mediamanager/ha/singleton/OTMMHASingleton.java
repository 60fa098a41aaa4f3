/*
 * Exposes the HA singleton's ServiceManager over JMX through its standard MBean interface. The
 * constructor looks the manager up once via JNDI; a failed lookup is only logged and leaves the
 * field unset. Start and stop report the state read back after the call.
 */
package com.weldero.mediamanager.ha.singleton;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OTMMHASingleton implements OTMMHASingletonMBean {
    private static final Log LOG = LogFactory.getLog(OTMMHASingleton.class);

    private ServiceManagerLocal serviceManager;

    public OTMMHASingleton() {
        try {
            Context ctx = new InitialContext();
            // Module-scoped JNDI name of the bean plus its local interface.
            serviceManager = (ServiceManagerLocal) ctx.lookup("java:module/ServiceManager!com.weldero.mediamanager.ha.singleton.ServiceManagerLocal");
        }
        catch (NamingException ex) {
            LOG.warn("Failed to lookup ServiceManager! JMX interface to HA Singleton Service will not be available.", ex);
        }
    }

    @Override
    public boolean startManager() {
        serviceManager.start();
        return serviceManager.isStarted();
    }

    @Override
    public boolean stopManager() {
        serviceManager.stop();
        return !serviceManager.isStarted();
    }

    @Override
    public String getRegisteredServices() {
        String serviceArray[] = serviceManager.getRegisteredServices();
        StringBuilder sb = new StringBuilder("");
        // Each name gets a trailing space, so a non-empty result ends in one; an empty array
        // yields an empty string.
        for (String service : serviceArray) {
            sb.append(service).append(" ");
        }
        return sb.toString();
    }
}
