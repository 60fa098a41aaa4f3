/*
 * Declares the same nine methods as the remote JobService, with identical signatures, for callers
 * that reach JobBean through its local view. Each method takes a SecuritySession and can throw
 * BaseTeamsException. Changing a signature here without the same change in JobService leaves the
 * two views out of step.
 */
package com.weldero.job.interfaces;

import com.eldanex.asset.AssetCollection;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.job.Job;
import com.weldero.job.JobClass;
import com.weldero.job.JobCollection;
import com.weldero.job.JobCriteria;
import com.weldero.job.JobDefinition;
import com.weldero.job.JobListCriteria;
import com.weldero.job.JobRequest;
import com.weldero.job.Status;
import java.util.List;

/**
 * Local business methods of JobBean, as the bean declares them.
 */
public interface JobServiceLocal {

	Long initiateJob(JobRequest jobRequest, SecuritySession securitySession) throws BaseTeamsException;

	Status retrieveJobStatus(Long jobInstancId, SecuritySession securitySession) throws BaseTeamsException;

	Long createJob(String jobName, String jobType, JobClass jobClass, SecuritySession securitySession) throws BaseTeamsException;

	Long createAndInitiateJob(JobRequest jobRequest, SecuritySession securitySession) throws BaseTeamsException;

	Job retrieveJob(Long jobId, JobCriteria jobCriteria, SecuritySession securitySession) throws BaseTeamsException;

	JobCollection retrieveJobs(JobListCriteria jobListCriteria, SecuritySession securitySession) throws BaseTeamsException;

	List<JobDefinition> retrieveJobDefinitions(SecuritySession securitySession) throws BaseTeamsException;

	void endJob(Long jobId, SecuritySession securitySession) throws BaseTeamsException;

	AssetCollection getAssets(Long jobId, AssetDataLoadRequest assetDataLoadRequest, Integer offset, Integer limit, SecuritySession securitySession) throws BaseTeamsException;
}
