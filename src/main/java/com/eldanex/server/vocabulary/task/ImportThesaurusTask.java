/*
 * Loads a thesaurus from an input string in two steps. Validation binds the context's JDBC
 * connection to this task's VocabularyUtils and passes the string to init_syntax_check.
 * executeTask then hands the same string to VocabularyFetchStorageManager.loadThesaurus and
 * returns its integer status.
 */
package com.eldanex.server.vocabulary.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.utils.VocabularyUtils;
import com.eldanex.server.vocabulary.entity.VocabularyFetchStorageManager;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportThesaurusTask extends TeamsTask{
private static final Log log = LogFactory
			.getLog(ImportThesaurusTask.class);
	
	String		sTid			=new String("");
	String		sTpwd			=new String("");

	String		sTname			=new String("");
	String		sFormat			=new String("");
	String		sTfile			=new String("");
	
	int status = 0;
	String inString = null;
	VocabularyUtils vocabUtils = new VocabularyUtils();
	
   /**
    * Leaves inString null, and it is passed as is to both init_syntax_check and loadThesaurus.
    */
   public ImportThesaurusTask() {
	 }
   public ImportThesaurusTask(String inputString) {
		 this.inString = inputString;
	 }
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    	
    	StorageContext context = request.getStorageContext();
    	// The load works from inString again, not from vocabUtils, and the code it returns is
    	// placed in the result unchanged.
    	int status = VocabularyFetchStorageManager.getInstance().loadThesaurus(inString, session, context);
    	
    	TaskResult<Integer> taskResult = new TaskResult<Integer>();
        taskResult.setResultObject(status);
           
        return taskResult;
    }
    
    
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		StorageContext context = request.getStorageContext();
		Connection conn = context.getJDBCConnection();
		// The connection is set on vocabUtils before init_syntax_check is called on the same
		// object.
		vocabUtils.setConnection(conn);
		
		vocabUtils.init_syntax_check(inString);
	}

}
