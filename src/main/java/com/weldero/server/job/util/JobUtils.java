package com.weldero.server.job.util;

import com.eldanex.common.ServerConfigurationConstants.DynamicDateRange;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoriesByJobIdsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.weldero.job.ContextPersistentType;
import com.weldero.job.Job;
import com.weldero.job.JobContext;
import com.weldero.job.JobDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.item.ExecutionContext;

/**
 * <p>
 * <b>JobUtils</b> is the job utility class that provides utility methods used
 * in the business processing tasks.
 * 
 */
public class JobUtils {

	private static final Log log = LogFactory.getLog(JobUtils.class);

	/**
	 * Save the given JobContext to the file.
	 * 
	 * @param filename
	 *            File name to save the JobContext.
	 * @param jobContext
	 *            JobContext to be saved.
	 * @throws BaseTeamsException
	 */
	public static void saveJobContextToFile(String filename, JobContext jobContext) throws BaseTeamsException {

		log.trace(">>saveJobContextToFile()");

		FileOutputStream fout = null;
		ObjectOutputStream oos = null;

		try {

			File file = new File(filename);
			fout = new FileOutputStream(file);
			oos = new ObjectOutputStream(fout);
			oos.writeObject(jobContext);
			// Closing here flushes the object stream before success is assumed; the second close
			// in finally is then harmless, and a flush failure surfaces as the thrown exception
			// rather than a log entry.
			oos.close();
		}
		catch (IOException e) {
			throw new BaseTeamsException(ErrorCode.COMMON.WRITE_DATA_FROM_FILE_FAILED,
					"Unable to save job context to the file", e);
		}
		finally {
			// Close failures are only logged, so a failure while closing never replaces the
			// exception raised from the try block.
			try {
				if (oos != null) {
					oos.close();
				}
				if (fout != null) {
					fout.close();
				}
			}
			catch (IOException e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				log.error(sw.toString());
			}
		}

		log.trace("<<saveJobContextToFile()");
	}

	/**
	 * Get the JobContext from the file. If the job context file does not exist
	 * return empty JobContext.
	 * 
	 * @param filename
	 *            File name of the JobContext file.
	 * @return Return JobContext.
	 * @throws BaseTeamsException
	 */
	public static JobContext getJobContextFromFile(String filename) throws BaseTeamsException {

		log.trace(">>getJobContextFormFile()");

		JobContext jobContext = null;
		File file = new File(filename);

		if (file.exists()) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				// The file must hold a serialized JobContext; a file of another type fails at this
				// cast with a ClassCastException, which is not wrapped as BaseTeamsException.
				jobContext = (JobContext) ois.readObject();
			}
			catch (IOException | ClassNotFoundException ex) {
				throw new BaseTeamsException(ErrorCode.COMMON.READ_DATA_TO_FILE_FAILED,
						"Unable to get job context from the file", ex);
			}
			finally {
				try {
					if (ois != null) {
						ois.close();
					}
					if (fis != null) {
						fis.close();
					}
				}
				catch (IOException e) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					log.error(sw.toString());
				}
			}
		}

		// Also covers a file that exists but holds a serialized null.
		if (jobContext == null) {
			jobContext = new JobContext();
		}

		log.trace("<<getJobContextFormFile()");

		return jobContext;
	}

	/**
	 * Get the JobContext from either the file or from the database table
	 * depending on the persistence type of the context.
	 * 
	 * @param jobExecution
	 *            JobExecution object.
	 * @return Return JobContext object.
	 * @throws BaseTeamsException
	 */
	public static JobContext retrieveJobContext(JobExecution jobExecution) throws BaseTeamsException {

		JobParameters jobParameters = jobExecution.getJobParameters();
		String persistentType = jobParameters.getString("persistentType");
		JobContext jobContext = null;

		if (ContextPersistentType.FILE.name().equalsIgnoreCase(persistentType)) {
			Long jobId = jobExecution.getJobId();
			String jobWorkingArea = getJobWorkingArea();
			String filename = null;
			String jobClass = jobParameters.getString("jobClass");

			if (jobClass != null) {
				// The path must match the one built in saveJobContext, or a saved context will not
				// be found again. Example: working area "/work", jobClass "Export", job id 42
				// gives "/work/export/42.ser".
				filename = jobWorkingArea + "/" + jobClass.toLowerCase() + "/" + jobId + ".ser";
			}
			else {
				filename = jobWorkingArea + "/" + jobId + ".ser";
			}

			log.debug("Storage location of the job context. Filename - " + filename);

			jobContext = getJobContextFromFile(filename);
		}
		else {
			ExecutionContext executionContext = jobExecution.getExecutionContext();
			// Copies the entries into a new map, so changes to the returned context do not reach
			// the execution context until saveJobContext is called.
			Map<String, Object> data = new HashMap<String, Object>();
			Set<Map.Entry<String, Object>> entrySet = executionContext.entrySet();

			if (entrySet != null) {
				for (Map.Entry<String, Object> entry : entrySet) {
					data.put(entry.getKey(), entry.getValue());
				}
			}

			jobContext = new JobContext();
			jobContext.setData(data);
		}

		return jobContext;
	}

	/**
	 * Save the JobContext to either the database table or to a file depending
	 * on the persistence type of the context.
	 * 
	 * @param jobContext
	 *            JobContext to be saved.
	 * @param jobExecution
	 *            JobExecution object.
	 * @throws BaseTeamsException
	 */
	public static void saveJobContext(JobContext jobContext, JobExecution jobExecution) throws BaseTeamsException {

		JobParameters jobParameters = jobExecution.getJobParameters();
		String persistentType = jobParameters.getString("persistentType");

		if (ContextPersistentType.FILE.name().equalsIgnoreCase(persistentType)) {
			Long jobId = jobExecution.getJobId();
			String jobWorkingArea = getJobWorkingArea();
			String filename = null;
			String jobClass = jobParameters.getString("jobClass");

			if (jobClass != null) {
				filename = jobWorkingArea + "/" + jobClass.toLowerCase() + "/" + jobId + ".ser";
			}
			else {
				filename = jobWorkingArea + "/" + jobId + ".ser";
			}

			log.debug("Storage location of the job context. Filename - " + filename);

			// Read-merge-write without locking; two concurrent saves for the same job file can
			// lose each other's entries.
			JobContext existingJobContext = getJobContextFromFile(filename);
			existingJobContext.getData().putAll(jobContext.getData());
			saveJobContextToFile(filename, existingJobContext);
		}
		else {
			ExecutionContext executionContext = jobExecution.getExecutionContext();
			Map<String, Object> data = jobContext.getData();

			// Null values are put as they are; an empty or null data map leaves the execution
			// context untouched.
			if (data != null && data.size() > 0) {
				for (String key : data.keySet()) {
					executionContext.put(key, data.get(key));
				}
			}
		}
	}

	/**
	 * Load the job details for the supplied job list.
	 * 
	 * @param jobs
	 *            List of Job objects.
	 * @param request
	 *            TaskRequest object.
	 * @param session
	 *            SecuritySession object.
	 * @throws BaseTeamsException
	 */
	public static void loadJobDetails(List<Job> jobs, TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>loadJobDetails()");

		if (jobs != null && jobs.size() > 0) {
			// Keyed by job id, so duplicate ids in the list keep only the last Job in the map, and
			// only that one receives directory details.
			Map<Long, Job> idToJobMap = new LinkedHashMap<Long, Job>();
			for (Job job : jobs) {
				idToJobMap.put(job.getJobId(), job);
				JobDetails jobDetails = new JobDetails();
				job.setJobDetails(jobDetails);
			}

			// Get the list of Managed Directories for all the supplied jobs
			RetrieveManagedDirectoriesByJobIdsTask retrieveManagedDirectoriesByJobIdsTask = new RetrieveManagedDirectoriesByJobIdsTask(
					new ArrayList<Long>(idToJobMap.keySet()));
			TaskResult<List<ManagedDirectory>> taskResult = retrieveManagedDirectoriesByJobIdsTask
					.execute(request, session);
			List<ManagedDirectory> managedDirectories = taskResult.getResultObject();

			// Iterate to populate the managed directory details in JobDetails
			if (managedDirectories != null && managedDirectories.size() > 0) {
				for (ManagedDirectory managedDirectory : managedDirectories) {
					// Directories whose job id is not in the supplied list are skipped.
					Job job = idToJobMap.get(managedDirectory.getJobId());
					if (job != null) {

						JobDetails jobDetails = job.getJobDetails();
						boolean isDownloadable = managedDirectory.isDownloadable();
						if (!isDownloadable) {
							jobDetails.setRelativeDownloadURL(null);
						}
						else {
							String contentZipName = managedDirectory.getContentZipName();
							File downloadFile = null;
							// -1 marks an export size that could not be determined: not an
							// absolute path, an empty or unreadable directory, or no matching
							// file.
							Long fileSize = new Long(-1);
							File exportDir = new File(
									FilenameConflictUtils.verifyFilePathForDataTraversal(managedDirectory.getFullyQualifiedPath()));

							// A relative path is never listed, which leaves the size at -1 and the
							// zip name at its fallback.
							if (exportDir.isAbsolute()) {
								File[] filesContained = exportDir.listFiles();
								if (filesContained != null && filesContained.length > 0) {
									// Choice of download file: a single file wins regardless of
									// name; otherwise the configured zip name; otherwise the
									// newest .zip. The configured name is not checked for
									// existence here, so its length() may be 0.
									if (filesContained.length == 1) {
										downloadFile = filesContained[0];
									}
									else if (!StringUtils.isEmpty(contentZipName)) {
										downloadFile = new File(exportDir + File.separator + contentZipName);
									}
									else {
										downloadFile = retrieveLastModifiedFile(filesContained);
									}
								}
							}

							if (downloadFile != null) {
								fileSize = new Long(downloadFile.length());
							}

							jobDetails.setExportSize(fileSize);

							// Name fallback order: configured name, then the chosen file's name,
							// then "Download.zip".
							contentZipName = StringUtils.isBlank(contentZipName)
									? (downloadFile != null ? downloadFile.getName() : "Download.zip")
									: contentZipName;

							// contentZipName is a bare name here, so this exists() check resolves
							// against the process working directory, not the export directory;
							// when it fails, the real file's name replaces the configured one.
							if (!(new File(contentZipName).exists()) && downloadFile != null && downloadFile.exists()) {
								contentZipName = downloadFile.getName();
							}

							jobDetails.setExportZipName(contentZipName);

							StringBuilder builder = new StringBuilder();
							// The URL depends only on the job id; the server resolves the file
							// again from the job.
							builder.append("content/GetMultiAssetContent.do?JobId=");
							builder.append(job.getJobId());
							log.debug("Relative Download URL - " + builder.toString());

							jobDetails.setRelativeDownloadURL(builder.toString());
							jobDetails.setDownloaded(managedDirectory.isDownloaded());
						}

						// Set transfer scheme information
						jobDetails.setTransferSchemeName(managedDirectory.getTransferScheme());
						jobDetails.setTransferFileItems(
								getTransferSchemeFileList(managedDirectory.getTransferFilePointer()));
					}
				}
			}
		}

		log.trace("<<loadJobDetails()");
	}

	/**
	 * Get the file which is last modified.
	 * 
	 * @param filesContained
	 *            List of files in a directory.
	 * @return Return last modified file.
	 */
	private static File retrieveLastModifiedFile(File[] filesContained) {

		// The comparator treats equal modification times as equal, so the TreeSet keeps only one
		// of several zip files with the same timestamp.
		SortedSet<File> modificationOrder = new TreeSet<File>(new Comparator<File>() {

			@Override
			public int compare(File fileA, File fileB) {

				// Only the sign of the difference is used, which avoids the overflow a long-to-int
				// cast of the difference would bring.
				long result = fileA.lastModified() - fileB.lastModified();

				if (result > 0) {
					return 1;
				}
				else if (result < 0) {
					return -1;
				}

				return 0;
			}
		});

		// Filter files with specific extension only
		for (File file : filesContained) {
			String ext = FilenameUtils.getExtension(file.getName());
			if (ext.equalsIgnoreCase("zip")) {
				modificationOrder.add(file);
			}
		}

		return (modificationOrder.size() > 0) ? modificationOrder.last() : null;
	}

	/**
	 * Converts transfer scheme Id string from {Scheme directory
	 * id}::{SchemeFileId::{FileName}:::{Scheme directory
	 * id}::{SchemeFileId::{FileName} ..." format to
	 * TransferSchemeFileItem object list.
	 * 
	 * @param transferSchemeFileIds
	 *            String with transfer scheme file Ids.
	 * @return Return the list of transfer scheme file items.
	 */
	private static List<TransferSchemeFileItem> getTransferSchemeFileList(String transferSchemeFileIds) {

		log.trace(">>getTransferSchemeFileList()");

		List<TransferSchemeFileItem> fileList = null;
		if (StringUtils.isNotBlank(transferSchemeFileIds)) {
			// Only the text after the first "=" is used, and any later "=" cuts the value short.
			// Its first and last characters are stripped as delimiters. Example:
			// "x=[d1::f1::a.zip:::d2::f2::b.zip]" gives two items, (d1, f1, a.zip) and (d2, f2,
			// b.zip).
			String[] parts = transferSchemeFileIds.split("=");
			if (parts != null && parts.length > 1) {

				// An empty value after "=" makes substring(1, -1) throw
				// StringIndexOutOfBoundsException.
				String fileIdsString = parts[1].substring(1, parts[1].length() - 1);
				String[] fileIds = fileIdsString.split(":::");
				if (fileIds != null && fileIds.length > 0) {
					fileList = new ArrayList<TransferSchemeFileItem>();
					for (String fileId : fileIds) {
						String[] fileIdDescriptors = fileId.split("::");
						if (fileIdDescriptors != null && fileIdDescriptors.length > 2) {
							TransferSchemeFileItem file = new TransferSchemeFileItem();
							file.setSchemeDirectory(
									(StringUtils.isNotBlank(fileIdDescriptors[0]) ? fileIdDescriptors[0] : null));
							file.setSchemeFileId(
									(StringUtils.isNotBlank(fileIdDescriptors[1]) ? fileIdDescriptors[1] : null));
							file.setSchemeFileName(
									(StringUtils.isNotBlank(fileIdDescriptors[2]) ? fileIdDescriptors[2] : null));
							file.setTransferStatus(null);

							fileList.add(file);
						}
					}
				}
			}
		}

		log.trace("<<getTransferSchemeFileList()");

		return fileList;
	}

	/**
	 * Get the values of the keyOrValue from the JobContext. Value can have a
	 * user defined string. If the value represents a key surrounded by string
	 * enclosing characters "{" and "}" return the corresponding value from the
	 * JobContext. Else return the keyOrValue string specified.
	 * 
	 * @param keyOrValue
	 *            String representation of value or key.
	 * @param jobContext
	 *            JobContext.
	 * @return Return data value.
	 */
	public static Object getDataFromContext(Object keyOrValue, JobContext jobContext) {

		log.trace(">>getDataFromContext()");

		Object value = keyOrValue;
		if (keyOrValue != null && keyOrValue instanceof String) {
			String keyOrValueString = keyOrValue.toString();

			// "{}" maps to the empty-string key, and a lone "{" or "}" is treated as a literal.
			if (keyOrValueString.startsWith("{") && keyOrValueString.endsWith("}")) {
				String key = keyOrValueString.substring(1, keyOrValueString.length() - 1);
				value = jobContext.getData().get(key);
			}
		}

		log.trace("<<getDataFromContext()");

		return value;
	}

	/**
	 * Set the supplied data to the JobContext. Key can be represented using a
	 * user defined string and also the corresponding directive can be enclosed
	 * in the escape characters "{" and "}".
	 * 
	 * @param key
	 *            Key to be used to save the data to JobContext.
	 * @param value
	 *            Value of the data.
	 * @param jobContext
	 *            JobContext to set the data.
	 */
	public static void setDataToContext(String key, Object value, JobContext jobContext) {

		log.trace(">>setDataToContext()");

		// Braces are stripped only when both are present, so "{a}" and "a" store under the same
		// key. A null key is passed to put as it is.
		if (key != null && key.startsWith("{") && key.startsWith("{") && key.endsWith("}")) {
			key = key.substring(1, key.length() - 1);
		}
		jobContext.getData().put(key, value);

		log.trace("<<setDataToContext()");
	}

	/**
	 * Get the possible JobContext directive for the supplied key. The key can
	 * be provided using a directive enclosed in the escape characters "{" and
	 * "}". Or, it can be provided as a user defined string. Then this method
	 * checks the user defined string is surrounded by the characters "{" and
	 * "}" and removes them from its string. The directive will be returned in
	 * both the cases.
	 * 
	 * @param key
	 *            Key representation of any directive either enclosed in braces
	 *            or provided as user defined string.
	 * @return Return the JobContext directive for the supplied key.
	 */
	public static String getKeyForContext(String key) {

		log.trace(">>getKeyForContext()");

		// Uses the same brace rule as setDataToContext, so keys from here match the ones stored
		// there.
		if (key != null && key.startsWith("{") && key.startsWith("{") && key.endsWith("}")) {
			key = key.substring(1, key.length() - 1);
		}

		log.trace("<<getKeyForContext()");

		return key;
	}

	/**
	 * Build the SQL WHEHERE clause with supplied Dynamic date information.
	 * 
	 * @param date
	 *            Dynamic date range indicator.
	 * @param columnName
	 *            Name of the column in the database.
	 * @param pastDaysOffset
	 *            For backward day offset count other than 7
	 * @return Return the where clause string.
	 */
	public static String buildDateRangeQuery(DynamicDateRange date, String columnName, int pastDaysOffset) {
		StringBuffer dateQueryBuffer = new StringBuffer();
		if (date != null) {
			if (DynamicDateRange.TODAY == date) {
				// TODAY covers calendar midnight to midnight of the database's current day. The
				// other ranges are rolling windows ending at the current timestamp, with an
				// exclusive upper bound.
				if (DatabaseConfiguration.DB_TYPE == DatabaseType.SQLServer) {
					dateQueryBuffer.append(columnName + " >= dateadd(day,0,datediff(d,0,CURRENT_TIMESTAMP)) and "
							+ columnName + " < dateadd(day,1,datediff(d,0,CURRENT_TIMESTAMP))");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle) {
					dateQueryBuffer.append(columnName + "  >=  trunc(SysDate) and " + columnName
							+ " < trunc(SysDate + 1)");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Postgresql) {
					dateQueryBuffer.append(columnName + " >=  date_trunc('day', LOCALTIMESTAMP) and " + columnName
							+ " < date_trunc('day', LOCALTIMESTAMP + interval '1 days')");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.HANA) {
					dateQueryBuffer.append(columnName + "  >=  TO_DATE(CURRENT_DATE) and " + columnName
							+ " < ADD_DAYS(TO_DATE(CURRENT_DATE),1)");
				}
			}
			else if (DynamicDateRange.PAST_WEEK == date) {
				if (DatabaseConfiguration.DB_TYPE == DatabaseType.SQLServer) {
					dateQueryBuffer.append(columnName + " >= dateadd(day,-7,CURRENT_TIMESTAMP) and " + columnName
							+ " < CURRENT_TIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle) {
					dateQueryBuffer.append(columnName + " >=  (SYSTIMESTAMP - INTERVAL '7' DAY) and " + columnName
							+ " < SYSTIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Postgresql) {
					dateQueryBuffer.append(columnName + " >=  (LOCALTIMESTAMP - interval '7 days') and " + columnName
							+ " < LOCALTIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.HANA) {
					dateQueryBuffer.append(columnName + " >=  ADD_DAYS(Current_Timestamp,-7) and " + columnName
							+ " < Current_Timestamp");
				}
			}
			else if (DynamicDateRange.PAST_MONTH == date) {
				Calendar cal = Calendar.getInstance();
				// The day count is the length of the previous calendar month in the JVM's time
				// zone. Example: run in March, February gives 28 or 29 days.
				cal.add(Calendar.MONTH, -1);
				int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (DatabaseConfiguration.DB_TYPE == DatabaseType.SQLServer) {
					dateQueryBuffer.append(columnName + " >= dateadd(day,-" + days + ",CURRENT_TIMESTAMP) and "
							+ columnName + " < CURRENT_TIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle) {
					dateQueryBuffer.append(columnName + " >=  (SYSTIMESTAMP - INTERVAL '" + days + "' DAY) and "
							+ columnName + " < SYSTIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Postgresql) {
					dateQueryBuffer.append(columnName + " >=  (LOCALTIMESTAMP - interval '" + days + " days') and "
							+ columnName + " < LOCALTIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.HANA) {
					dateQueryBuffer.append(columnName + " >=  ADD_DAYS(Current_Timestamp,-" + days + ") and " + columnName
							+ " < Current_Timestamp");
				}
			}
			else if (DynamicDateRange.PAST_YEAR == date) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.YEAR, -1);
				// The day count is the length of the previous year, 365 or 366. Oracle instead
				// uses INTERVAL '1' YEAR.
				int days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
				if (DatabaseConfiguration.DB_TYPE == DatabaseType.SQLServer) {
					dateQueryBuffer.append(columnName + " >= dateadd(day,-" + days + ",CURRENT_TIMESTAMP) and "
							+ columnName + " < CURRENT_TIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle) {
					dateQueryBuffer.append(columnName + " >=  (SYSTIMESTAMP - INTERVAL '1' year) and " + columnName
							+ " < SYSTIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Postgresql) {
					dateQueryBuffer.append(columnName + " >=  (LOCALTIMESTAMP - interval '" + days + " days') and "
							+ columnName + " < LOCALTIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.HANA) {
					dateQueryBuffer.append(columnName + " >=  ADD_DAYS(Current_Timestamp,-" + days + ") and " + columnName
							+ " < Current_Timestamp");
				}
			}
			else if(DynamicDateRange.PAST_DAYS == date){
				if (DatabaseConfiguration.DB_TYPE == DatabaseType.SQLServer) {
					dateQueryBuffer.append(columnName + " >= dateadd(day,-" + pastDaysOffset
							+ ",CURRENT_TIMESTAMP) and " + columnName + " < CURRENT_TIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle) {
					// In Oracle, SYSDATE minus a number subtracts whole days and keeps the time of
					// day.
					dateQueryBuffer.append(columnName + " >=  CAST((SYSDATE - " + pastDaysOffset
							+ ") AS TIMESTAMP)  and " + columnName + " < SYSTIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Postgresql) {
					dateQueryBuffer.append(columnName + " >=  (LOCALTIMESTAMP - interval '" + pastDaysOffset
							+ " days') and " + columnName + " < LOCALTIMESTAMP");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.HANA) {
					dateQueryBuffer.append(columnName + " >=  ADD_DAYS(Current_Timestamp,-" + pastDaysOffset + ") and " + columnName
							+ " < Current_Timestamp");
				}
			} 
			else if(DynamicDateRange.BEFORE_PAST_DAYS == date){
				// BEFORE_PAST_DAYS is the complement of PAST_DAYS: rows older than the offset,
				// with no lower bound.
				if (DatabaseConfiguration.DB_TYPE == DatabaseType.SQLServer) {
					dateQueryBuffer.append(columnName + " < dateadd(day,-" + pastDaysOffset
							+ ",CURRENT_TIMESTAMP)");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle) {
					dateQueryBuffer.append(columnName + " < CAST((SYSDATE - " + pastDaysOffset
							+ ") AS TIMESTAMP) ");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Postgresql) {
					dateQueryBuffer.append(columnName + " <  (LOCALTIMESTAMP - interval '" + pastDaysOffset
							+ " days')");
				}
				else if (DatabaseConfiguration.DB_TYPE == DatabaseType.HANA) {
					dateQueryBuffer.append(columnName + " < ADD_DAYS(Current_Timestamp,-" + pastDaysOffset + ")");
				}
			}
		}
		if (dateQueryBuffer.length() > 0) {
			return dateQueryBuffer.toString();
		}
		else {
			return null;
		}

	}

	/**
	 * Get the the job working directory path of batch process from cache. If it
	 * does not exist in the cache load it from the system configuration
	 * settings.
	 * 
	 * @return Return the job working directory path.
	 */
	public static String getJobWorkingArea() {

		String jobWorkingArea = null;

		// First check if the job working area value is available in cache
		jobWorkingArea = (String) CacheManager.getInstance().getCachedObject("CONTENT_INFO", "JOB_WORKING_AREA");

		// If not available then retrieve from system settings
		if (jobWorkingArea == null) {
			jobWorkingArea = SystemSettingTaskHelper.getSystemSetting("CONTENT", "CONFIG", "JOB_WORKING_AREA");

			if (jobWorkingArea != null) {
				// Configuration variables are expanded before caching, so the cache holds a usable
				// path.
				jobWorkingArea = ConfigurationUtil.expandConfigVariables(jobWorkingArea);
			}

			// Save the value in the cache
			CacheManager.getInstance().setCachedObject("CONTENT_INFO", "JOB_WORKING_AREA", jobWorkingArea);
		}

		return jobWorkingArea;
	}

}
