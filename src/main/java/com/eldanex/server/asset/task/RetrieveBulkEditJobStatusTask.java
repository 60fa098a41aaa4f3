/*
 * Looks up the managed directory tied to a bulk edit job id through
 * RetrieveManagedDirectoryByJobIdTask, then reads a file named "SerializedResultObject" from it
 * and deserializes it into the BulkEditJob returned as the task result.
 * validateRequestAndParameters requires a non-null job id. A missing directory, path or file gives
 * a result holding null rather than an error. Read or class-loading failures become a
 * BaseTeamsException.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.BulkEditJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryByJobIdTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Task to retrieve status of the bulk edit job from a serialized file placed in
 * the manage directory against the given job id
 */
public class RetrieveBulkEditJobStatusTask extends TeamsTask<BulkEditJob>
{

	private static Log log = LogFactory.getLog(RetrieveBulkEditJobStatusTask.class);
	private Long jobId;

	public RetrieveBulkEditJobStatusTask(Long jobId)
	{
		this.jobId = jobId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws
		BaseTeamsException
	{
		super.assertParameterNotNull("Job ID", jobId);
	}

	@Override
	protected TaskResult<BulkEditJob> executeTask(TaskRequest request, SecuritySession session) throws
		BaseTeamsException
	{

		log.debug(">>executeTask");

		// task to retrieve managed directory based on the given job Id
		RetrieveManagedDirectoryByJobIdTask task = new RetrieveManagedDirectoryByJobIdTask(jobId);
		ManagedDirectory managedDirectoryResult = task.execute(request, session).getResultObject();

		// This stays null unless the file is found and read, and the caller receives that null as
		// the result object.
		BulkEditJob retObject = null;        

		// check if the file exists
		if(managedDirectoryResult != null
				&& managedDirectoryResult.getFullyQualifiedPath() != null)
		{
			// The file name is fixed, so whatever writes the job status must use this exact name
			// in the job's managed directory.
			File serializedFile = new File(managedDirectoryResult.getFullyQualifiedPath(), "SerializedResultObject");
			if(serializedFile.exists())
			{

				// read the serialized object file as bytes and deserialize the
				// same
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(serializedFile);
					// The whole file is read into memory before it is deserialized.
					byte[] serializedObject = IOUtils.toByteArray(fis);
					retObject = (BulkEditJob)ObjectSerializationUtils.deserializeObject(serializedObject);
				}
				catch(IOException e)
				{
					log.error("Error reading the serialized file");
					throw new BaseTeamsException("Error reading the serialized file",
						"Error reading the serialized file");
				}
				catch(ClassNotFoundException e)
				{
					log.error("Error desializing the file ");
					throw new BaseTeamsException("Error desializing the file ", "Error desializing the file ");
				}
				finally
				{
					// This runs on success and on both failure paths, so the stream is closed
					// before an exception leaves the method.
					IOUtils.closeQuietly(fis);
				}
			}
			else
			{
				// The missing file is only logged, and execution continues to return a result
				// holding null.
				log.error("The serialized file does not exist, it either is not created yet or cleaned up by managed directory");
			}

		}
		log.debug("<<executeTask");
		TaskResult<BulkEditJob> tasResult = new TaskResult<BulkEditJob>();
		tasResult.setResultObject(retObject);

		return tasResult;
	}

}
