package com.weldero.mediamanager.scheduler;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

import java.util.Map;

/**
 * ContentMoveSchedulerJob value type of the mediamanager.scheduler area, carried between the server and its clients.
 */
public class ContentMoveSchedulerJob extends SchedulerJob {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier savedSearchId;
	private TeamsIdentifier destinationContentManager;

	public TeamsIdentifier getSavedSearchId() {
		return savedSearchId;
	}

	public void setSavedSearchId(TeamsIdentifier savedSearchId) {
		this.savedSearchId = savedSearchId;
	}

	public TeamsIdentifier getDestinationContentManager() {
		return destinationContentManager;
	}

	public void setDestinationContentManager(TeamsIdentifier destinationContentManager) {
		this.destinationContentManager = destinationContentManager;
	}

	private boolean disabled;
	private Map<String,Object> jobData;
	private ScheduleRecurrence jobRecurrence;
	private String name;
	private SchedulerJobType type;
	private String scheduleActionClass;

	public boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public Map<String,Object> getJobData() {
		return jobData;
	}

	public void setJobData(Map<String,Object> jobData) {
		this.jobData = jobData;
	}

	public ScheduleRecurrence getJobRecurrence() {
		return jobRecurrence;
	}

	public void setJobRecurrence(ScheduleRecurrence jobRecurrence) {
		this.jobRecurrence = jobRecurrence;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SchedulerJobType getType() {
		return type;
	}

	public void setType(SchedulerJobType type) {
		this.type = type;
	}

	public String getScheduleActionClass() {
		return scheduleActionClass;
	}

	public void setScheduleActionClass(String scheduleActionClass) {
		this.scheduleActionClass = scheduleActionClass;
	}


}
