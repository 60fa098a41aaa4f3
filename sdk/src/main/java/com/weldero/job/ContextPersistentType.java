package com.weldero.job;

/**
 * Where a job keeps its context between steps: the execution context table or a file in the job
 * working area.
 */
public enum ContextPersistentType {
	DATABASE, FILE
}
