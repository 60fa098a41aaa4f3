package com.weldero.job.task;

/**
 * Constants of TaskMembersAcceptLevel in the job.task area.
 */
public enum TaskMembersAcceptLevel {

	ALL, ANY, MAJORITY;
}
