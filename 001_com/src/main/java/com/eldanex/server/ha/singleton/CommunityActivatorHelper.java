/*
 * Installs a service as a cluster singleton through the WildFly clustering singleton builder
 * factory registered for the server container's default cache, choosing where it runs with
 * SimpleSingletonElectionPolicy.
 */
package com.eldanex.server.ha.singleton;

import org.jboss.as.server.ServerEnvironment;
import org.jboss.as.server.ServerEnvironmentService;
import org.jboss.msc.service.Service;
import org.jboss.msc.service.ServiceActivatorContext;
import org.jboss.msc.service.ServiceBuilder;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ServiceName;
import org.jboss.msc.value.InjectedValue;
import org.wildfly.clustering.singleton.SingletonServiceBuilder;
import org.wildfly.clustering.singleton.SingletonServiceBuilderFactory;
import org.wildfly.clustering.singleton.election.SimpleSingletonElectionPolicy;

/**
 * Activator helper for JBoss Community.
 */
public class CommunityActivatorHelper implements ActivatorHelper {

    private static final String CONTAINER_NAME = "server";
    private static final String CACHE_NAME = "default";

    @Override
    public void activate(ServiceActivatorContext context, Service singleTonService, ServiceName serviceName) {
        InjectedValue<ServerEnvironment> env = new InjectedValue<ServerEnvironment>();
        // The factory service name is SingletonServiceBuilderFactory.SERVICE_NAME with server and
        // default appended; getRequiredService fails if nothing is registered under it.
        ServiceController<?> factoryService = context.getServiceRegistry().getRequiredService(SingletonServiceBuilderFactory.SERVICE_NAME.append(CONTAINER_NAME, CACHE_NAME));
        SingletonServiceBuilderFactory factory = (SingletonServiceBuilderFactory) factoryService.getValue();
        SingletonServiceBuilder singletonServiceBuilder =
                factory.createSingletonServiceBuilder(serviceName, singleTonService).electionPolicy(new SimpleSingletonElectionPolicy());
        ServiceBuilder serviceBuilder = singletonServiceBuilder.build(context.getServiceTarget());

        // The dependency on the server environment service delays the singleton until that service
        // is up, and ACTIVE mode starts it as soon as its dependencies are satisfied.
        serviceBuilder.addDependency(ServerEnvironmentService.SERVICE_NAME, ServerEnvironment.class, env)
                .setInitialMode(ServiceController.Mode.ACTIVE).install();
    }

}
