/*
 * Holds a SubJob for storage and exposes its SubJobRequest as an XML string that JAXB converts in
 * both directions. The request setter writes into the wrapped SubJob, so setSubJob must run before
 * setSubJobRequest, or the string is dropped. The entity id comes from the SubJob, not from the id
 * field.
 */
package com.weldero.server.job.entity;

import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.job.subjob.SubJob;
import com.weldero.job.subjob.SubJobRequest;

import javax.xml.bind.JAXBException;

public class SubJobEntity implements TeamsEntity{

	private Long id;
	private SubJob subJob;

	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public SubJob getSubJob() {
		return subJob;
	}
	
	public void setSubJob(SubJob subJob) {
		this.subJob = subJob;
	}
	
	/**
	 * With no SubJob set, the string is ignored.
	 */
	public void setSubJobRequest(String subJobRequestStr) throws JAXBException {
		
		if(subJob != null) {
			JAXBSerializer jaxbSerializer = new JAXBSerializer();
			SubJobRequest subJobRequest = jaxbSerializer.deserialize(subJobRequestStr, SubJobRequest.class);
			subJob.setSubJobRequest(subJobRequest);
		}
		
	}
	
	/**
	 * Returns null when there is no SubJob or it has no request.
	 */
	public String getSubJobRequest() throws JAXBException {
		String subJobRequest = null;
		if(subJob != null && subJob.getSubJobRequest() != null) {
			JAXBSerializer jaxbSerializer = new JAXBSerializer();
			subJobRequest = jaxbSerializer.serialize(subJob.getSubJobRequest());
		}
		return subJobRequest;
	}

	/**
	 * Uses the SubJob's own id rather than the id field, and returns null when either is missing.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		if (subJob != null && subJob.getId() != null) {
			return new TeamsNumberIdentifier(subJob.getId());
		}
		return null;

	}

}
