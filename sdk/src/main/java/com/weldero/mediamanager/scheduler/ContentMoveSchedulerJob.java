package com.weldero.mediamanager.scheduler;

import com.eldanex.entity.TeamsIdentifier;

/**
 * A storage (content move) schedule: moves the assets of a saved search to a destination content
 * manager on the schedule's recurrence. The base job's name, type, recurrence and data are inherited.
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
}
