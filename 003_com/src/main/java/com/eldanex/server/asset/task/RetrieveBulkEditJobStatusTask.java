/*
 * Looks up the status of a bulk edit job by reading a serialized job object from the job's managed
 * directory. The job id becomes the identifier of a managed directory fetched with a directory
 * task. Inside that directory, a file named SerializedResultObject is read fully into memory and
 * deserialized. A missing directory, path or file gives a null result, while read or class-loading
 * errors become a task exception.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.BulkEditJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveBulkEditJobStatusTask extends TeamsTask<BulkEditJob> {
	
	private static Log log = LogFactory.getLog(RetrieveBulkEditJobStatusTask.class);

	private Long jobId;

	public RetrieveBulkEditJobStatusTask(Long jobId){
		this.jobId = jobId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("Job ID", jobId);
	}

	@Override
	protected TaskResult<BulkEditJob> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>executeTask");
		
		// The job id doubles as the managed directory id and is converted through its string form.
		RetrieveManagedDirectoryTask task = new RetrieveManagedDirectoryTask(new TeamsIdentifier(jobId.toString()));
		
		ManagedDirectory managedDirectoryResult = (ManagedDirectory) task.execute(request, session).getResultObject();
		
		BulkEditJob retObject = null;
		
		if(managedDirectoryResult != null && managedDirectoryResult.getFullyQualifiedPath() != null){
			// The file sits directly under the directory's fully qualified path.
			File serializedFile = new File(managedDirectoryResult.getFullyQualifiedPath(),"SerializedResultObject");
			
			if(serializedFile.exists())
			{
				FileInputStream fis = null;
				
				try{
					fis = new FileInputStream(serializedFile);
					byte [] serializedObject = IOUtils.toByteArray(fis);
					
					retObject = (BulkEditJob) ObjectSerializationUtils.deserializeObject(serializedObject);
				
				} catch (IOException e){
					log.error("Error reading the serialized file");
					throw new BaseTeamsException("Error reading the serialized file", "Error reading the serialized file");
					
				} catch (ClassNotFoundException e){
					log.error("Error desializing the file ");
					throw new BaseTeamsException("Error desializing the file ", "Error desializing the file ");
					
				}finally{
					// Runs on every path, including both exceptions above. closeQuietly ignores a
					// null stream, which covers a failure inside the FileInputStream constructor.
					IOUtils.closeQuietly(fis);
				}
				
			}else{
				// A missing file is only logged, not thrown, so callers get a null result object
				// and must allow for a job whose output is not yet written or has already been
				// removed.
				log.error("The serialized file does not exist, it either is not created yet or cleaned up by managed directory");
				
			}
		}

		log.debug(">>executeTask");
		
		// The result is always built here, so a successful task result may still carry a null job.
		TaskResult<BulkEditJob> tasResult = new TaskResult<BulkEditJob>();
		
		tasResult.setResultObject(retObject);
		
		return tasResult;
	}
}
