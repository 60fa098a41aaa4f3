/*
 * Branches the export flow on the "{hasTranscodableAssets}" context flag. It returns the decider
 * status "YES" when the flag is true and "NO" otherwise.
 */
package com.weldero.server.job.step.export;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.util.JobUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckExportTranscodeDecider extends BaseJobDecider{

	private static final Log log = LogFactory.getLog(CheckExportTranscodeDecider.class);

	@Override
	public DeciderStatus executeDecider(JobData jobData,JobContext jobContext) throws BaseTeamsException {
		log.trace(">>executeDecider()");
		DeciderStatus deciderstatus=null;
		// The context value is unboxed to boolean, so it must be present as a Boolean; a missing
		// value throws NullPointerException here.
		boolean hasTranscodableAssets=(Boolean)JobUtils.getDataFromContext("{hasTranscodableAssets}", jobContext);
		
		if(hasTranscodableAssets){
		 deciderstatus=new DeciderStatus("YES"); 
		}
		else{
		 deciderstatus=new DeciderStatus("NO"); 
		}
		log.trace("<<executeDecider()");
		return deciderstatus;
	}

}
