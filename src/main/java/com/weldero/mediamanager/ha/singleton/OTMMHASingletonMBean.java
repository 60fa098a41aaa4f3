/*
 * Operations a JMX client can call to start, stop and list HA singleton services.
 */
package com.weldero.mediamanager.ha.singleton;

public interface OTMMHASingletonMBean {

    boolean startManager();

    boolean stopManager();

    String getRegisteredServices();
}
