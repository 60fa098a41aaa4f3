package com.weldero.server.job.decider;

import com.eldanex.server.common.task.TaskRequest;
import com.weldero.server.job.step.BaseJobDecider;

/**
 * Base class for job deciders that keeps the current task request.
 */
public abstract class AbstractJobDecider extends BaseJobDecider {

    /**
     * Starts as null and stays so until setTaskRequest is called, so callers must set it before
     * reading it.
     */
    private TaskRequest taskRequest = null;


    public TaskRequest getTaskRequest() {
        return taskRequest;
    }


    public void setTaskRequest(TaskRequest taskRequest) {
        this.taskRequest = taskRequest;
    }

}
