/*
 * Answers YES when a job-context value holds a non-empty list and NO otherwise, so a job can
 * branch on whether there are items to process.
 */
package com.weldero.server.job.step;

import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.util.JobUtils;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListDataDecider<ValueType> extends BaseJobDecider {

	private static final Log log = LogFactory
			.getLog(ListDataDecider.class);

	private String key;

	@Override
	public DeciderStatus executeDecider(JobData jobData, JobContext jobContext)
			throws BaseTeamsException {
		log.trace(">>executeDecider()");
		DeciderStatus deciderstatus = null;

		// The configured key is used to read the context; "{assetIds}" is used when no key is
		// configured.
		Object data = JobUtils.getDataFromContext(key != null ? key : "{assetIds}", jobContext);

		// Only a ListContextWrapper's list or a plain List is counted; any other value, or a null
		// one, leaves this null and yields NO. Example: a wrapper holding three identifiers gives
		// YES, and an empty wrapper gives NO.
		Collection<ValueType> value = null;
		if (data instanceof ListContextWrapper) {
			ListContextWrapper<ValueType> listContextWrapper = (ListContextWrapper<ValueType>) data;
			value = listContextWrapper.getListData();
		} else if (data instanceof List) {
			value = (Collection<ValueType>) data;
		}

		if (value != null && value.size() > 0) {
			deciderstatus = new DeciderStatus("YES");
		} else {
			deciderstatus = new DeciderStatus("NO");
		}
		
		log.debug("List data decider status - " + deciderstatus.getStatus());

		log.trace("<<executeDecider()");
		return deciderstatus;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
