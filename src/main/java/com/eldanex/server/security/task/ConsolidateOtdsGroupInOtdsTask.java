/*
 * Asks OtdsAdminUtil to consolidate one group, identified by the id given at construction, and
 * reports success with result code 0. Any exception from that call is wrapped in a
 * BaseTeamsException whose two messages both carry the group id, with the original exception kept
 * as the cause.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.mediamanager.otds.admin.OtdsAdminUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsolidateOtdsGroupInOtdsTask extends SecurityTask{
	
	private static final Log log = LogFactory.getLog(ConsolidateOtdsGroupInOtdsTask.class);
	
	/**
	 * No null check happens in this class; whatever the constructor received goes straight to
	 * consolidateOtdsUserGroup.
	 */
	private String otdsGroupId = null;
	
	public ConsolidateOtdsGroupInOtdsTask(String otdsGroupId){
		this.otdsGroupId = otdsGroupId;
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException {
		
		log.debug(">>>executeTask:::ConsolidateOtdsGroupInOTDSTask.");
		try{
			OtdsAdminUtil.consolidateOtdsUserGroup(otdsGroupId);
		}catch(Exception e){
			throw new BaseTeamsException("Error consolidating OTDS Group with otdsGroupId "+ otdsGroupId, "Error consolidating OTDS Group with otdsGroupId:"+ otdsGroupId, e);
		}
		
		// Reached only when consolidation returned without throwing; the result carries code 0 and
		// no result object.
		TaskResult<Void> taskResult = new TaskResult<>();
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<executeTask:::ConsolidateOtdsGroupInOTDSTask.");
		return taskResult;
	
   }
}
