/*
 * Returns the scheduler jobs of the one type given at construction, each rebuilt into its
 * type-specific job form. executeTask compares the stored type against five known types. For the
 * matching type it runs a RetrieveSchedulesByTypeTask with this task's request and session. It
 * then passes every non-null base job through the matching SchedulerJobUtil builder and casts the
 * built job to the caller's Job type. The result object stays null when the type matches none of
 * the five, or when the inner task returns null or an empty list.
 */
package com.eldanex.server.scheduler.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.scheduler.util.SchedulerJobUtil;
import com.weldero.mediamanager.scheduler.SchedulerJob;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves one or more schedules
 */

public class RetrieveSchedulesTask<Job extends SchedulerJob> extends TeamsTask<List<Job>>
{
        
    private static final Log log  = LogFactory.getLog(RetrieveSchedulesTask.class);

    /**
     * Picks which branch of executeTask runs and so which builder produces each returned job; a
     * null value makes executeTask throw NullPointerException at the first equals call.
     */
    private SchedulerJob.SchedulerJobType jobType = null;
    /**
     * Constructor
     */
    public RetrieveSchedulesTask(SchedulerJob.SchedulerJobType jobType)
    {
    	this.jobType = jobType;
    }
    
    /**
     * Accepts every request and session; the job type is not checked here.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session)
            throws BaseTeamsException
    {
    }

    @Override
    protected TaskResult<List<Job>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    	// Replaced by the inner task's result inside whichever branch matches, and read only
    	// inside that branch.
    	List<SchedulerJob> jobs = new ArrayList<SchedulerJob> ();
        // Stays null unless the inner task returns a non-empty list; e.g. a result of [] leaves
        // null, while [null, jobA] gives a list with one built job, and [null] gives an empty
        // list.
        List<Job> scheduleJobs = null;
        
        try
        {
	        if(jobType.equals(SchedulerJob.SchedulerJobType.STORAGE))
	        {
	        	log.debug("Retrieve scheduler jobs for storage management");
	        	
	        	// Calls the inner task's executeTask directly, reusing this task's request and
	        	// session.
	        	RetrieveSchedulesByTypeTask task = new RetrieveSchedulesByTypeTask(SchedulerJob.SchedulerJobType.STORAGE);
	        	// The raw List cast lets the inner task's typed result be assigned to
	        	// List<SchedulerJob> with only an unchecked warning; elements are treated as
	        	// SchedulerJob in the loop below.
	        	jobs = (List) task.executeTask(request, session).getResultObject();
	        	
	        	if(jobs != null && !jobs.isEmpty())
	        	{
	        		scheduleJobs = new ArrayList<Job>();
	        		for(SchedulerJob baseJob: jobs)
	        		{
	        			if(baseJob != null)
	        			{
	        				// Because of type erasure the cast to Job is not checked here; a
	        				// mismatch between Job and what the storage builder returns only shows
	        				// up where the caller reads an element.
	        				scheduleJobs.add((Job)SchedulerJobUtil.buildStorageScheduleJobFromBaseJob(baseJob, request, session));
	        			}
	        		}
	        	}
	        }
	        else if(jobType.equals(SchedulerJob.SchedulerJobType.ANALYSIS))
	        {
	        	log.debug("Retrieve scheduler jobs Media Analysis");
	        	
	        	// Same retrieval as the storage branch, limited to analysis jobs.
	        	RetrieveSchedulesByTypeTask task = new RetrieveSchedulesByTypeTask(SchedulerJob.SchedulerJobType.ANALYSIS);
	        	jobs = (List) task.executeTask(request, session).getResultObject();
	        	
	        	if(jobs != null && !jobs.isEmpty())
	        	{
	        		scheduleJobs = new ArrayList<Job>();
	        		for(SchedulerJob baseJob: jobs)
	        		{
	        			if(baseJob != null)
	        			{
	        				// Each non-null analysis base job is rebuilt by the analysis builder;
	        				// nulls are dropped, so the list can be shorter than the inner result.
	        				scheduleJobs.add((Job)SchedulerJobUtil.buildAnalysisScheduleJobFromBaseJob(baseJob, request, session));
	        			}
	        		}
	        	}
	        }
	        else if(jobType.equals(SchedulerJob.SchedulerJobType.DELIVERY))
	        {
	        	log.debug("Retrieve scheduler jobs Scheduler delivery");
	        	
	        	RetrieveSchedulesByTypeTask task = new RetrieveSchedulesByTypeTask(SchedulerJob.SchedulerJobType.DELIVERY);
	        	jobs = (List) task.executeTask(request, session).getResultObject();
	        	
	        	if(jobs != null && !jobs.isEmpty())
	        	{
	        		scheduleJobs = new ArrayList<Job>();
	        		for(SchedulerJob baseJob: jobs)
	        		{
	        			if(baseJob != null)
	        			{
	        				// Delivery jobs go through the delivery builder, with the same null
	        				// skipping and unchecked cast.
	        				scheduleJobs.add((Job)SchedulerJobUtil.buildDeliverySchedulerJobFromBaseJob(baseJob, request, session));
	        			}
	        		}
	        	}
	        }
	        else if(jobType.equals(SchedulerJob.SchedulerJobType.SMART_COMPOSE))
	        {
	        	log.debug("Retrieve scheduler jobs for smart compose");
	        	
	        	RetrieveSchedulesByTypeTask task = new RetrieveSchedulesByTypeTask(SchedulerJob.SchedulerJobType.SMART_COMPOSE);
	        	jobs = (List) task.executeTask(request, session).getResultObject();
	        	
	        	if(jobs != null && !jobs.isEmpty())
	        	{
	        		scheduleJobs = new ArrayList<Job>();
	        		for(SchedulerJob baseJob: jobs)
	        		{
	        			if(baseJob != null)
	        			{
	        				// Smart compose jobs go through their own builder in the same way.
	        				scheduleJobs.add((Job)SchedulerJobUtil.buildSmartComposeSchedulerJobFromBaseJob(baseJob, request, session));
	        			}
	        		}
	        	}
	        }
	        else if(jobType.equals(SchedulerJob.SchedulerJobType.COLOR_ANALYSIS))
	        {
	        	log.debug("Retrieve scheduler jobs for color analysis");
	        	
	        	RetrieveSchedulesByTypeTask task = new RetrieveSchedulesByTypeTask(SchedulerJob.SchedulerJobType.COLOR_ANALYSIS);
	        	jobs = (List) task.executeTask(request, session).getResultObject();
	        	
	        	if(jobs != null && !jobs.isEmpty())
	        	{
	        		scheduleJobs = new ArrayList<Job>();
	        		for(SchedulerJob baseJob: jobs)
	        		{
	        			if(baseJob != null)
	        			{
	        				// Color analysis jobs go through their own builder in the same way.
	        				scheduleJobs.add((Job)SchedulerJobUtil.buildColorAnalysisSchedulerJobFromBaseJob(baseJob, request, session));
	        			}
	        		}
	        	}
	        }
        } catch(BaseTeamsException bte){
        	throw bte;
        }
        
        // Wraps the built list, or null, in a new result; no other result details are set.
        TaskResult<List<Job>> result = new TaskResult<List<Job>>();
        result.setResultObject(scheduleJobs);
        return result;
    }

}
