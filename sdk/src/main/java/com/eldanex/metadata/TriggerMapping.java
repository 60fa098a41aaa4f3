package com.eldanex.metadata;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * Maps a metadata field to the job that is started when the field's value changes.
 */
public class TriggerMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier _id;
	private String _fieldId;
	private String _modelId;
	private String _jobName;

	public TriggerMapping() {
	}

	public TeamsIdentifier getId() {
		return _id;
	}

	public void setId(TeamsIdentifier id) {
		_id = id;
	}

	/** Id of the field whose changes start the job. */
	public String getFieldId() {
		return _fieldId;
	}

	public void setFieldId(String fieldId) {
		_fieldId = fieldId;
	}

	/** Model the mapping is limited to; null for any. */
	public String getModelId() {
		return _modelId;
	}

	public void setModelId(String modelId) {
		_modelId = modelId;
	}

	/** Job started on a change. */
	public String getJobName() {
		return _jobName;
	}

	public void setJobName(String jobName) {
		_jobName = jobName;
	}

}
