/*
 * Decides a job branch from whether a list stored in the job context has any items. It reads the
 * context entry named by assetIds through getDataFromContext and returns status "YES" when the
 * wrapped list has at least one item. It returns "NO" when the wrapper is absent, its list is
 * null, or the list is empty.
 */
package com.weldero.server.job.step.schedule;

import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckAssetsExistDecider extends BaseJobDecider {
	
	private static final Log log = LogFactory.getLog( CheckAssetsExistDecider.class );
	
	/**
	 * Context key passed to getDataFromContext. It is settable, so one decider class can test a
	 * different context entry per job definition.
	 */
	private String assetIds = "{assetIds}";
	
	public CheckAssetsExistDecider() {
		super();
	}
	
	public String getAssetIds() {
		return assetIds;
	}

	public void setAssetIds(String assetIds) {
		this.assetIds = assetIds;
	}

	@Override
	public DeciderStatus executeDecider( JobData jobData, JobContext jobContext ) {
		log.trace( ">>executeDecider()" );
		
		DeciderStatus deciderStatus = null;
		
		ListContextWrapper<Object> listContextWrapper = (ListContextWrapper<Object>)getDataFromContext( getAssetIds(), jobContext );
		// A missing wrapper and a missing list are both treated like an empty list, so the decider
		// never fails on absent data.
		List<Object> items = (listContextWrapper != null)? listContextWrapper.getListData() : null;
		if ( items != null && items.size() > 0 ) {
			log.debug( "Job[" + jobData.getJobExecutionId() + "] contains " + items.size() + " filtered assets" );
			deciderStatus = new DeciderStatus( "YES" );
		} else { 
			log.debug( "Job[" + jobData.getJobExecutionId() + "] does not have filtered assets" );
			deciderStatus = new DeciderStatus( "NO" );
		}
		
		log.trace( "<<executeDecider()" );
		return( deciderStatus );
	}
	
}
