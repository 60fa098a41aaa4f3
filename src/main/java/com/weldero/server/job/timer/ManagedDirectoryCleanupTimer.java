/*
 * Runs the managed-directory cleanup work each time the container timer fires, through one shared,
 * eagerly built instance. JobTimerBean calls executeTimer on that instance from its timeout
 * callback and calls timerCancelled on it when the cleanup timer is cancelled.
 */
package com.weldero.server.job.timer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.timer.BaseTimer;
import com.weldero.server.job.task.ManagedDirectoryCleanUpTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagedDirectoryCleanupTimer extends BaseTimer
{
    private static final Log log = LogFactory.getLog(ManagedDirectoryCleanupTimer.class);

    /**
     * Built when the class loads, so every caller of getInstance gets this same object.
     */
    private static ManagedDirectoryCleanupTimer managedDirectoryCleanupTimer = new ManagedDirectoryCleanupTimer();

    /**
     * Private so that getInstance is the only way to reach a timer.
     */
    private ManagedDirectoryCleanupTimer()
    {
    }

    public static ManagedDirectoryCleanupTimer getInstance()
    {
        return managedDirectoryCleanupTimer;
    }

    @Override
    public void executeTimer() throws BaseTeamsException
    {
        log.trace(">>executeTimer()");
        // A fresh task object is handed to the base class on every run, so no task state carries
        // over between runs.
        super.executeTask(new ManagedDirectoryCleanUpTask());
        log.trace("<<executeTimer()");
    }

}
