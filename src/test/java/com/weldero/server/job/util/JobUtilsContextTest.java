/*
 * Checks where JobUtils keeps a job's context between steps and across a restart. With
 * persistentType file, each save is merged into a .ser file named by job id in a folder of the
 * working area. Without that parameter, the values go into the Spring Batch execution context and
 * are read back as a separate JobContext. A file that does not hold a serialized context must
 * raise READ_DATA_TO_FILE_FAILED.
 */
package com.weldero.server.job.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.weldero.job.JobContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;

/**
 * Where a job keeps its context between steps and across a restart: a file per job in the job
 * working area, or the Spring Batch execution context.
 */
public class JobUtilsContextTest {

	/**
	 * The job id becomes the JobInstance id, which names the context file, for example 42.ser.
	 * Every instance here is named import.
	 */
	private static JobExecution execution(long jobId, JobParameters parameters) {
		return new JobExecution(new JobInstance(jobId, "import"), parameters);
	}

	private static JobContext context(String key, Object value) {
		JobContext context = new JobContext();
		context.getData().put(key, value);
		return context;
	}

	@Test
	public void fileContextIsMergedWithWhatEarlierStepsSavedAndFoundAgainByTheRestartedJob() throws Exception {
		File workingArea = Files.createTempDirectory("jobs").toFile();
		new File(workingArea, "import").mkdir();
		// JobUtils finds the working area through this cache entry, so it has to be set before any
		// file save.
		CacheManager.getInstance().setCachedObject("CONTENT_INFO", "JOB_WORKING_AREA", workingArea.getAbsolutePath());
		// persistentType file selects file storage. The context lands under the import folder made
		// above, for jobClass Import.
		JobParameters parameters = new JobParametersBuilder().addString("persistentType", "file").addString("jobClass", "Import").toJobParameters();

		JobUtils.saveJobContext(context("assetIds", "a1"), execution(42L, parameters));
		// A second save with a new execution object and the same id must add jobStatus and keep
		// assetIds.
		JobUtils.saveJobContext(context("jobStatus", "COMPLETED"), execution(42L, parameters));

		assertTrue(new File(workingArea, "import/42.ser").isFile());
		// A new execution with the same id stands in for the restarted job and reads the merged
		// file.
		JobContext restarted = JobUtils.retrieveJobContext(execution(42L, parameters));
		assertEquals("a1", restarted.getData().get("assetIds"));
		assertEquals("COMPLETED", restarted.getData().get("jobStatus"));
	}

	@Test
	public void databaseContextLivesInTheExecutionContextAndIsReadAsACopy() throws Exception {
		// No persistentType parameter means the values go to the execution context.
		JobExecution execution = execution(7L, new JobParameters());
		JobUtils.saveJobContext(context("assetIds", "a1"), execution);
		assertEquals("a1", execution.getExecutionContext().get("assetIds"));

		JobContext read = JobUtils.retrieveJobContext(execution);
		read.getData().put("later", "x");
		// The read context is a separate object: a key added to it does not appear in the
		// execution context.
		assertTrue("a change is not saved until saveJobContext", !execution.getExecutionContext().containsKey("later"));
	}

	@Test
	public void contextFileThatIsNoSerializedContextFailsToBeRead() throws Exception {
		File file = File.createTempFile("job", ".ser");
		// Plain text bytes that are not a serialized object.
		Files.write(file.toPath(), "not a context".getBytes("UTF-8"));
		try {
			JobUtils.getJobContextFromFile(file.getAbsolutePath());
			// Reaching this line means the read quietly succeeded, which the test treats as a
			// failure.
			fail("an unreadable context file must not give an empty context");
		} catch (BaseTeamsException e) {
			assertEquals(ErrorCode.COMMON.READ_DATA_TO_FILE_FAILED, e.getErrorCode());
		}
	}
}
