package com.weldero.server.job.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.interfaces.TeamsSessionBeanLocal;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.BaseStep;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

/**
 * Local view used to hand a step or decider to the executor service of the plugin that owns it.
 */
public interface ExecutorServiceLocal extends TeamsSessionBeanLocal {

    /**
     * Delegates the execution of step to the Executor Service of the respective plugin
     *
     * @param step BaseStep instance to be executed.
     * @param jobData The JobData to be passed into the respective plugin
     * @param securitySession The SecuritySession to identify the correct environment.
     * @return StepStatus
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    StepStatus executeStep(BaseStep step, JobData jobData, JobContext jobContext, SecuritySession securitySession) throws
            BaseTeamsException;

    /**
     * Delegates the execution of decider to the Executor Service of the respective plugin
     *
     * @param jobDecider BaseJobDecider instance to be executed.
     * @param jobData The JobData to be passed into the respective plugin
     * @return DeciderStatus
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    DeciderStatus executeDecider(BaseJobDecider jobDecider, JobData jobData, JobContext jobContext) throws
            BaseTeamsException;
}
