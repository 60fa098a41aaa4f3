/*
 * Wraps a MediaAnalysisDetails and keeps its job id in a separate field. That field is copied at
 * construction, so later calls to either setter can leave the two holding different job ids.
 */
package com.weldero.server.mediaanalysis.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.mediaanalysis.MediaAnalysisDetails;

public class MediaAnalysisDetailsEntity implements TeamsEntity {
	private MediaAnalysisDetails mediaAnalysisDetails;	
	private String jobId;

	public MediaAnalysisDetailsEntity() {
	}
	/**
	 * A null details argument throws NullPointerException when its job id is read.
	 */
	public MediaAnalysisDetailsEntity(MediaAnalysisDetails details) {
		this.mediaAnalysisDetails = details;
		this.jobId = details.getJobId();
	}

	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	
	/**
	 * The entity id is always null; the job id is not turned into an identifier.
	 */
	@Override
	public TeamsIdentifier getEntityId() {		
		return null;
	}
	
	public MediaAnalysisDetails getMediaAnalysisDetails() {
		return mediaAnalysisDetails;
	}
	public void setMediaAnalysisDetails(MediaAnalysisDetails details) {
		this.mediaAnalysisDetails = details;
	}


}
