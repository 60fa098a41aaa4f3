/*
 * Runs Excel-driven asset import jobs one after another on a background daemon thread. For each
 * job it finds the source workbook in the job's managed directory, or a validation copy saved by
 * an earlier run. It checks the metadata model, header columns, destination containers and
 * business unit. A validation run then checks every row, while an import run builds one batch of
 * import assets and submits it as a remote import job. Error flags held in instance fields are
 * shared by run, submitImportJob, generateImportAssets and handleJobDataError. The finally block
 * reads them to decide whether the marked-up workbook is saved and how the job status is stored.
 */
package com.weldero.mediamanager.asset.bulk;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.DataType;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobParameter;
import com.weldero.job.JobRequest;
import com.weldero.job.Status;
import com.weldero.mediamanager.asset.AssetImporterImportJob;
import com.weldero.mediamanager.asset.AssetImporterJob;
import com.weldero.server.util.RemoteEjbServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ProcessAssetImportExcelJob implements Runnable {
	/**
	 * Jobs are handled in this list's iteration order by run.
	 */
	private List<AssetImporterJob> jobs;
	/**
	 * Created by startProcessing.
	 */
	private Thread processor;
	/**
	 * Replaced for each job by initJobProcessing; every remote call and the error-cell marking use
	 * it, so it must be set before anything else for that job.
	 */
	private SecuritySession session;
	/**
	 * Resolved from the job's input file name inside the working directory; its parent directory
	 * also receives the validation workbook and the log file.
	 */
	private File excelSrcFile;
	private File workingDirectory;
	/**
	 * Set by handleJobDataError, by run on unexpected exceptions and by the validation-run result;
	 * run merges the other flags into it in the finally block.
	 */
	private boolean isError = false;
	/**
	 * Set only when container lookup throws; submitImportJob reads it to refuse the batch.
	 */
	private boolean invalidContainerData = false;
	/**
	 * Set by generateImportAssets when a row yields no asset; it forces the marked-up workbook to
	 * be saved even when the job otherwise succeeds.
	 */
	private boolean batchHasInvalidImportAsset = false;
	/**
	 * Rebuilt for each job in run; generateImportAssets and the non-abort branch of
	 * handleJobDataError depend on it being set for the current job.
	 */
	private ExcelAssetDataProcessor excelProcessor;

	private final static Log log = LogFactory.getLog(ProcessAssetImportExcelJob.class);

	/**
	 * Keeps the given list as it is.
	 */
	public ProcessAssetImportExcelJob(List<AssetImporterJob> jobs) {
		this.jobs = jobs;
	}

	/**
	 * Wraps a single job in a one-element list so run can treat both constructors alike.
	 */
	public ProcessAssetImportExcelJob(AssetImporterJob job) {
		jobs = new ArrayList<AssetImporterJob>();
		jobs.add(job);
	}

	/**
	 * Returns at once; run executes on the new thread, and as a daemon thread it does not keep the
	 * JVM alive on its own.
	 */
	public void startProcessing() {
		processor = new Thread(this);
		processor.setDaemon(true);
		processor.start();
	}

	/**
	 * Each job goes through reading, validation and then either full-row validation or one import
	 * batch; failures of one job end that iteration and the loop moves to the next job.
	 */
	@Override
	public void run() {
		// These locals live across loop iterations and are reassigned by each job only once it
		// gets far enough.
		AssetImportJobLog jobLog = null;
		String responseFileName = null;
		String baseFilename = null;
		Workbook wBook = null;
		FileInputStream excelInputStream = null;

		for (AssetImporterJob job : jobs) {
			// Marks header or required-field problems; isValidFileFormat becomes false only when
			// the workbook cannot be opened, which keeps the finally block from writing it.
			boolean isInValidColumnData = false;
			boolean isValidFileFormat = true;
			// The error flags are reset for each job because they are instance fields shared
			// across loop iterations, and invalidContainerData is reset here as well.
			isError = false;
			invalidContainerData = false;
			// Set only by the outer catch for unexpected exceptions, so the finally block stores a
			// final status.
			boolean isProcessingError = false;
			wBook = null;
			boolean isInvalidModel = false;
			boolean isInvalidBusinessUnit = false;
			// Any type other than IMPORT is treated as a validation-only run.
			boolean isImportJob = job.getType().equals(AssetImporterJob.Type.IMPORT.name());
			batchHasInvalidImportAsset = false;

			try {
				Sheet sheet = null;
				CellStyle cellStyleErrRow = null;
				CellStyle cellStyleErrCell = null;

				try {
					initJobProcessing(job);
					// A missing file aborts the job: handleJobDataError with isAbort true removes
					// it from the manager and saves ABORTED status.
					if (excelSrcFile.exists() == false) {
						throw new BaseTeamsException("file-not-found", "The source file to process the asset import does not exist:" + excelSrcFile.getAbsolutePath());
					}
				} catch (BaseTeamsException bte) {
					handleJobDataError(job, bte, null, true, null, null, 0, 0, null, null, null, null);
					// An abort moves on to the next job in the list. The finally block still runs,
					// but no workbook has been opened at this point.
					continue;
				}

				try {

					// first read if last written error dataset is present or not..
					baseFilename = FilenameUtils.getBaseName(excelSrcFile.getName());
					// For a source named assets.xlsx this gives assets_ValidationFile.xlsx in the
					// same directory.
					responseFileName = baseFilename + "_ValidationFile." + FilenameUtils.getExtension(excelSrcFile.getName());
					File validationFile = new File(excelSrcFile.getParentFile(), responseFileName);
					// read from the source if no validation file is recorded earlier
					excelInputStream = new FileInputStream((validationFile.exists() ? validationFile : excelSrcFile));
					// WorkbookFactory detects the workbook format from the stream content.
					wBook = WorkbookFactory.create(excelInputStream);
					sheet = wBook.getSheetAt(0);
					// Both error styles are cloned from the first cell of row 0, created blank if
					// absent, so highlighting keeps that cell's font and borders and only adds a
					// solid fill; a missing row 0 throws and lands in the catch below.
					CellStyle baseCellStyle = sheet.getRow(0).getCell(0, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getCellStyle();
					cellStyleErrRow = wBook.createCellStyle();
					cellStyleErrRow.cloneStyleFrom(baseCellStyle);
					cellStyleErrRow.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.getIndex());
					cellStyleErrRow.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					cellStyleErrCell = wBook.createCellStyle();
					cellStyleErrCell.cloneStyleFrom(baseCellStyle);
					cellStyleErrCell.setFillForegroundColor(IndexedColors.RED1.getIndex());
					cellStyleErrCell.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				} catch (Exception e) {
					// Any failure while opening or styling the workbook aborts the job as an
					// invalid file format.
					isValidFileFormat = false;
					BaseTeamsException bte = new BaseTeamsException("invalid-file-format", "Unable to read the source file for asset import", e);
					handleJobDataError(job, bte, null, true, null, null, 0, 0, null, null, null, null);
					continue;
				}

				// Worked example: lastProcessedIndex 250 with batch size 100 gives 2, and the
				// remainder of 50 raises it to 3; lastProcessedIndex 200 stays 2. A batch size of
				// zero throws and is caught by the outer catch.
				int batchNumber = job.getLastProcessedIndex() / job.getBatchSize();
				batchNumber = ((job.getLastProcessedIndex() % job.getBatchSize()) == 0) ? batchNumber : batchNumber + 1;
				// Import runs get a per-batch log, such as assets_ValidationLog_3.txt; validation
				// runs write assets_ValidationLog.txt.
				jobLog = new AssetImportJobLog(new File(excelSrcFile.getParent(), baseFilename + "_ValidationLog" + (isImportJob ? ("_" + batchNumber) : "") + ".txt"), false);
				// Collects the indices of flagged rows; the processor methods below all add to it.
				Set<Integer> errorRows = new HashSet<Integer>();
				DataFormatter dFormatter = new DataFormatter();
				String dateFormatsStr = SystemSettingTaskHelper.getStringSystemSetting("ASSET",
						"IMPORTER", "DATE_FORMATS", "");

				// Each comma-separated entry becomes a non-lenient SimpleDateFormat, so
				// out-of-range values such as month 13 are rejected instead of rolled over.
				String[] dfStrs = dateFormatsStr.split(",");
				SimpleDateFormat[] settingsDateFormatters = new SimpleDateFormat[dfStrs.length];
				for (int i = 0; i < dfStrs.length; i++) {
					settingsDateFormatters[i] = new SimpleDateFormat(dfStrs[i]);
					settingsDateFormatters[i].setLenient(false);
				}

				// dates are parsed with the strict date formats configured in the system settings
				DataConverter converter = new DataConverter(jobLog, false, job.getTabularDelimiter(), job.getTrimWhiteSpaces(), settingsDateFormatters, 5);

				MetadataHandler mHandler = new MetadataHandler(session, false, jobLog, new TaskRequest());
				// The processor is given the job's last row index and becomes the shared helper
				// for every later step of this job.
				excelProcessor = new ExcelAssetDataProcessor(wBook, sheet, cellStyleErrRow, cellStyleErrCell, dFormatter, converter, mHandler, jobLog, job.getLastRowIndex(),
						session);
				// STEP 1: read the model from the source file and validate it
				String modelInformation = excelProcessor.getMetadataModel();
				MetadataModel model = null;
				try {
					// The model reference is tried as an id first; only if the lookup by name also
					// throws is the model marked invalid, with the error recorded at row 0, column
					// 0.
					model = retrieveMetadataModel(modelInformation, true);
				} catch (BaseTeamsException bte) {
					log.warn("Could not retrieve metadata model by id:" + modelInformation);
					log.info("Checking if model name is used instead of model id...");

					try {
						model = retrieveMetadataModel(modelInformation, false);
					} catch (BaseTeamsException bte1) {
						isInvalidModel = true;
						jobLog.error("Invalid metadata model specified");
						handleJobDataError(job, bte1, "Invalid metadata model specified", false, wBook, sheet, 0, 0, cellStyleErrRow, cellStyleErrCell, errorRows, session);
					}
				}
				// A model with a blank object type is accepted; only a non-blank type other than
				// ASSET is rejected.
				if (model != null && StringUtils.isNotBlank(model.getObjectType()) && model.getObjectType().equals(MetadataModel.MODEL_OBJECT_TYPES.ASSET.name()) == false) {
					isInvalidModel = true;
					handleJobDataError(job, null, "The specified metadata model is not an asset model:", false, wBook, sheet, 0, 0, cellStyleErrRow, cellStyleErrCell, errorRows, session);
				}

				Map<Integer, MetadataElement> mdHeaderFields = null;
				if (isInvalidModel == false) {
					// STEP 2: validate all header rows and then map them to their corresponding metadata elements
					List<MetadataElement> allFieldsAndTables = model.getScalarFieldsAndMetadataTablesList();
					// Maps column indices to model elements, adding rows with problems to
					// errorRows.
					mdHeaderFields = excelProcessor.getHeaderDataAsMetadataFieldList(errorRows, allFieldsAndTables);

					// Unknown column names set ERROR and isError directly, which skips the row
					// processing in step 5.
					if (excelProcessor.hasInvalidFieldName(errorRows, allFieldsAndTables)) {
						isInValidColumnData = true;
						isError = true;
						job.setStatus(AssetImporterJob.Status.ERROR.name());
						job.setValid(false);
					}

					// if required, verify if required model level fields have been specified in the source file or not
					if (job.getValidateRequiredFields()) {
						Set<MetadataElement> requiredFieldsFromModel = new HashSet<MetadataElement>();
						for (MetadataElement field : allFieldsAndTables) {
							// Container elements are skipped before the cast to MetadataField; a
							// field is demanded only if it is both required and editable.
							if (field.isContainer() == false && ((MetadataField) field).isRequired() && ((MetadataField) field).isEditable())
								requiredFieldsFromModel.add(field);
						}
						// The comparison relies on MetadataElement equality; on a mismatch the set
						// is cut down to the missing fields, and each one is logged by name.
						if (mdHeaderFields.values().containsAll(requiredFieldsFromModel) == false) {
							isInValidColumnData = true;
							handleJobDataError(job, null, "One or more model level required fields are not specified in source file", false, wBook, sheet, 0, 0, cellStyleErrRow,
									cellStyleErrCell, errorRows, session);
							requiredFieldsFromModel.removeAll(mdHeaderFields.values());
							for (MetadataElement element : requiredFieldsFromModel) {
								jobLog.error("Required field not present in the source file :" + element.getName());
							}
						}
					}
				}

				// Starts as an empty set so the later steps still have one if the lookup below
				// throws.
				Set<Container> destContainers = new HashSet<Container>();
				try {
					// STEP 3 : process and check if the provided containers are valid or not
					destContainers = excelProcessor.getDestinationContainers(errorRows);
				} catch (Exception e) {
					// A failure only sets the flag, so the business unit is still checked and its
					// errors are collected too.
					invalidContainerData = true;
					log.error("Error occurred validating container ids:" + e.getMessage());
				}

				TeamsIdentifier businessUnitId = null;
				try {
					// STEP 4: evaluate business unit id and validate
					businessUnitId = excelProcessor.getBusinessUnitId(errorRows);
				} catch (Exception e) {
					// This flag does not set isError, so step 5 still runs; submitImportJob then
					// refuses the batch.
					isInvalidBusinessUnit = true;
					log.error("Invalid business unit id specified");
				}

				// Model, column and required-field errors set isError and stop here; container and
				// business unit failures do not.
				if (isError == false) {
					// STEP 5: retrieve all security policies from the system
					Map<String, SecurityPolicy> secPolicies = new HashMap<String, SecurityPolicy>();
					SecurityPolicy[] securityPolicies = getAllSecurityPolicies();
					for (SecurityPolicy pol : securityPolicies) {
						// Policies are keyed by name, and a duplicate name keeps the last one
						// returned.
						secPolicies.put(pol.getName(), pol);
					}
					log.debug("Number of destination containers:" + destContainers.size());
					if (isImportJob == false) {
						// since this job is configured only for a validation run, execute the validation functionality
						// and indicate error status to the main calling method...
						isError = excelProcessor.validateRowDataAndGenerateRepairFile(job, errorRows, excelProcessor.getHeaderRowIndex() + 1, -1, mdHeaderFields, secPolicies);
					} else {
						// A null id means no import job was triggered for this batch; the manager
						// is then told with a null id and a batch notification is sent.
						Long jobId = submitImportJob(job, wBook, sheet, cellStyleErrRow, cellStyleErrCell, errorRows, mdHeaderFields, secPolicies, destContainers, jobLog,
								model.getId(), businessUnitId, isInvalidBusinessUnit);
						if (jobId == null) {
							AssetImportManager.getInstance().handleNewImportJob(job, null);
							notifyJobCompletion(job.getId(), true);
						}
					}
				}

			} catch (Exception e) {
				// Marks the job as a processing error so the finally block saves a final status.
				isError = true;
				isProcessingError = true;
				log.warn(ExceptionUtils.getFullStackTrace(e));
			} finally {
				try {
					// Any validation flag forces isError, whatever the steps above left in it.
					isError = isInvalidBusinessUnit || invalidContainerData || isInvalidModel || isInValidColumnData ? true : isError;
					// The marked-up workbook is saved as the validation file when errors occurred
					// in a readable file or a batch rejected rows; the next run of the job reads
					// that copy instead of the source.
					if (wBook != null && ((isError && isValidFileFormat) || batchHasInvalidImportAsset)) {
						FileOutputStream out = new FileOutputStream(new File(excelSrcFile.getParent(), responseFileName));
						if (wBook != null)
							wBook.write(out); // save file to working directory
						out.close();
					}

					// Validation runs and failed jobs have their status finished here; a
					// successfully submitted import batch is left to the manager.
					if (isInvalidBusinessUnit || isInvalidModel || isInValidColumnData || invalidContainerData || isProcessingError || isImportJob == false) {
						// it is a validation run or an error has occurred, so do not monitor import jobs and update
						// the status here...
						job.setEndTime(new Date(System.currentTimeMillis()));
						// The saved status follows the merged isError flag, so a validation run
						// that found row errors ends as ERROR.
						job.setStatus(isError ? AssetImporterJob.Status.ERROR.name() : AssetImporterJob.Status.COMPLETED.name());
						job.setValid(!isError);
						updateAssetImporterJob(job);

						// Jobs that ran validation only, or ended in ERROR, are removed from the
						// manager before the notification is sent.
						if (isImportJob == false || (job.getStatus().equals(AssetImporterJob.Status.ERROR.name())))
							AssetImportManager.getInstance().deleteJob(job); // if import is not performed or an error
																				// occurred before performing import

						notifyJobCompletion(job.getId(), isImportJob);
					}

					if (wBook != null)
						wBook.close();
				} catch (Exception e) {
					log.warn(ExceptionUtils.getFullStackTrace(e));
				} finally {
					// The input stream is closed even when writing or closing the workbook fails.
					IOUtils.closeQuietly(excelInputStream);
				}

				// The log belongs to the current job and is closed at the end of each iteration.
				if (jobLog != null)
					jobLog.close();
			}
		}// end - for loop
	}

	/**
	 * Builds the current batch of import assets, creates and triggers a remote import job for
	 * them, and records the batch on the importer job. It returns the triggered job id, or null
	 * when the batch produced nothing usable.
	 */
	private Long submitImportJob(AssetImporterJob iJob, Workbook wBook, Sheet sheet, CellStyle cellStyleErrRow, CellStyle cellStyleErrCell, Set<Integer> errorRows,
			Map<Integer, MetadataElement> mdHeaderFields, Map<String, SecurityPolicy> secPolicies, Set<Container> destContainers, AssetImportJobLog jobLog, TeamsIdentifier modelId,
			TeamsIdentifier businessUnitId, boolean isInvalidBusinessUnit) throws BaseTeamsException {
		ImportJob importJob = null;
		try {
			// Worked example: lastProcessedIndex 200, batch size 100 and lastRowIndex 250 give 300
			// > 250, so this is the last batch; with lastRowIndex 300 it is not.
			boolean isLastBatch = ((iJob.getLastProcessedIndex() + iJob.getBatchSize()) > (iJob.getLastRowIndex()));
			// create an import job
			importJob = createImportJob();
			// generate import assets for the given import job
			List<ImportAsset> importAssets = generateImportAssets(iJob, wBook, sheet, cellStyleErrRow, cellStyleErrCell, errorRows, mdHeaderFields, secPolicies, modelId, jobLog);
			// An empty batch, or a container or business unit failure, refuses the whole batch.
			if ((importAssets == null) || importAssets.isEmpty() || invalidContainerData || isInvalidBusinessUnit) {
				// indicate that an error has occurred for the current batch...
				log.error("Unable to create Assets for the current batch...");
				jobLog.error("Unable to create Assets for the current batch...");
				// On a failed last batch, if earlier batches already triggered import jobs, the
				// manager handles the failure and the job stays with it; otherwise the job is
				// saved as ERROR and removed.
				if (isLastBatch) {
					Integer triggeredImportJobsCount = AssetImportManager.getInstance().getCountOfTriggeredImportJobs(iJob.getId());
					AssetImportManager.getInstance().setAllBatchesProcessed(iJob.getId());

					if (triggeredImportJobsCount != null && triggeredImportJobsCount > 0) {
						AssetImportManager.getInstance().handleLastBatchFailure(iJob.getId(), session.getLoginName(), session.getUserId().asString());
						return null;
					}

					iJob.setEndTime(new Date(System.currentTimeMillis()));
					iJob.setValid(false);
					iJob.setStatus(AssetImporterJob.Status.ERROR.name());
					updateAssetImporterJob(iJob);
					AssetImportManager.getInstance().deleteJob(iJob);
				}
				return null;
			}
			// set import assets and container list in the ImportJob and save it...
			importJob.setImportAssetList(importAssets);

			// Destination containers are passed to the import job by asset id.
			List<AssetIdentifier> contIds = new ArrayList<AssetIdentifier>();
			for (Container cont : destContainers)
				contIds.add(cont.getAssetId());
			importJob.setContainerIds(contIds);
			importJob.setBusinessUnitId(businessUnitId);

			// now trigger the import activity with the above import job id as a parameter..
			Map<String, Object> jobData = new HashMap<String, Object>();
			// The import job object travels in the job context data, and its id also travels as
			// the long parameter importJobId.
			jobData.put("importJob", importJob);
			JobContext jobContext = new JobContext();
			jobContext.setData(jobData);

			JobRequest jobRequest = new JobRequest();
			// The request reuses the import job's id as its job id.
			jobRequest.setJobId(importJob.getImportJobId().asLong());

			jobRequest.setInitiatorLoginId(session.getLoginName());
			jobRequest.setJobContext(jobContext);
			jobRequest.setJobClass(JobClass.IMPORT);
			jobRequest.setJobName(iJob.getName());
			// The job type comes from a system setting, defaulting to Import.
			String jobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG",
					"DEFAULT_IMPORT", "Import");
			jobRequest.setJobType(jobType);

			List<JobParameter> jobParameters = new ArrayList<JobParameter>();
			JobParameter jobParameter = new JobParameter();
			jobParameter.setKey("importJobId");
			jobParameter.setType(DataType.LONG);
			jobParameter.setValue(importJob.getImportJobId().asLong());
			jobParameters.add(jobParameter);

			jobRequest.setJobParameters(jobParameters);

			Long jobId = triggerNewJob(jobRequest);
			// The managed directory is looked up with the import job id as a job id, then linked
			// to the triggered job and marked as staged.
			ManagedDirectory managedDir = retrieveManagedDirectory(importJob.getImportJobId().asString(), true);
			managedDir.setJobId(jobId);
			managedDir.setContentStaged(true);
			updateManagedDirectory(managedDir);

			// add details of the import job to this job
			int batchNumber = iJob.getLastProcessedIndex() / iJob.getBatchSize();
			// Same batch-number calculation as in run, so the log file and this record agree.
			batchNumber = ((iJob.getLastProcessedIndex() % iJob.getBatchSize()) == 0) ? batchNumber : batchNumber + 1;

			AssetImporterImportJob impJob = new AssetImporterImportJob();
			impJob.setAssetCount(importAssets.size());
			impJob.setAssetImportJobId(String.valueOf(jobId));
			impJob.setBatchNumber(batchNumber);
			impJob.setStartRow(iJob.getLastProcessedIndex());
			// Worked example: start row 200, batch size 100 and last row 250 give 250; with last
			// row 400 it gives 299.
			int endRow = (impJob.getStartRow() + iJob.getBatchSize() > iJob.getLastRowIndex()) ? iJob.getLastRowIndex() : impJob.getStartRow() + iJob.getBatchSize() - 1;
			impJob.setEndRow(endRow);

			impJob.setStartTime(new Date(System.currentTimeMillis()));
			impJob.setStatus(Status.INPROGRESS.getPrompt());
			impJob.setJobId(iJob.getId());

			List<AssetImporterImportJob> impJobs = new ArrayList<AssetImporterImportJob>();
			impJobs.add(impJob);
			// The importer job carries only this batch's record when it is handed to the manager.
			iJob.setImportJobs(impJobs);
			AssetImportManager.getInstance().handleNewImportJob(iJob, String.valueOf(jobId));

			if (isLastBatch) {
				log.debug("Completed processing the asset import job:" + iJob.getId());
				impJob.setEndRow(iJob.getLastRowIndex()); // for last batch set end row to the last row of asset
															// import job
			}

			updateAssetImporterJob(iJob);
			// The last batch is marked only after the job is saved: when every batch has already
			// reported, the job is completed right away, and the save must not overwrite that.
			if (isLastBatch)
				AssetImportManager.getInstance().setAllBatchesProcessed(iJob.getId());
			// The job is removed from the manager only after its last batch has been saved and
			// marked.
			if (isLastBatch)
				AssetImportManager.getInstance().deleteJob(iJob);
			return jobId;
		} catch (Exception e) {
			// Any failure is written to the job log and rethrown wrapped; run's outer catch then
			// treats it as a processing error.
			jobLog.error("Submit import activity failed..");
			jobLog.error(ExceptionUtils.getFullStackTrace(e));
			throw new BaseTeamsException("initiate-import-failed", "Unable to trigger import activity", e);
		}
	}

	/**
	 * This method will generate import assets for the current batch of the given job
	 * 
	 * @param job
	 * @param wBook
	 * @param sheet
	 * @param cellStyleErrRow
	 * @param cellStyleErrCell
	 * @param errorRows
	 * @param mdHeaderFields
	 * @param secPolicies
	 * @param modelId
	 * @param jobLog
	 * @return
	 */
	private List<ImportAsset> generateImportAssets(AssetImporterJob job, Workbook wBook, Sheet sheet, CellStyle cellStyleErrRow, CellStyle cellStyleErrCell, Set<Integer> errorRows,
			Map<Integer, MetadataElement> mdHeaderFields, Map<String, SecurityPolicy> secPolicies, TeamsIdentifier modelId, AssetImportJobLog jobLog) {
		// Rows from the last processed index to the batch end, inclusive, are validated one at a
		// time. Every row that yields no asset marks the batch as having invalid assets.
		List<ImportAsset> assets = new ArrayList<ImportAsset>();

		// now add assets to staging..
		int sRow = job.getLastProcessedIndex();
		int lastRow = excelProcessor.getLastRowIndex();
		// the last batch may be incomplete
		int endRow = (sRow + job.getBatchSize() > lastRow) ? lastRow : (sRow + job.getBatchSize() - 1);
		jobLog.info("Validating job data between rows " + sRow + " and " + endRow);
		// excel row numbers start at zero...
		for (int i = sRow; i <= endRow; i++) {
			// POI returns null for a row that was never written, and that null is passed on as is.
			Row row = sheet.getRow(i);
			ImportAsset impAsset = excelProcessor.returnImportAssetAfterValidation(job, errorRows, row, mdHeaderFields, secPolicies, modelId);
			if (impAsset != null) {
				assets.add(impAsset);
			} else {
				batchHasInvalidImportAsset = true;
			}
		}
		return assets;
	}

	/**
	 * This function sets the working directory for the current job and initiates a valid session
	 * 
	 * @param job
	 * @throws Exception
	 */
	private void initJobProcessing(AssetImporterJob job) throws Exception {
		// The session is taken from the manager before the status update, because that remote call
		// uses it.
		String srcFile = job.getInputFile();
		String user = job.getCreatedBy();
		log.trace("Job creation by user:" + user);
		session = AssetImportManager.getInstance().getSessionForJob(job);

		// update the job status to inprogress
		log.trace("Updating job status to inprogress for the job:" + job.getId());
		job.setStatus(AssetImporterJob.Status.INPROGRESS.name());
		updateAssetImporterJob(job);

		// The job's own directory is looked up by identifier, not by job id, and the source file
		// is resolved inside it.
		ManagedDirectory mDir = retrieveManagedDirectory(job.getId(), false);
		log.trace("Working directory for the Asset load job is :" + mDir.getFullyQualifiedPath());
		workingDirectory = new File(mDir.getFullyQualifiedPath());
		excelSrcFile = new File(workingDirectory, srcFile);
	}

	/**
	 * This method will trigger a new job using a given job request
	 * 
	 * @param jobRequest
	 * @return
	 * @throws BaseTeamsException
	 * @throws Exception
	 */
	private Long triggerNewJob(JobRequest jobRequest) throws BaseTeamsException, Exception {
		// Returns the id the remote job service assigns to the started job.
		Long newJobId = RemoteEjbServiceProvider.getJobRemoteService().initiateJob(jobRequest, session);
		log.debug("Initiated activity id:" + newJobId);
		return newJobId;
	}

	/**
	 * This function will return new import job for the current session
	 * 
	 * @return
	 * @throws BaseTeamsException
	 * @throws Exception
	 */
	private ImportJob createImportJob() throws BaseTeamsException, Exception {
		log.trace("Creating a new import job..");
		// The import job is created through the remote service under the current session.
		return RemoteEjbServiceProvider.getAssetImportRemoteService().createImportJob(session);
	}

	/**
	 * Fetches every security policy visible to the current session.
	 */
	private SecurityPolicy[] getAllSecurityPolicies() throws BaseTeamsException, Exception {
		return RemoteEjbServiceProvider.getSecurityPolicyRemoteService().retrieveAllSecurityPolicies(session);
	}

	/**
	 * With retrieveById true, the string is wrapped as an identifier; otherwise it is looked up as
	 * a model name.
	 */
	private MetadataModel retrieveMetadataModel(String model, boolean retrieveById) throws Exception {
		MetadataModel mModel = null;
		// the model reference may be specified as model id or model name..
		if (retrieveById)
			mModel = RemoteEjbServiceProvider.getMetadataRemoteService().retrieveModelById(new TeamsIdentifier(model), session);
		else
			mModel = RemoteEjbServiceProvider.getMetadataRemoteService().retrieveModelByName(model, session);
		return mModel;
	}

	private void updateAssetImporterJob(AssetImporterJob job) throws Exception {
		RemoteEjbServiceProvider.getBulkAssetLoadJobsRemoteService().updateAssetImporterJob(job, session);
	}

	/**
	 * With retrieveByJobId true, the id must parse as a long, or Long.valueOf throws
	 * NumberFormatException.
	 */
	private ManagedDirectory retrieveManagedDirectory(String id, boolean retrieveByJobId) throws Exception {
		ManagedDirectory md = null;
		if (retrieveByJobId)
			md = RemoteEjbServiceProvider.getManagedDirectoryRemoteService().retrieveManagedDirectoryByJobId(Long.valueOf(id), session);
		else
			md = RemoteEjbServiceProvider.getManagedDirectoryRemoteService().retrieveManagedDirectory(new TeamsIdentifier(id), session);
		return md;
	}

	private void updateManagedDirectory(ManagedDirectory md) throws Exception {
		RemoteEjbServiceProvider.getManagedDirectoryRemoteService().updateManagedDirectory(md, session);
	}

	/**
	 * Both branches set ERROR or ABORTED status and mark the job invalid. An abort removes the job
	 * from the manager and saves it at once. Otherwise the error is marked in the sheet,
	 * preferring a non-blank validation message over the exception's debug message, and saving is
	 * left to run's finally block.
	 */
	private void handleJobDataError(AssetImporterJob job, BaseTeamsException bte, String validationErrorMsg, boolean isAbort, Workbook wBook, Sheet sheet, int rowIndex, int columnIndex,
			CellStyle cellStyleErrRow, CellStyle cellStyleErrCell, Set<Integer> errorRows, SecuritySession session) throws Exception {
		isError = true;
		String jobStatus = isAbort ? AssetImporterJob.Status.ABORTED.name() : AssetImporterJob.Status.ERROR.name();
		job.setStatus(jobStatus);
		job.setValid(false);
		if (bte != null)
			LogUtils.logException(bte);

		if (isAbort) {
			AssetImportManager.getInstance().deleteJob(job);
			updateAssetImporterJob(job);
		} else {
			excelProcessor.handleErrorCell(session.getLoginName(), rowIndex, columnIndex, errorRows, ((StringUtils.isBlank(validationErrorMsg)) ? (bte != null ? bte.getDebugMessage() : null)
					: validationErrorMsg));
		}
	}

	/**
	 * The flag only changes the log text; either way a message carrying the job id is put on the
	 * asset import jobs queue.
	 */
	private void notifyJobCompletion(String id, boolean isBatchCompletion) {
		if (isBatchCompletion == false)
			log.info("Sending job completion notification for the job:" + id);
		else
			log.info("Sending notification for invalid batch data for the job:" + id);
		try {
			Map<String, Object> messageMap = new HashMap<String, Object>();
			messageMap.put("AssetImportJobId", id);
			JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, MessageConstants.QUEUE_NAME__MANAGE_ASSET_IMPORT_JOBS,
					"MESSAGE_TYPE__ASSET_IMPORT_JOB", JmsUtil.buildMessageListForOneMessageMap(messageMap), false, false);
		} catch (BaseTeamsException e) {
			// A failed send is logged and not rethrown, so the caller's status handling still
			// finishes.
			LogUtils.logException(e, "Unable to handle job completion for the job:" + id, true);
		}
	}
}
