package com.eldanex.server.export.task;

import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.util.FilePathBuilder;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.ExportContentRequest;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.manageddirectory.task.CreateManagedDirectoryTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The {@code PerformExportTask} class controls the overall workflow of a
 * {@link ExportList} export. The {@link ExportJobData} passed to
 * {@link PerformExportTask#PerformExportTask(ExportList, ExportRequest, ExportJobData)}
 * keeps track of the assets that can be exported and of the export result,
 * including the managed directory used as working location for the export job.
 * <p>
 * This class controls the export workflow in the following way:
 * <ol>
 * <li>Validates that the export list is not empty and that the content request
 * is consistent.
 * <li>Assigns a job id, taken from the {@link ExportRequest} or from the
 * database sequence.
 * <li>Collects the exportable assets of the {@link ExportList} object.
 * <li>Resolves the named content area and creates a managed working directory
 * for the export.
 * <li>For synchronous exports, copies the content using the
 * {@link ExportTaskHelper} class, completes the export processing and sends
 * the export end events.
 * </ol>
 * </p>
 */
public class PerformExportTask extends TeamsTask<ExportResult>
{

	/** Commons logging instance to provide access to a logger. */
	private static final Log log = LogFactory.getLog(PerformExportTask.class);
	/** The name of the sequence used to obtain the next value for a base object. */
	private static final String SYS_SEQ = "SYS_SEQ";

	/** A reference to the export list we're exporting. */
	private ExportList _exportList = null;
	/** ExportRequest requested by the user. */
	private ExportRequest _exportRequest = null;
	/** Data about the current export job. */
	private ExportJobData _exportJobData = null;

	/**
	 * Constructs a {@link PerformExportTask} object with the specified {@code exportList} and {@code userRequest}.
	 * @param exportList - The {@link ExportList}.
	 * @param userRequest - The {@link ExportRequest}.
	 */
	public PerformExportTask(ExportList exportList, ExportRequest userRequest)
	{
		// Starts with a fresh ExportJobData, so the job id and the result are filled in later by
		// initializeExport.
		_exportList = exportList;
		_exportRequest = userRequest;
		_exportJobData = new ExportJobData();
	}
	
	/**
	 * Constructs a {@link PerformExportTask} object with the specified {@code exportList}, {@code userRequest}, and {@code exportJobdata}.
	 * @param exportList - The {@link ExportList}.
	 * @param userRequest - The {@link ExportRequest}.
	 * @param exportJobdata - The {@link ExportJobData}.
	 */
	public PerformExportTask(ExportList exportList, ExportRequest userRequest,
			ExportJobData exportJobdata)
	{
		// The caller's ExportJobData is used as it is and is filled in by this task; it must
		// already hold an ExportResult, because initializeExport writes the job id into it.
		_exportList = exportList;
		_exportRequest = userRequest;
		_exportJobData = exportJobdata;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("ExportList", _exportList);
		super.assertParameterNotNull("ExportRequest", _exportRequest);
		
		// A null element list and an empty one are both refused before any job id is drawn or any
		// event is sent.
		if ((_exportList.getElementList() == null) || (_exportList.getElementList().isEmpty()))
		{
			throw new BaseTeamsException("message.error.common.invalid-request","Cannot export an empty export list");
		}
		ExportContentRequest contentReq = _exportRequest.getContentRequest();
		// Supporting files are only accepted together with the master file; with no content
		// request at all, the request passes this check.
		if ((contentReq != null) && (contentReq.isExportSupportingContent()) && !contentReq.isExportMasterContent()) 
		{ 
			throw new BaseTeamsException("message.error.common.invalid-request","The export content request is invalid: cannot export supporting files without exporting master file");
		}
	}

	@Override
	public TaskResult<ExportResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		// Initialize some logging parameters.
		long starttime = System.currentTimeMillis();
		long endtime = 0;

		// Initialize the export request.
		initializeExport(_exportJobData, request);
		
		if (log.isInfoEnabled())
		{
			logExportStarted();
		}

		TaskResult<ExportResult> taskResult = new TaskResult<ExportResult>();

		try
		{
			// Note: This should send always in synchronous and asynchronous
			//
			sendExportStartEvent(_exportList, _exportJobData, session);

			// save original load metadata param
			boolean loadMetadata = false;
			// This is the request's own load request, so setting metadata loading to false here
			// also changes what the caller holds.
			AssetDataLoadRequest assetDataLoadRequest = _exportRequest
					.getAssetDataLoadRequest();
			// if the request is for async processing we're temporarily turning
			// off
			// metadata loading
			if (_exportRequest.isProcessAsynchronously()
					&& (assetDataLoadRequest != null))
			{
				// Metadata loading is switched off only for asynchronous requests, and only while
				// the assets are collected; the old value is kept so it can be put back.
				loadMetadata = assetDataLoadRequest.isLoadMetadata();
				assetDataLoadRequest.setLoadMetadata(false);
			}

			// Build the asset collect task which will find the assets which can
			// be exported.
			//
			CollectExportListAssetsTask assetCollectionTask = new CollectExportListAssetsTask(
					_exportList, _exportRequest, _exportJobData);

			// Find the assets which can be exported, mark the job execution
			// context with these assets.
			//
			log.debug("retrieving the assets which can be exported");
			// Collecting the assets fills the export asset list of _exportJobData, which is
			// checked just below.
			assetCollectionTask.execute(request, session);

			// Check if an export job object has assets that can be exported.
			// If it doesn't an exception is thrown and caught below.
			if (_exportJobData.getExportAssetList().isEmpty())
			{
				// This is thrown inside the try block, so the catch sends the job failed event
				// before the exception is passed on.
				throw new BaseTeamsException("message.error.export.no-assets-could-be-exported","No assets were found to export");
			}

			// If we turned off metadata loading, restore it before moving on.
			if (loadMetadata && (assetDataLoadRequest != null))
			{
				// The value is restored only when it was true before. When the list is empty the
				// throw comes first, so in that case the request keeps metadata loading turned
				// off.
				assetDataLoadRequest.setLoadMetadata(loadMetadata);
			}

			// A null or empty destination falls back to DEFAULT_EXPORT_AREA, so namedArea is never
			// empty from here on.
			String namedArea = getNamedContentArea(_exportRequest);

			ExportResult exportResult = _exportJobData.getExportResult();
			// The named area is set on the shared ExportResult, so a synchronous run that replaces
			// exportResult below still keeps it through _exportJobData.
			exportResult.setExportNamedContentArea(namedArea);

			// Resolve our named area to a directory path.
			//
			exportResult.setExportNamedContentAreaDir(new File(
							FilenameConflictUtils.verifyFilePathForDataTraversal(getNamedContentAreaDirectory(
										namedArea, request, session))));

			// Determine and create our working directory for the export job.
			//
			ManagedDirectory managedDirectory = createWorkingExportDir(
					namedArea, _exportRequest, _exportList,
					_exportJobData.getJobId(), request, session);
			
			// The relative dir is made of the managed directory's path under the named location
			// followed by its own name.
			FilePathBuilder filePathBuilder = new FilePathBuilder();
			String relDir = managedDirectory.getPathRelativeToNamedLocation(); 
			filePathBuilder.append(relDir);
			filePathBuilder.append(managedDirectory.getDirectoryName());

			// This is the path relative to the named area; the absolute directory is set on its
			// own just below.
			exportResult.setExportRelativeDir(filePathBuilder.toString());

			// Resolve the export directory given a virtual managed directory path.
			exportResult.setExportDir(new File(FilenameConflictUtils
					.verifyFilePathForDataTraversal(managedDirectory
							.getFullyQualifiedPath())));

			// The directory id is stored so later steps and cleanup can find this managed
			// directory again.
			exportResult.setExportDirectoryId(managedDirectory
					.getManagedDirectoryId());

			if (log.isDebugEnabled())
			{
				log.debug("Determined export directory ["
						+ exportResult.getExportDir().getAbsolutePath()
						+ "].");
			}

			// Check to see if we are exporting content and if we should process
			// export asynchronously.
			//
			boolean exportingContent = (_exportRequest.getContentRequest() != null)
					&& (_exportRequest.getContentRequest()
							.isExportMasterContent() || _exportRequest
							.getContentRequest().isExportPreviewContent());

			log.debug("...Performing export with isExportingContent flag set to "
					+ exportingContent
					+ " and isProcessAsynchronously flag set to "
					+ _exportRequest.isProcessAsynchronously());

			// Asynchronous requests are handed to the export message bean here; the result returned
			// is the one collected so far.
			if (_exportRequest.isProcessAsynchronously())
			{
				// Asynchronous export: no content is exported here, the
				// collected result is returned as is.
				//
				log.debug("Performing export with Asynchronously as flag set to "
						+ _exportRequest.isProcessAsynchronously());
				publishJMSExportMessage(session);
			}
			else
			{
				// Note: Processing for synchronous export begins here.
				//
				if (exportingContent)
				{
					// Passes the async flag on even though it is always false on this branch.
					ExportTaskHelper.exportContentFromRepository(_exportRequest, _exportJobData, _exportList, _exportRequest.isProcessAsynchronously(),request, session);
				}

				// Complete the export processing before returning the results.
				exportResult = ExportTaskHelper.completeExportProcessing(_exportJobData, _exportList, _exportRequest, request, session);

				// Send Export end events.
				ExportEventUtil.sendExportEndEvents(_exportRequest, _exportList, _exportJobData, session, true);
								
			}
			// Return the results of this task.
			taskResult.setResultObject(exportResult);

		}
		// Something has gone wrong with the export.
		// Send the job failed event and rethrow the exception.
		catch (BaseTeamsException bte)
		{
			// Only BaseTeamsException sends the failed event. Any other exception skips it, but
			// still runs the finally block.
			ExportEventUtil.sendExportJobFailedEvent(_exportRequest, _exportList, _exportJobData, bte, session);
			throw bte;
		}
		// Log some diagnostic information.
		finally
		{
			// Record the end of this export job.
			endtime = System.currentTimeMillis();

			// If we are doing synchronous processing, log some information.
			if (log.isInfoEnabled() && !_exportRequest.isProcessAsynchronously())
			{
				// Duration is the wall time from just before initializeExport up to this point, so
				// it includes collection, directory creation and content copying.
				log.info("Export job duration was ["
						+ ((endtime - starttime)) + "] milliseconds.");
				log.info("Export end for Job Id ["
						+ _exportJobData.getJobId() + "].");
			}
			// This line is logged for both modes whenever the logger allows it; the text differs
			// only in saying triggered or done.
			log.info("Export job ["
					+ _exportJobData.getJobId()
					+ ", isAsynchronouse "
					+ (_exportRequest.isProcessAsynchronously() ? "true] is triggered"
							: "false] is done") + "  duration was ["
					+ ((endtime - starttime)) + "] milliseconds.");
		}

		log.trace("<<executeTask()");

		return taskResult;
	}

	/*
	 * Sends a JMS message containing the serialized export job data, export
	 * list, export request and the login name for asynchronous export.
	 */
	private void publishJMSExportMessage(SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>publishJMSExportMessage()");
		try
		{

			Map<String, Object> messageMap = new HashMap<String, Object>();
			// Each object is serialized on its own, so all three must be Serializable; a failure
			// here comes out as the IOException handled below.
			messageMap.put("ExportJobData", ObjectSerializationUtils.serializeObject(_exportJobData));
			messageMap.put("ExportList", ObjectSerializationUtils.serializeObject(_exportList));
			messageMap.put("ExportRequest", ObjectSerializationUtils.serializeObject(_exportRequest));
			messageMap.put("LoginName", session.getLoginName());
			messageMap.put("delegateJobTransformersBeforeDelivery", ObjectSerializationUtils.serializeObject(Boolean.FALSE));
			// Sent through the XA connection factory with the last argument set to true.
			JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME,
					"java:global/jms/eldanex/async-export-content", "export",
					JmsUtil.buildMessageListForOneMessageMap(messageMap), true);
			log.info("Sent message for asynchronous export");
		}
		catch (IOException e)
		{
			// Only IOException is wrapped here; other failures from sending go to the caller
			// unchanged.
			throw new BaseTeamsException(
					"message.error.export.async-processing-failed","Unable to send async content message: " + e, e);
		}
		log.debug("<<publishJMSExportMessage()");
	}

	@Override
	protected void taskFailed(TaskRequest request, SecuritySession session)
	{
		// The base handling runs first, then the working directory is cleaned up, the same way as
		// on success.
		super.taskFailed(request, session);
		cleanupManagedDirectory();
	}

	/*
	 * Cleans up the export working directory for synchronous exports.
	 */
	private void cleanupManagedDirectory()
	{
		// Asynchronous exports keep their working directory here.
		if (!_exportRequest.isProcessAsynchronously()
				&& _exportJobData.getExportResult() != null)
		{
			ExportResult er = _exportJobData.getExportResult();
			// Uses the working dir and export dir held on the result; if a step failed before
			// these were set, they may still be unset.
			ExportTaskHelper.cleanupWorkingDirectory(er.getWorkingDir(),er.getExportDir(),_exportRequest);
		}
	}

	@Override
	protected void taskSuccessful(TaskResult result, TaskRequest request,SecuritySession session)
	{
		super.taskSuccessful(result, request, session);
		cleanupManagedDirectory();
	}

	/*
	 * Log the start of an export job to the current log.
	 */
	private void logExportStarted()
	{
		log.info("====================");
		log.info("= Export Job Start =");
		log.info("====================");
		log.info("Export start for Job Id [" + _exportJobData.getJobId() + "].");
		// Reads values from _exportList without a null check. Since this runs after validation,
		// _exportList is known to be non-null.
		log.info("ExportList has Id [" + _exportList.getId() + "], name ["+ _exportList.getName() + "], and description ["+ _exportList.getDescription() + "].");
	}

	/*
	 * Helper method to get the name of the named location used to perform the
	 * current export task.
	 */
	private String getNamedContentArea(ExportRequest exportRequest)
	{
		String namedArea = exportRequest.getDestinationNamedContentArea();

		if ((namedArea == null) || (namedArea.length() == 0))
		{
			// If the named area is not specified,
			// set the named area as the default value.
			namedArea = "DEFAULT_EXPORT_AREA";
			log.debug("Named area is being set to the default value.");
		}
		return namedArea;
	}

	/*
	 * Helper method to get the name of the root directory of the named location
	 * used to perform the export.
	 */
	private String getNamedContentAreaDirectory(String namedArea,
			TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// A null return means the named area has no directory set in the system configuration;
		// this is reported below as an error with details.
		String namedAreaDirectory = ExportTaskHelper.resolveNamedArea(
				namedArea, request, session);

		if (namedAreaDirectory == null)
		{
			log.error("Named area directory preference not found for named area ["
					+ namedArea + "].");
			Map<String, String> data = new HashMap<String, String>();
			data.put("NamedArea_Component", "CONTENT");
			data.put("NamedArea_Key", "CONFIG");
			// Adds the component, key and name of the missing named area to the error.
			data.put("NamedArea_Name", namedArea == null ? "null" : namedArea);

			throw new BaseTeamsException("message.error.export.invalid.named.area", "Named Area not found in system configuration file.", data);
		}

		return namedAreaDirectory;
	}

	/*
	 * Helper method to create the managed working directory used to perform
	 * the export.
	 */
	private ManagedDirectory createWorkingExportDir(String namedLocation,
			ExportRequest exportRequest, ExportList exportList, long jobId,
			TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// May be null or empty; the value is passed on to CreateManagedDirectoryTask unchanged.
		String relativePath = exportRequest.getDestinationRelativeDir();

		// Create the directory name. Use the export list name or, if there
		// is none, the job id.
		String directoryName = exportList.getName();

		// Only null falls back to the job id; an empty list name is passed through. For example,
		// job 1234 gives the directory name "1234".
		if (directoryName == null)
		{
			// if the export list name is not specified use the job id.
			String jobIdString = Long.toString(jobId);

			directoryName = jobIdString;
		}
			
		CreateManagedDirectoryTask createManagedDirectoryTask = new CreateManagedDirectoryTask(
				namedLocation, relativePath, directoryName, jobId);
		
		// We use the HTTP scheme for our purposes.
		//
		createManagedDirectoryTask.setTransferScheme("HTTP");
		// The threshold is in hours and defaults to 24. For example, a directory created at 10:00
		// with the default expires at 10:00 the next day.
		int ageThreshold = SystemSettingTaskHelper.getIntSystemSetting("APPLICATION","CONTENT_SHARE", "EXPORT_CLEANUP_FILE_AGE_THRESHOLD", 24);
		Calendar expirationTime = Calendar.getInstance();
		expirationTime.add(Calendar.HOUR, ageThreshold);
		createManagedDirectoryTask.setExpiry(expirationTime);

		// execute the request and get the result
		ManagedDirectory managedDirectory = createManagedDirectoryTask.execute(request, session)
				.getResultObject();

		log.info("....created working dir " + directoryName + " namedLocation " + namedLocation+ " relativePath " + relativePath);

		return managedDirectory;
	}

	/*
	 * Initializes the accumulation data to be used by this instance of the task.
	 */
	private void initializeExport(ExportJobData exportJob, TaskRequest request) throws BaseTeamsException
	{
		log.trace(">>initializeExport()");
		long jobId;

		// An id given in the request is reused; otherwise a new value is taken from SYS_SEQ using
		// the request's JDBC connection.
		if (_exportRequest.getJobId() != null)
		{
			jobId = _exportRequest.getJobId().asLong();
		}
		else
		{
			// Get a new batch job id.
			jobId = SequenceUtil.getNextValueInSequence(SYS_SEQ,request.getStorageContext().getJDBCConnection());
		}
		 
		 
		exportJob.setJobId(jobId);
		// The same id is stored on both the job data and its result, so events, logs and the
		// returned result all agree.
		exportJob.getExportResult().setJobId(new TeamsNumberIdentifier(jobId));

		// Ensures the request has an AssetDataLoadRequest, so the asynchronous branch of
		// executeTask always finds one to switch off.
		if (_exportRequest.getAssetDataLoadRequest() == null)
		{
			_exportRequest.setAssetDataLoadRequest(new AssetDataLoadRequest());
		}
		
		log.trace("<<initializeExport()");
	}
	
	/*
	 * Send event to broker that export started.
	 */
	private void sendExportStartEvent(ExportList exportList,
			ExportJobData exportJobData,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>SendExportStartEvent");
		// The job id is sent as a decimal string together with the export list name, which may be
		// null.
		ExportEventUtil.sendExportStartEvent(Long.toString(exportJobData.getJobId()), exportList.getName(), session);
		log.trace("<<<SendExportStartEvent");
	}
}
