/*
 * Names a step, gives it a free-text description and names the step after it. Steps are linked
 * only by these String names, so nothing here checks that nextStepName matches the stepName of any
 * other StepInfo.
 */
package com.weldero.server.job.util;

import java.io.Serializable;

/**
 * StepInfo value type of the job.util area, carried between the server and its clients.
 */
public class StepInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String description;
	private String stepName;
	private String nextStepName;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public String getNextStepName() {
		return nextStepName;
	}

	public void setNextStepName(String nextStepName) {
		this.nextStepName = nextStepName;
	}


}
