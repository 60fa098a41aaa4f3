package com.weldero.server.job.step;

import java.io.Serializable;

/**
 * Outcome of a job decider: the status name the flow takes its next transition on.
 */
public class DeciderStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String status;

	public DeciderStatus() {
	}

	public DeciderStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return status;
	}
}
