/*
 * Starts and stops the restart-in-progress-jobs timer of JobTimerServices, and can be driven
 * either as a JBoss MSC Service or as a cluster SingletonService. startService and stopService
 * forward to the MSC start and stop with a null context. Failures from the timer service are
 * logged and not rethrown, so neither path reports them to its caller.
 */
package com.eldanex.server.jmx;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.timer.services.JobTimerServices;
import com.weldero.mediamanager.ha.singleton.ServiceContext;
import com.weldero.mediamanager.ha.singleton.ServiceException;
import com.weldero.mediamanager.ha.singleton.SingletonService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.msc.service.Service;
import org.jboss.msc.service.StartContext;
import org.jboss.msc.service.StartException;
import org.jboss.msc.service.StopContext;

public class JobSingleTonService implements Service, SingletonService {
    private static final Log log = LogFactory.getLog(JobSingleTonService.class);

    @Override
    public Object getValue() throws IllegalStateException, IllegalArgumentException {

        // No value is exposed to MSC; the service is used only for the side effects of start and
        // stop.
        return null;
    }

    @Override
    public void start(StartContext arg0) throws StartException {
        try {
            // A BaseTeamsException is logged and swallowed, so start still completes.
            JobTimerServices.getInstance().startRestartInprogressJobsTimer();
        } catch (BaseTeamsException e) {
            log.error("An error occured while starting job timer", e);
        }
        // Logged even when starting the timer failed above.
        log.info("Started Job Executor Service");
    }

    @Override
    public void stop(StopContext arg0) {
        try {
            JobTimerServices.getInstance().cancelRestartInprogressJobsTimer();
        } catch (BaseTeamsException e) {
            log.error("An error occured while stopping job timer", e);
        }
        log.info("Stopped Job Executor Service");
    }

    /** Started on the cluster master by ServiceManager (singletons.xml), as the MSC start above. */
    @Override
    public void startService(ServiceContext ctx) throws ServiceException {
        try {
            // Passing null works because start never reads its context argument.
            start(null);
        } catch (StartException ex) {
            throw new ServiceException(ex);
        }
    }

    @Override
    public void stopService() {
        // As with start, stop ignores its context, and timer errors are only logged.
        stop(null);
    }

}
