package com.weldero.job.context;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.metadata.trigger.ScalarMetadataTriggerField;
import com.eldanex.metadata.trigger.TabularMetadataTriggerField;
import com.eldanex.metadata.trigger.TriggerFieldCollection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Root element that carries a job's execution context map through XML serialization.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ ListContextWrapper.class, MapContextWrapper.class, AssetIdentifier.class, TriggerFieldCollection.class, ScalarMetadataTriggerField.class,
	TabularMetadataTriggerField.class })
public class JobDataContextWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, Object> jobData = new HashMap<String, Object>();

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
