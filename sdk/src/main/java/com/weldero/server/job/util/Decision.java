package com.weldero.server.job.util;

import java.io.Serializable;
import java.util.List;

/**
 * Decision value type of the job.util area, carried between the server and its clients.
 */
public class Decision implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> stepNames;

	public List<String> getStepNames() {
		return stepNames;
	}

	public void setStepNames(List<String> stepNames) {
		this.stepNames = stepNames;
	}


}
