/*
 * Runs as an MSC ServiceActivator and hands the BPM and Eldanex timer managers to the helper
 * chosen by ActivatorHelperFactory for installation.
 */
package com.eldanex.server.ha.singleton;

import com.eldanex.server.bpm.jmx.BPMTimerManager;
import com.eldanex.server.jmx.EldanexTimerManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.msc.service.ServiceActivator;
import org.jboss.msc.service.ServiceActivatorContext;
import org.jboss.msc.service.ServiceName;
import org.jboss.msc.service.ServiceRegistryException;

public class OTMMSingletonServiceActivator implements ServiceActivator {

    private static final Log log = LogFactory.getLog(OTMMSingletonServiceActivator.class);

    @Override
    public void activate(ServiceActivatorContext sac) throws
            ServiceRegistryException {
        log.trace(">> activate");
        // start cluster singleton timer managers
        ActivatorHelperFactory factory = ActivatorHelperFactory.getInstance();
        // The same helper instance installs both timer managers, so both use the variant detected
        // at first factory use.
        ActivatorHelper activatorHelper = factory.getActivatorHelper();
        // start BPM Timer Manager
        BPMTimerManager bpmTimerManagerService = new BPMTimerManager();
        // Each manager gets a distinct name under ServiceName.JBOSS, for example
        // jboss.BPMTimerManager here.
        activatorHelper.activate(sac,
                bpmTimerManagerService,ServiceName.JBOSS.append("BPMTimerManager"));

        EldanexTimerManager eldanexTimerManagerService = new EldanexTimerManager();
        activatorHelper.activate(sac,
                eldanexTimerManagerService,ServiceName.JBOSS.append("EldanexTimerManager"));
        log.trace("<< activate");
    }
}
