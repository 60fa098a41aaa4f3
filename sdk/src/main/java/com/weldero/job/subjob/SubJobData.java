package com.weldero.job.subjob;

import com.weldero.job.JobContext;
import java.io.Serializable;

/**
 * SubJobData value type of the job.subjob area, carried between the server and its clients.
 */
public class SubJobData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jobName;
	private JobContext jobContext;

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public JobContext getJobContext() {
		return jobContext;
	}

	public void setJobContext(JobContext jobContext) {
		this.jobContext = jobContext;
	}


}
