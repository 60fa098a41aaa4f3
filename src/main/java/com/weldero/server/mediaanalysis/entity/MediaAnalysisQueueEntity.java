/*
 * Wraps a MediaAnalysisQueue together with a numeric id that lives only on the entity. The
 * constructor that takes a queue leaves that id null until setId is called.
 */
package com.weldero.server.mediaanalysis.entity;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.mediaanalysis.MediaAnalysisQueue;

public class MediaAnalysisQueueEntity implements TeamsEntity {
	private MediaAnalysisQueue mediaAnalysisQueue;	
	private Long id;

	public MediaAnalysisQueueEntity() {
	}
	public MediaAnalysisQueueEntity(MediaAnalysisQueue queue) {
		this.mediaAnalysisQueue = queue;
	}
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	/**
	 * Builds a new TeamsNumberIdentifier from the current id on each call, so it reflects the
	 * latest setId.
	 */
	@Override
	public TeamsNumberIdentifier getEntityId() {		
		TeamsNumberIdentifier teamsid = new TeamsNumberIdentifier(this.id);
		return teamsid;
	}
	
	public MediaAnalysisQueue getMediaAnalysisQueue() {
		return this.mediaAnalysisQueue;
	}
	public void setMediaAnalysisQueue(MediaAnalysisQueue queue) {
		this.mediaAnalysisQueue = queue;
	}


}
