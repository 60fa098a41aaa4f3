package com.weldero.job.context;

import com.eldanex.common.io.ObjectSerializationUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Root element that carries a job's execution context map through XML serialization. The map's values are
 * any serializable objects that steps put in the job context (an ImportJob, asset ids, results), so the XML
 * holds the map in its Java serialized form, read back with the caller's class loader.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JobDataContextWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlTransient
	private HashMap<String, Object> jobData = new HashMap<String, Object>();

	@XmlElement(name = "serializedJobData")
	private byte[] getSerializedJobData() throws IOException {
		return ObjectSerializationUtils.serializeObject(jobData);
	}

	@SuppressWarnings("unchecked")
	private void setSerializedJobData(byte[] serializedJobData) throws IOException, ClassNotFoundException {
		jobData = (HashMap<String, Object>) ObjectSerializationUtils.deserializeObject(serializedJobData);
	}

	public JobDataContextWrapper() {
	}

	public JobDataContextWrapper(Map<String, Object> jobData) {
		if (jobData != null) {
			this.jobData.putAll(jobData);
		}
	}

	public Map<String, Object> getJobData() {
		return jobData;
	}
}
