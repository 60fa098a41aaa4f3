/*
 * Wraps a VideoTranscodeJob as a persistent entity with no state of its own: every accessor reads
 * or writes a field of the wrapped job. The private accessors flatten the job into simple values,
 * turning the asset identifier into its string and the job request into XML text through JAXB, and
 * rebuild them on the way back. A null wrapped job makes most getters return null and most setters
 * do nothing. getEntityId exposes the job id as a TeamsIdentifier for the TeamsEntity contract.
 */
package com.eldanex.server.video.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.TranscodeJobRequest;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class VideoTranscodeJobEntity implements TeamsEntity {

	
	private String getErrorDetail() {
		String errorDetail = null;

		if (transcodeJob != null) {
			errorDetail = transcodeJob.getErrorDetail();
		}

		return errorDetail;
	}

	private void setErrorDetail(String errorDetail) {

		if (transcodeJob != null) {
			transcodeJob.setErrorDetail(errorDetail);
		}

	}

	/**
	 * Starts as an empty job so setters called on a freshly built entity have something to write
	 * into; setTranscodeJob swaps in a whole job, and the wrapper then reads and writes that
	 * object.
	 */
	private VideoTranscodeJob transcodeJob = new VideoTranscodeJob();


	@Override
	public TeamsIdentifier getEntityId() {
		TeamsIdentifier tid = null;

		// Both checks are needed: with no job or no job id the entity has no identity and null is
		// returned; otherwise a job id "123" becomes TeamsIdentifier("123").
		if ((transcodeJob != null) && (transcodeJob.getJobId() != null))
		{
			tid = new TeamsIdentifier(transcodeJob.getJobId());
		}
		
		return tid;		
	}

	private String getId() {
		String id = null;

		if (transcodeJob != null) {
			id = transcodeJob.getJobId();
		}

		return id;
	}

	public void setId(String id) {

		if (transcodeJob != null) {
			transcodeJob.setJobId(id);
		}

	}

	private String getAssetId() {

		if (transcodeJob != null) {
			return transcodeJob.getAssetId().asString();
		}

		return null;
	}

	private void setAssetId(String uoiId) {

		// The stored string is wrapped back into an AssetIdentifier, mirroring getAssetId, which
		// returns asString() of it.
		if (transcodeJob != null) {
			transcodeJob.setAssetId(new AssetIdentifier(uoiId));
		}

	}

	private String getJobType() {

		if (transcodeJob != null) {
			return transcodeJob.getJobType();
		}

		return null;
	}

	private void setJobType(String jobType) {

		if (transcodeJob != null) {
			transcodeJob.setJobType(jobType);
		}

	}

	private Date getStartTime() {
		Date start = null;

		if (transcodeJob != null) {
			start = transcodeJob.getStartTime();
		}

		return start;
	}

	private void setStartTime(Date startTime) {

		if (transcodeJob != null) {
			transcodeJob.setStartTime(startTime);
		}

	}

	private Date getEndTime() {
		Date end = null;

		if (transcodeJob != null) {
			end = transcodeJob.getEndTime();
		}

		return end;
	}

	private void setEndTime(Date endTime) {

		if (transcodeJob != null) {
			transcodeJob.setEndTime(endTime);
		}

	}

	private Date getSubmitTime() {
		Date updated = null;

		if (transcodeJob != null) {
			updated = transcodeJob.getSubmitTime();
		}

		return updated;
	}

	private void setSubmitTime(Date updatedTime) {

		if (transcodeJob != null) {
			transcodeJob.setSubmitTime(updatedTime);
		}

	}

	private String getStatus() {
		String status = null;

		if (transcodeJob != null) {
			status = transcodeJob.getStatus();
		}

		return status;
	}

	private void setStatus(String status) {

		if (transcodeJob != null) {
			transcodeJob.setStatus(status);
		}

	}

	private String getJobRequest() throws IOException, JAXBException {
		String jobRequest = null;

		// Only a present request is marshalled; a missing one is stored as null rather than as an
		// empty XML document.
		if ((transcodeJob != null) && (transcodeJob.getJobRequest() != null)) {
			jobRequest = marshall(transcodeJob.getJobRequest());
		}
		return jobRequest;
	}

	private void setJobRequest(String jobRequest)
			throws ClassNotFoundException, IOException, JAXBException {
		TranscodeJobRequest request = null;

		// A null stored value yields a null request on the job; otherwise the XML is parsed back
		// into a TranscodeJobRequest.
		if (jobRequest != null) {
			request = (TranscodeJobRequest) unmarshall(jobRequest,
					TranscodeJobRequest.class);
		}
		transcodeJob.setJobRequest(request);
	}

	private String getTranscodeServer() {
		String server = null;

		if (transcodeJob != null) {
			server = transcodeJob.getTranscodeServer();
		}

		return server;
	}

	private void setTranscodeServer(String transcodeServer) {

		if (transcodeJob != null) {
			transcodeJob.setTranscodeServer(transcodeServer);
		}

	}

	/**
	 * @return the transcodeJob
	 */
	public VideoTranscodeJob getTranscodeJob() {
		return transcodeJob;
	}

	/**
	 * @param transcodeJob
	 *            the transcodeJob to set
	 */
	public void setTranscodeJob(VideoTranscodeJob transcodeJob) {
		this.transcodeJob = transcodeJob;
	}

	private String marshall(Object source) throws JAXBException {
		String xmlString = null;
		// The JAXB context is built from the runtime class of the argument on each call, so any
		// JAXB-bindable object can be written; the whole document is collected in memory as one
		// string.
		JAXBContext context = JAXBContext.newInstance(source.getClass());

		Marshaller marshaller = context.createMarshaller();
		Writer writer = new StringWriter();

		marshaller.marshal(source, writer);
		xmlString = writer.toString();

		return xmlString;
	}

	private Object unmarshall(String source, Class type) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(type);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		Reader reader = new StringReader(source);

		// Parse without DTDs or external entities
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// DTD support and external entities are switched off before parsing, so a DOCTYPE or
		// entity reference in the stored XML is not resolved.
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		Object obj;
		try {
			obj = unmarshaller.unmarshal(inputFactory.createXMLStreamReader(reader));
		} catch (XMLStreamException e) {
			// The StAX parse error is wrapped so callers handle a single JAXBException type for
			// both reading and binding failures.
			throw new JAXBException(e);
		}

		return obj;
	}

	private void setJobPriority(int jobPriority) {

		if (transcodeJob != null) {
			transcodeJob.setJobPriority(jobPriority);
		}

	}

	private int getJobPriority() {

		return transcodeJob.getJobPriority();
	}
}
