/*
 * Base class for job steps: each subclass implements executeStep, and may use two helpers that
 * treat a String wrapped in braces as a key into the job context's shared data map.
 * getDataFromContext resolves such a reference and returns any other value unchanged, while
 * setDataToContext strips the braces and stores the value under the bare key.
 */
package com.weldero.server.job.step;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseStep 
{

	private static final Log log = LogFactory.getLog(BaseStep.class);
	/**
	 * Executes the step.
	 * 
	 * @param jobContext
	 *            The job context for the job execution.
	 * @return the status of the execution.
	 * @throws BaseTeamsException
	 *             if any problem occurs during step execution.
	 */
	public abstract StepStatus executeStep(JobData jobData,
			JobContext jobContext, SecuritySession session)
			throws BaseTeamsException;
	
	public Object getDataFromContext(Object keyOrValue, JobContext jobContext) {
		log.trace(">>getDataFromContext()");
		Object value = keyOrValue;
		// Only a String that starts with '{' and ends with '}' is looked up, so "{assetId}" reads
		// key "assetId", while "assetId" or an Integer is returned as given.
		if(null != keyOrValue && keyOrValue instanceof String){
			String keyOrValueString = keyOrValue.toString();
			if(keyOrValueString.startsWith("{") && keyOrValueString.endsWith("}")){
				String key = keyOrValueString.substring(1,keyOrValueString.length()-1);
				value = jobContext.getData().get(key);
			}
		}
		log.trace("<<getDataFromContext()");
		return value;
	}
	
	public void setDataToContext(String key, Object value, JobContext jobContext) {
		log.trace(">>setDataToContext()");
		
		// A key without braces is stored unchanged, so "{x}" and "x" write the same entry.
		if(null != key && key.startsWith("{") && key.startsWith("{") &&  key.endsWith("}")){
			key = key.substring(1,key.length()-1);
		}
		jobContext.getData().put(key, value);
		log.trace("<<setDataToContext()");
	}

}
