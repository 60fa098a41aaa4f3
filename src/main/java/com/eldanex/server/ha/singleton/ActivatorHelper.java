/*
 * Declares one hook that receives an activator context, a service and that service's name.
 */
package com.eldanex.server.ha.singleton;

import org.jboss.msc.service.Service;
import org.jboss.msc.service.ServiceActivatorContext;
import org.jboss.msc.service.ServiceName;

public interface ActivatorHelper {

    public void activate(ServiceActivatorContext context, Service singleTonService, ServiceName serviceName);

}
