package com.weldero.job;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Step value type of the job area, carried between the server and its clients.
 */
public class Step implements Serializable {

	private static final long serialVersionUID = 1L;

	private String stepName;
	private Long id;
	private Date startTime;
	private Date endTime;
	private String description;
	private String status;

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** A step is known by its name (its id in the job's definition file). */
	@Override
	public boolean equals(Object o) {
		return o instanceof Step && Objects.equals(stepName, ((Step) o).stepName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(stepName);
	}
}
