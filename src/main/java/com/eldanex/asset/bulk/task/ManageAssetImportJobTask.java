/*
 * Prepares a stored asset importer job for processing and hands it to AssetImportManager's queue.
 * It resolves the job's input file inside the job's managed working directory, which is looked up
 * by job id, and rejects any name that leads outside that directory. It opens the file read-only
 * as a workbook, measures the first sheet's last row with ExcelAssetDataProcessor, records that
 * index on the job, and then enqueues the job. Any exception on the way, including the path check,
 * is rethrown as BaseTeamsException with the key "invalid-file-format", and the job is then not
 * enqueued.
 */
package com.eldanex.asset.bulk.task;

import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.weldero.mediamanager.asset.AssetImporterJob;
import com.weldero.mediamanager.asset.bulk.AssetImportManager;
import com.weldero.mediamanager.asset.bulk.ExcelAssetDataProcessor;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ManageAssetImportJobTask extends TeamsTask {

	private final static Log log = LogFactory.getLog(ManageAssetImportJobTask.class);

	AssetImporterJob job;

	public ManageAssetImportJobTask() {

	}

	public ManageAssetImportJobTask(AssetImporterJob job) {
		this.job = job;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Job", job);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>ManageAssetImportJobTask");
		//Get the source file from input file.
		try {
			File excelSrcFile = getSourceFile(request, session);
			// The file is opened with a null password and in read-only mode, and
			// try-with-resources closes the workbook before the job is enqueued.
			try (Workbook wBook = WorkbookFactory.create(excelSrcFile, null, true)) {

				// Only the first sheet is measured.
				Sheet sheet = wBook.getSheetAt(0);
				ExcelAssetDataProcessor eProcessor = new ExcelAssetDataProcessor(wBook,sheet,null, null, new DataFormatter(), null,null,null,session);
				int getLastRow = eProcessor.getLastRowIndex();
				job.setLastRowIndex(getLastRow);
			}

			// The job is enqueued only after its last row index is set.
			AssetImportManager.getInstance().enqueueJob(job,session);

		}catch (Exception e){
			throw new BaseTeamsException("invalid-file-format","Unable to read the source file for asset import",e);
		}

		TaskResult result = new TaskResult();
		BulkProcessingResult success = new BulkProcessingResult(0);
		result.setResultDetails(success);

		log.trace("<<ManageAssetImportJobTask");
		return result;
	}

	/**
	 * Fetch the file that needs to be imported.
	 */
	private File getSourceFile(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// The input file is a name relative to the job's working directory.
		String srcFile = job.getInputFile();

		ManagedDirectory mDir = new RetrieveManagedDirectoryTask(new TeamsIdentifier(job.getId())).execute(request,session).getResultObject();
		log.trace("Working directory for the Asset load job is :"+mDir.getFullyQualifiedPath());
		File workingDirectory = new File(mDir.getFullyQualifiedPath());

		File excelSrcFile = new File(workingDirectory, srcFile);
		// Both paths are made absolute and normalized so that ".." segments are resolved before
		// comparison, for example "../other/x.xlsx" lands outside the base and is rejected.
		Path basePath = workingDirectory.toPath().toAbsolutePath().normalize();
		Path filePath = excelSrcFile.toPath().toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so "/work/job1x" does not count as under
		// "/work/job1". The equals test rejects names such as "." that resolve to the directory
		// itself.
		if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
			throw new IllegalArgumentException("Input file is not located in the job's working directory");
		}
		return excelSrcFile;
	}
}
