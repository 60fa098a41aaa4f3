/*
 * Writes a named thesaurus to a caller-supplied stream by delegating to
 * VocabularyFetchStorageManager.exportThesaurus, and returns its integer status as the task
 * result.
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

import java.io.OutputStream;

public class ExportThesaurusTask extends TeamsTask{
	
	String thesaurusName =null;
	OutputStream outStream = null; 
	VocabularyUtils vocabUtils = new VocabularyUtils();
	
	/**
	 * Leaves thesaurusName and outStream null; since validation checks nothing, those nulls are
	 * passed straight to exportThesaurus.
	 */
	public ExportThesaurusTask()
	{
		
	}
   public ExportThesaurusTask(String thesaurusName,OutputStream outStream) {
   this.thesaurusName = thesaurusName;
   this.outStream  = outStream;
 }
	
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    	StorageContext context = request.getStorageContext();
    	
    	// The stream belongs to the caller: this task neither flushes nor closes it, and the
    	// status is passed back unchanged.
    	int status = VocabularyFetchStorageManager.getInstance().exportThesaurus(thesaurusName, outStream,session,context);
    	TaskResult<Integer> taskResult = new TaskResult<Integer>();
        taskResult.setResultObject(status);
    	
        return taskResult;
    }

	/**
	 * No parameters are validated here; any checking of the name or stream is left to
	 * exportThesaurus.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession securitySession) throws BaseTeamsException {
	}
}
