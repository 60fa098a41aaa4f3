/*
 * Publishes the packaged report definitions to a remote reports API, but only when the
 * REPORT/CONFIG setting MAGELLAN_REPORTS_ENABLED is true. executeTask first builds a timestamped
 * working copy of the definitions, in which tokens such as DB_NAME are replaced by values taken
 * from the JDBC URL and the stored login data. It then logs in to the API, uploads each file and
 * deletes the working copy. The fileList field links these steps: prepareReportsDirectory fills it
 * and uploadReports reads it, so preparation must run first. Only a fully successful upload marks
 * the pre-registered report types as published.
 */
package com.eldanex.server.reports.task;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.DatabaseLoginCredentials;
import com.eldanex.common.encryption.encryption.DatabaseLoginDataReader;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reports.Report;
import com.eldanex.reports.ReportStatus;
import com.eldanex.reports.ReportType;
import com.eldanex.reports.ReportsConstants.STATUS;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reports.entity.ReportStorageManager;
import com.eldanex.server.reports.util.ReportsUtil;
import com.eldanex.server.reports.util.ReportsUtil.HttpRequestMethod;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.weldero.reports.wrapper.MagellanFile;
import com.weldero.reports.wrapper.MagellanLoginResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.message.BasicNameValuePair;

/**
 * Task to publish the reports to Magellan
 */
public class PublishReportsTask extends TeamsTask<STATUS> {
	private static final Log log = LogFactory.getLog(PublishReportsTask.class);
	/**
	 * Holds the paths of every regular file in the current working copy, in traversal order. It is
	 * reset by prepareReportsDirectory and read by uploadReports, so it only has meaning after
	 * preparation has run on this instance.
	 */
	private List<String> fileList = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex
	 * .server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

	}

	/**
	 * The result object is ERROR when publishing is disabled, and otherwise the SUCCESS, PARTIAL
	 * or ERROR reported by the upload. Configuration and login problems are thrown as
	 * BaseTeamsException rather than returned as a status.
	 */
	protected TaskResult<STATUS> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		STATUS status = STATUS.ERROR;
		// Check whether reports should be published into mAgellan or not.
		String biReportsEnabled = SystemSettingTaskHelper.getStringSystemSetting("REPORT",
				"CONFIG", "MAGELLAN_REPORTS_ENABLED", "false");
		// Any value other than true, ignoring case, skips all work and returns the default ERROR.
		if (biReportsEnabled.equalsIgnoreCase("TRUE")) {

			String biReportsApiUrl = SystemSettingTaskHelper.getStringSystemSetting("REPORT",
					"CONFIG", "MAGELLAN_REPORTS_API_URL", null);
			// The URL setting has no default, so an unset value arrives as null and stops the task
			// before any files are written.
			if (biReportsApiUrl == null) {
				throw new BaseTeamsException("message.error.reports.configuration-value-not-set",
						"Configuration setting is not proper : MAGELLAN_REPORTS_API_URL");
			}
			// One trailing slash is removed so that /files/upload can be appended cleanly; for
			// example api/ becomes api, which gives api/files/upload.
			biReportsApiUrl = biReportsApiUrl.endsWith("/") ? biReportsApiUrl.substring(0,
					biReportsApiUrl.length() - 1) : biReportsApiUrl;
			// Prepare the directories from which the files need to be sent
			File reportFile = prepareReportsDirectory();
			// The try/finally deletes the working copy whether login and upload succeed or throw.
			try {
				// Get auth token
				MagellanLoginResponse magellanLoginResponse = ReportsUtil.getInstance().getApiAuthToken(
						biReportsApiUrl, request.getStorageContext(), session);
				// A null login response is treated as a configuration error. An error or a missing
				// token inside a non-null response is handled by uploadReports instead, which then
				// returns ERROR.
				if (null == magellanLoginResponse) {
					throw new BaseTeamsException("message.error.reports.configuration-value-not-set",
							"Invalid login response from magellan api");
				}
				// Upload directory using the auth token
				status = uploadReports(magellanLoginResponse, biReportsApiUrl, reportFile);
			} finally {
				// Delete the generated reportFile
				try {
					// A failed deletion is only logged, so it cannot hide the upload outcome or an
					// exception already being thrown.
					FileUtils.deleteDirectory(reportFile);
				} catch (IOException e) {
					log.error("Unable to delete reports directory");
				}
			}
			// Update pre-registered reports
			if (STATUS.SUCCESS == status) {
				log.info("Enabling reports in Media Management server.");
				enablePreRegisteredReports(request.getStorageContext());
			} else {
				log.info("No Reports has been enabled. Upload Status : " + status);
			}
		}
		TaskResult<STATUS> result = new TaskResult<STATUS>();
		result.setResultObject(status);
		log.trace("<<executeTask()");
		return result;
	}

	/*
	 * Prepares the reports directory for uploading into mAgellan
	 */
	private File prepareReportsDirectory() throws BaseTeamsException {
		log.debug(">>prepareReportsDirectory");
		File rootDirectory = null;
		try {

			// This becomes true when the license is blank or Standard. The Dashboards folder is
			// then removed from the working copy before upload.
			boolean deleteDashboards = false;

			String biReportsLicense = SystemSettingTaskHelper.getStringSystemSetting("REPORT",
					"CONFIG", "MAGELLAN_REPORTS_LICENSE_TYPE", "Standard");
			String ihubReportsDirectory = SystemSettingTaskHelper.getStringSystemSetting("REPORT",
					"CONFIG", "MAGELLAN_REPORTS_BASE_LOCATION", null);
			if (ihubReportsDirectory == null) {
				throw new BaseTeamsException("message.error.reports.configuration-value-not-set",
						"Configuration setting is not proper : MAGELLAN_REPORTS_BASE_LOCATION");
			}

			// One leading and one trailing slash are stripped, so /Reports/ becomes Reports. The
			// stripped name serves both as the folder under the working copy and as a token value.
			ihubReportsDirectory = ihubReportsDirectory.startsWith("/") ? ihubReportsDirectory
					.substring(1, ihubReportsDirectory.length()) : ihubReportsDirectory;
			ihubReportsDirectory = ihubReportsDirectory.endsWith("/") ? ihubReportsDirectory
					.substring(0, ihubReportsDirectory.length() - 1) : ihubReportsDirectory;

			// With Reports this gives /Resources/Reports where the separator is a slash. This is
			// the value substituted for BI_REPORTS_BASE_LOCATION.
			String biReportsBaseLocation = File.separator + "Resources/" + ihubReportsDirectory;

			String otmmReportsDirectory = SystemProperty.getTeamsHome() + File.separator
					+ "/data/reports/ihub_report_definitions";

			if (StringUtils.isBlank(biReportsLicense) || biReportsLicense.equalsIgnoreCase("STANDARD")) {
				deleteDashboards = true;
			}

			// Catches a setting that held only a slash: / becomes an empty string after stripping
			// and is rejected here.
			if (!StringUtils.isNotBlank(ihubReportsDirectory)) {
				throw new BaseTeamsException("message.error.reports.configuration-value-not-set",
						"Configuration setting is not proper : MAGELLAN_REPORTS_BASE_LOCATION");
			}

			String biReportsWorkingArea = SystemProperty.getTeamsHome()
					+ "/data/cs/working_area/reports";
			// The working copy goes into a new folder named by the current time in milliseconds.
			// uploadReports later uses that folder name to turn local paths into remote ones.
			rootDirectory = new File(biReportsWorkingArea + File.separator
					+ Calendar.getInstance().getTimeInMillis());
			rootDirectory.mkdirs();

			// Copy common files
			File srcFile = new File(otmmReportsDirectory + File.separator
					+ "common");
			File destFile = new File(rootDirectory.getPath() + File.separator
					+ ihubReportsDirectory);
			// Common definitions are copied first, with fresh file dates. The database-specific
			// folder is then copied into the same destination, so its files overwrite common files
			// that have the same name.
			FileUtils.copyDirectory(srcFile, destFile, false);
			srcFile = null;
			destFile = null;

			// Copy the Database supported files based on Databases
			String dataBaseDirectory = "";
			// The source folder is chosen from DatabaseConfiguration.DB_TYPE; only SQL Server,
			// Oracle and PostgreSQL are mapped.
			if (DatabaseConfiguration.DB_TYPE == DatabaseType.SQLServer) {
				dataBaseDirectory = "sqlserver";
			} else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle) {
				dataBaseDirectory = "oracle";
			} else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Postgresql) {
				dataBaseDirectory = "postgresql";
			}
			srcFile = new File(otmmReportsDirectory + File.separator + dataBaseDirectory);
			destFile = new File(rootDirectory.getPath() + File.separator + ihubReportsDirectory);
			FileUtils.copyDirectory(srcFile, destFile, false);
			srcFile = null;
			destFile = null;

			// The deletion runs after both copies, so dashboards from either source are removed.
			if (deleteDashboards) {
				File fileDashBoard = new File(rootDirectory.getPath() + File.separator
						+ ihubReportsDirectory + File.separator + "Dashboards");
				FileUtils.deleteDirectory(fileDashBoard);
				fileDashBoard = null;
			}

			// Database values and the two location values share one map, keyed by the exact token
			// text that replaceToken searches for.
			Map<String, String> mapTokenValues = fetchDatabaseDetails();
			mapTokenValues
					.put("BI_REPORTS_BASE_LOCATION", biReportsBaseLocation);
			mapTokenValues.put("OTMM_BI_REPORTS_DIRECTORY", ihubReportsDirectory);

			// Reset before the walk so that a second run on the same instance uploads only the new
			// working copy's files.
			fileList = new ArrayList<String>();
			recursiveReplaceTokens(rootDirectory, mapTokenValues);
		} catch (IOException ex) {
			throw new BaseTeamsException(
					"message.error.reports.unable-to-create-reports-directory",
					"Error while creating reports directory for publishing");
		} catch (EncryptionException e) {
			throw new BaseTeamsException(
					"message.error.reports.unable-to-create-reports-directory",
					"Error while publishing the reports");
		} catch (BaseTeamsException ex) {
			// A configuration error, including those thrown above, is rethrown under the
			// directory-creation code and keeps its debug message.
			throw new BaseTeamsException(
					"message.error.reports.unable-to-create-reports-directory", ex.getDebugMessage());
		}
		log.debug("<<prepareReportsDirectory");
		return rootDirectory;
	}

	private void recursiveReplaceTokens(File file, Map<String, String> dbDetails)
			throws EncryptionException {
		log.trace(">>recursiveReplaceTokens");

		// Only regular files are recorded and rewritten. Directories are walked into but never
		// appear in fileList.
		if (file.isFile()) {
			fileList.add(file.getPath());
			replaceToken(file, dbDetails);
			return;
		} else if (file.isDirectory()) {
			for (File subFile : file.listFiles()) {
				recursiveReplaceTokens(subFile, dbDetails);
			}
		}
		log.trace("<<recursiveReplaceTokens");
	}

	private void replaceToken(File file, Map<String, String> dbMap) throws EncryptionException {
		try {

			// The whole file is read into one string with the platform default charset, and
			// FileWriter writes it back in that same charset.
			String existingValue = new String(Files.readAllBytes(Paths.get(file.getPath())));

			// Files that contain none of the seven tokens are not rewritten, so their content and
			// dates stay as copied.
			if (existingValue.contains("BI_REPORTS_BASE_LOCATION")
					|| existingValue.contains("OTMM_BI_REPORTS_DIRECTORY")
					|| existingValue.contains("DB_SERVER_NAME")
					|| existingValue.contains("DB_PORT")
					|| existingValue.contains("DB_NAME")
					|| existingValue.contains("DB_USER")
					|| existingValue.contains("DB_PASSWORD")) {

				// Each token is replaced everywhere in turn by its map value. String.replace
				// rejects a null replacement, so every token needs a value in the map.
				String updatedValue = existingValue.replace(
						"BI_REPORTS_BASE_LOCATION",
						dbMap.get("BI_REPORTS_BASE_LOCATION"));
				updatedValue = updatedValue.replace("OTMM_BI_REPORTS_DIRECTORY",
						dbMap.get("OTMM_BI_REPORTS_DIRECTORY"));
				updatedValue = updatedValue.replace("DB_SERVER_NAME",
						dbMap.get("DB_SERVER_NAME"));
				updatedValue = updatedValue.replace("DB_USER",
						dbMap.get("DB_USER"));
				updatedValue = updatedValue.replace("DB_PASSWORD",
						dbMap.get("DB_PASSWORD"));
				updatedValue = updatedValue.replace("DB_PORT",
						dbMap.get("DB_PORT"));
				updatedValue = updatedValue.replace("DB_NAME",
						dbMap.get("DB_NAME"));
				FileWriter writer = new FileWriter(file);
				writer.write(updatedValue);
				writer.close();
			}

		} catch (IOException ioe) {
			// A read or write failure is only printed, and the walk continues with the next file.
			ioe.printStackTrace();
		}
	}

	private Map<String, String> fetchDatabaseDetails() throws FileNotFoundException,
			EncryptionException, BaseTeamsException {
		log.info(">>fetchDatabaseDetails");
		// The URL has no default, so it must be set for the parsing below to work.
		String jdbcUrl = SystemSettingTaskHelper.getStringSystemSetting("COMMON", "JDBC",
				"JDBC_URL", null);
		Map<String, String> map = new HashMap<String, String>();
		String dbServer = null;
		String dbPort = null;
		String dbName = null;
		String dbUserName = null;
		String dbPassword = null;
		if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle) {
			// Oracle form, for example jdbc:oracle:thin:@dbhost:1521/APPDB. The server is the text
			// between @ and the last colon (dbhost), the port lies between that colon and the last
			// slash (1521), and the name follows the slash (APPDB).
			dbServer = jdbcUrl.substring(jdbcUrl.indexOf("@") + 1, jdbcUrl.lastIndexOf(":"));
			dbPort = jdbcUrl.substring(jdbcUrl.lastIndexOf(":") + 1, jdbcUrl.lastIndexOf("/"));
			dbName = jdbcUrl.substring(jdbcUrl.lastIndexOf("/") + 1, jdbcUrl.length());
		} else if (DatabaseConfiguration.DB_TYPE == DatabaseType.SQLServer) {
			if (!jdbcUrl.endsWith(";")) {
				jdbcUrl += ";";
			}
			dbServer = jdbcUrl.substring(jdbcUrl.indexOf("//") + 2, jdbcUrl.lastIndexOf(":"));
			dbPort = jdbcUrl.substring(jdbcUrl.lastIndexOf(":") + 1,
					jdbcUrl.indexOf(';', jdbcUrl.lastIndexOf(":")));
			// The URL now always ends with a semicolon, so the text after the last one is empty
			// and the DATABASE_NAME setting supplies the name.
			dbName = jdbcUrl.substring(jdbcUrl.lastIndexOf(";") + 1, jdbcUrl.length());
			if (StringUtils.isBlank(dbName)) {
				dbName = SystemSettingTaskHelper.getStringSystemSetting("COMMON", "SERVER",
						"DATABASE_NAME", null);
				if (dbName == null) {
					throw new BaseTeamsException(
							"message.error.reports.configuration-value-not-set",
							"Configuration setting is not proper : DATABASE_NAME");
				}
			}
		} else if (DatabaseConfiguration.DB_TYPE == DatabaseType.Postgresql) {
			dbServer = jdbcUrl.substring(jdbcUrl.indexOf("//") + 2, jdbcUrl.lastIndexOf(":"));
			dbPort = jdbcUrl.substring(jdbcUrl.lastIndexOf(":") + 1, jdbcUrl.lastIndexOf("/"));
			dbName = jdbcUrl.substring(jdbcUrl.lastIndexOf("/") + 1, jdbcUrl.length());
		}
		// The user name and password come from the stored login data, not from the URL.
		DatabaseLoginDataReader loginCredentials = new DatabaseLoginDataReader();
		DatabaseLoginCredentials dbCredentials = loginCredentials.getDatabaseLoginData();
		dbUserName = dbCredentials.getUser();
		dbPassword = dbCredentials.getPassword();
		// On Oracle the user name is upper-cased before it is written into the report files.
		if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle) {
			dbUserName = dbUserName.toUpperCase();
		}
		map.put("DB_SERVER_NAME", dbServer);
		map.put("DB_PORT", dbPort);
		map.put("DB_NAME", dbName);
		map.put("DB_USER", dbUserName);
		map.put("DB_PASSWORD", dbPassword);
		log.info("<<fetchDatabaseDetails");
		return map;
	}

	/*
	 * Publish the reports directory into mAgellan using API
	 */
	private STATUS uploadReports(MagellanLoginResponse magellanLoginResponse,
			String biReportsApiUrl, File reportsFile) throws BaseTeamsException {
		log.info(">>uploadReports");
		STATUS status = STATUS.ERROR;
		try {
			if (null != magellanLoginResponse && null == magellanLoginResponse.getError()
					&& null != magellanLoginResponse.getAuthToken()) {
				String apiAuthToken = magellanLoginResponse.getAuthToken();
				// Every file is posted to the same upload endpoint, with the login token sent as
				// the authToken header.
				String apiUrl = biReportsApiUrl + "/files/upload";
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("authToken", apiAuthToken);
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(2);
				// path is the last component of the working folder, its timestamp name, and is
				// used to split each local path.
				String path = reportsFile.getPath();
				path = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
				List<String> successfulList = new ArrayList<String>();
				for (String localFilePath : fileList) {
					// For example, with folder 1700000000000 and local file
					// .../1700000000000/Reports/a.rptdesign, the split leaves
					// /Reports/a.rptdesign. The leading separator is dropped and Resources/ is
					// prefixed, giving Resources/Reports/a.rptdesign.
					String filePathInIhub = localFilePath.split(path)[1];
					filePathInIhub = filePathInIhub.substring(
							filePathInIhub.indexOf(File.separator) + 1, filePathInIhub.length());
					filePathInIhub = "Resources/" + filePathInIhub;
					log.trace("Uploading File, from : " + localFilePath + ", to :" + filePathInIhub);
					File file = new File(localFilePath);
					MagellanFile magellanFile = (MagellanFile) ReportsUtil
							.getInstance()
							.invokeMagellanApi(
									apiUrl,
									HttpRequestMethod.POST,
									headerMap,
									params,
									new TypeReference<MagellanFile>() {

									}, true, file, filePathInIhub);
					// A file counts as uploaded only when the response carries a non-blank id. Any
					// other outcome is logged and the loop carries on.
					if (null != magellanFile && StringUtils.isNotBlank(magellanFile.getId())) {
						successfulList.add(localFilePath);
						log.info("Uploaded file to Magellan " + file.getName());
						log.debug("Response from Magellan " + magellanFile);
					} else {
						log.error("Failed to upload file to Magellan " + file.getName());
					}
				}
				// Zero successes gives ERROR, and this includes an empty fileList. All files
				// uploaded gives SUCCESS, and some gives PARTIAL.
				if (successfulList.size() == 0) {
					status = STATUS.ERROR;
				} else if (fileList.size() == successfulList.size()) {
					status = STATUS.SUCCESS;
				} else if (fileList.size() > successfulList.size()) {
					status = STATUS.PARTIAL;
				}

			} else {
				// A response with an error or no token leaves the status at ERROR and uploads
				// nothing.
				log.error("Failed to upload file to Magellan : " + reportsFile.getName());
			}
		} catch (Exception e) {
			// Any exception during upload, a BaseTeamsException included, is wrapped so that
			// callers see a single publish error code.
			status = STATUS.ERROR;
			log.error("Failed to publish file to Magellan : " + e.getMessage());
			throw new BaseTeamsException("message.error.reports.failed-to-publish-report-to-ihub",
					"Unable to publish the files to Magellan. Please try republishing them.", e);
		} finally {
			log.info("<<uploadReports");
		}

		return status;
	}

	/*
	 * Update the status for the pre-registered reports
	 */
	private void enablePreRegisteredReports(StorageContext storageContext) throws BaseTeamsException {
		log.debug(">>enablePreRegisteredReports");
		try {
			String biReportsLicense = SystemSettingTaskHelper.getStringSystemSetting("REPORT",
					"CONFIG", "MAGELLAN_REPORTS_LICENSE_TYPE", "Standard");

			List<Report> reportList = new ArrayList<Report>();

			// These Report objects are templates matched by report type name, not single reports.
			// The .rptdesign type is always marked published with current dates.
			Report extension = new Report();
			ReportType reportType = new ReportType();
			reportType.setName(".rptdesign");
			extension.setReportType(reportType);
			extension.setStatus(ReportStatus.PUBLISHED.value);
			extension.setCreateDate(new Date());
			extension.setUpdateDate(new Date());

			reportList.add(extension);

			Report dashboard = new Report();
			reportType = new ReportType();
			reportType.setName(".dashboard");
			dashboard.setReportType(reportType);
			// Under a Standard license, dashboards stay not published and get no dates. Any other
			// license value publishes them with current dates.
			dashboard.setStatus(ReportStatus.NOT_PUBLISHED.value);

			if (!biReportsLicense.equalsIgnoreCase("STANDARD")) {
				dashboard.setStatus(ReportStatus.PUBLISHED.value);
				dashboard.setCreateDate(new Date());
				dashboard.setUpdateDate(new Date());
			}

			reportList.add(dashboard);
			ReportStorageManager.getInstance()
					.updateReportsStatusByReportType(reportList, storageContext);
		} catch (BaseTeamsException e) {
			// Any storage error is rethrown under one status-update code and message.
			throw new BaseTeamsException("message.error.reports.failed-to-update-report-status",
					"Failed to update report status");
		} finally {
			log.debug("<<enablePreRegisteredReports");
		}
	}

}
