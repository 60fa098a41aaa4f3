package com.weldero.server.job.listener;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;

/**
 * The StopStepExecutionListener signals the parent job may be stopped once the step is complete
 */
public class StopStepExecutionListener implements StepExecutionListener
{

    @Override
    public void beforeStep( StepExecution stepExecution )
    {
    }

    @Override
    public ExitStatus afterStep( StepExecution stepExecution )
    {
        // Stopping the job execution here means the job ends after this step instead of continuing
        // to the next one.
        stepExecution.getJobExecution().stop();
        // The step itself always reports COMPLETED, whatever its own outcome.
        return ExitStatus.COMPLETED;
    }

}
