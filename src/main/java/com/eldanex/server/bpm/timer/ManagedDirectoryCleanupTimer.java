package com.eldanex.server.bpm.timer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.bpm.task.ManagedDirectoryCleanUpTask;
import com.eldanex.server.timer.BaseTimer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * <b>Purpose:</b>
 * </p>
 * 
 * <p>
 * Timer used by
 * {@link com.eldanex.server.bpm.timer.bean.BPMTimerBean} to
 * execute managed directory cleanup operations.
 * </p>
 */

public class ManagedDirectoryCleanupTimer extends BaseTimer
{
    private static final Log                       log = LogFactory
        .getLog(ManagedDirectoryCleanupTimer.class);

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static ManagedDirectoryCleanupTimer    managedDirectoryCleanupTimer =
                                                       new ManagedDirectoryCleanupTimer();

    private ManagedDirectoryCleanupTimer()
    {
    }

    /**
     * Returns the singleton reference to the ManagedDirectoryCleanupTimer
     * object.
     */
    public static ManagedDirectoryCleanupTimer getInstance()
    {
        return managedDirectoryCleanupTimer;
    }

    /** Executes the managed directory cleanup task. */
    @Override
    public void executeTimer() throws BaseTeamsException
    {
        log.trace(">>executeTimer()");

        // execute the managed directory cleanup task
        super.executeTask(new ManagedDirectoryCleanUpTask());

        log.trace("<<executeTimer()");
    }
}
