package com.weldero.job.task;

/**
 * Priority of a task; the value orders tasks by priority (high first).
 */
public enum TaskPriority {

	HIGH(1), MEDIUM(2), LOW(3);

	private final int value;

	TaskPriority(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
