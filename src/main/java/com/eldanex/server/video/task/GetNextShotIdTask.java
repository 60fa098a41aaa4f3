/*
 * Hands out a new shot id by drawing the next value from a fixed database sequence over the JDBC
 * connection of the request's storage context, and returns it as a Long in the task result. The
 * task takes no inputs, so validation is empty and each execution draws one fresh sequence value.
 */
package com.eldanex.server.video.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetNextShotIdTask extends AssetTask {
	/**Logger instance*/
    private static final Log log = LogFactory.getLog(GetNextShotIdTask.class);
    /**
     * Name of the database sequence passed to SequenceUtil; changing it points every shot id
     * request at a different sequence.
     */
    public static final String shotIdSeq="SLE_IPV_CLIP_ID_SEQ";
    
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
	}

	@Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getNextShotIdTask");
        
        TaskResult result=new TaskResult();
        Connection connection=null;
        
        //Get the jdbc connection
        StorageContext context=request.getStorageContext();
        connection=context.getJDBCConnection();
        
        Long  shotListId=new Long(SequenceUtil.getNextValueInSequence(shotIdSeq, connection));
        result.setResultObject(shotListId);

        log.trace("<<getNextShotIdTask");
        
        
       return result;
    }
}
