/*
 * Runs an import job delivered over a JMS queue: it reads the job's scheme and file list from
 * TRANSFER_JOB, downloads the listed files into the job's managed directory, then builds the job
 * XML and stages the content. onMessage drives the whole run. It opens a bean-managed transaction
 * only around each of its two database steps (read the job, then delete it), while the file
 * transfer and staging run outside any transaction. processTransferFileItems connects, opens a
 * session, starts the transfer and polls a StatusHolder that the inner TransferSchemeListener sets
 * once the scheme reports DONE or FAILED. generateSupportingFilesAndStageContent runs only after a
 * successful transfer.
 */
package com.eldanex.server.transfer;

import com.eldanex.asset.imprt.staging.ImportXMLInfoSetCreator;
import com.eldanex.asset.imprt.util.ContentBean;
import com.eldanex.asset.imprt.util.ContentBeanFactory;
import com.eldanex.asset.imprt.util.ImportJobInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.services.LocalAuthenticationServices;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.manageddirectory.task.ContentStagedTask;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.transfer.ConnectionFailedException;
import com.eldanex.transfer.SessionCreationFailedException;
import com.eldanex.transfer.StartTransferFailedException;
import com.eldanex.transfer.StatusEvent;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeException;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transfer.TransferSchemeManager;
import com.eldanex.transfer.TransferSchemeStatusListener;
import com.eldanex.transfer.server.ServerTransferScheme;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.FilenameSanitizer;
import evsara.common.common.TeamsException;

/**
 * This MDB processes the transfer job over JMS queue. Transfer job contains a list of files or
 * assets to be transferred to the TEAMS WG.
 *
 */
@MessageDriven(activationConfig = {@ActivationConfigProperty(propertyName = "destination", propertyValue = "jms/eldanex/ImportJobFileTransferQueue"),
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")})
@Resources({@Resource(name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb", type = DataSource.class),
        @Resource(name = "jms/eldanex/EventDest", mappedName = "TEAMS/events", type = Destination.class)})
@TransactionManagement(TransactionManagementType.BEAN)

public class ImportJobMessageDrivenBean implements MessageListener {

	private static final Log log = LogFactory.getLog(ImportJobMessageDrivenBean.class);
	// Takes five %s values in order: job id, created, started and completed timestamps, then the
	// status text DONE or FAILED.
	private static String jobCompletionLogRecordFormat = "Transfer Record for Import Job %s; Created at: %s; Started at: %s; Completed at: %s; Transfer Status: %s ";
	// Supplies the JNDI lookup and the UserTransaction that startTransaction and closeTransaction
	// use.
	@Resource
	private MessageDrivenContext mdc;

	// Expects a MapMessage with TRANSFER_JOB_ID, USER_NAME, DOMAIN_NAME and OTMM_SSO_TICKET. The
	// cast happens before any transaction is begun, so a message of another type throws before the
	// database is touched.
	@Override
	public void onMessage(Message msg) {
		// Read job parameters from the queue

		String transferJobId = null;
		// Set by any failure while reading the job row, so the read transaction is rolled back
		// rather than committed.
		boolean rollback = false;
		String transferScheme = null;
		String transferSchemeFileIdList = null;
		Clob transferSchemeFileIdListClob = null;
		String userName = null;
		String domainName = null;
		MapMessage mapMessage = (MapMessage) msg;
		String otmmSSOTicket = null;

		// True only when generateSupportingFilesAndStageContent succeeds, and it decides the final
		// staged / not staged log line.
		boolean contentStaged = false;
		// Becomes true only after a job row with a non-null scheme has been read completely, and
		// gates the whole transfer phase.
		boolean performTransfer = false;

		// We need to get data from TRANSFER_JOB table so we need to start a transaction
		startTransaction();

		// The lookup uses the mapped name declared in @Resources on the class.
		DataSource ds = (DataSource) mdc.lookup("java:/jdbc/teamsdb");
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		BufferedReader br = null;
		StringBuilder sbTransferSchemeFileIdList = new StringBuilder("");
		// The CLOB is copied in 1024-character chunks: for example a 2500-character list is read
		// as 1024, 1024 and 452 characters, and the next read returns -1.
		char[] buffer = new char[1024];
		int noOfCharactersRead = -1;
		Timestamp createdTimestamp = null;
		Timestamp startedTimestamp = null;
		Timestamp completedTimestamp = null;

		try {
			transferJobId = mapMessage.getString("TRANSFER_JOB_ID");
			userName = mapMessage.getString("USER_NAME");
			domainName = mapMessage.getString("DOMAIN_NAME");
			otmmSSOTicket = mapMessage.getString("OTMM_SSO_TICKET");
			con = ds.getConnection();
			// Only the first matching row is used, because the result is read with a single
			// rs.next().
			pstmt = con.prepareStatement("SELECT SCHEME, FILE_ID_LIST, CREATED_DATE FROM TRANSFER_JOB WHERE IMPORT_JOB_ID=?");
			pstmt.setString(1, transferJobId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				transferScheme = rs.getString(1);
				// A missing scheme is thrown as a RuntimeException, so the catch below rolls back
				// and performTransfer stays false.
				if (transferScheme == null) {
					throw new RuntimeException("Transfer Scheme for the transfer job '" + transferJobId + "' is null! Cannot proceed further.");
				}
				transferSchemeFileIdListClob = rs.getClob(2);
				br = new BufferedReader(transferSchemeFileIdListClob.getCharacterStream());
				noOfCharactersRead = br.read(buffer);
				while (noOfCharactersRead != -1) {
					sbTransferSchemeFileIdList.append(buffer, 0, noOfCharactersRead);
					noOfCharactersRead = br.read(buffer);
				}
				transferSchemeFileIdList = sbTransferSchemeFileIdList.toString();
				createdTimestamp = rs.getTimestamp(3);
				// The start time is taken when the row has been read, before the transfer begins,
				// and is used only in the completion log record.
				startedTimestamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
				log.info("Transfer started for Import Job " + transferJobId);
				performTransfer = true;
			} else {
				// No matching row is not an error for the transaction: rollback stays false, the
				// empty read is committed and the transfer phase is skipped.
				log.error("No Import Job found with the id:" + transferJobId);
			}
		} catch (SQLException sqlException) {
			log.error("", sqlException);
			rollback = true;
		} catch (IOException ioException) {
			log.error("", ioException);
			rollback = true;
		} catch (JMSException jmsException) {
			log.error("", jmsException);
			rollback = true;
		} catch (Throwable th) {
			// Any failure, including a null CLOB column dereferenced above, ends up here and marks
			// the transaction for rollback.
			log.error("", th);
			rollback = true;
		} finally {
			// The transaction is closed before the reader, CLOB, statement and connection are
			// released. Failures while releasing them are only logged at debug level.
			this.closeTransaction(rollback);
			try {
				if (br != null) {
					br.close();
				}
				if (transferSchemeFileIdListClob != null) {
					transferSchemeFileIdListClob.free();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception exp) {
				log.debug("Error freeing resources");
			}
		}

		if (performTransfer) {
			try {
				// Create the file items list
				TransferSchemeManager tsManager = TransferSchemeManager.getInstance();
				// The scheme name read from the job row selects the server-side transfer
				// implementation.
				ServerTransferScheme serverTransferScheme = tsManager.getServerTransferScheme(transferScheme);
				if (transferSchemeFileIdList != null) {
					// get credentials for the transfer scheme
					TransferSchemeCredentials credentials = serverTransferScheme.getTransferSchemeCredentials(userName, domainName, otmmSSOTicket);
					serverTransferScheme.setTransferSchemeCredentials(credentials);

					// The local session for the named user is used both to look up the managed
					// directory and later to run the staging task.
					SecuritySession securitySession = LocalAuthenticationServices.getInstance().createLocalSession(userName);

					// retrieve managed directory
					ManagedDirectory managedDirectory = null;
					// The job id is also the identifier of the managed directory that receives the
					// content.
					RetrieveManagedDirectoryTask rmdt = new RetrieveManagedDirectoryTask(new TeamsIdentifier(transferJobId));
					TaskRequest taskRequest = new TaskRequest();
					TaskResult result = rmdt.execute(taskRequest, securitySession);
					managedDirectory = (ManagedDirectory) result.getResultObject();

					ImportJobInfo jobInfo = new ImportJobInfo();
					// The downloaded files go into a "content" sub-directory of this path, and the
					// job XML is written to the path itself.
					String workingAreaPathString = managedDirectory.getFullyQualifiedPath();
					// staging directory for assets
					File assetDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingAreaPathString) + File.separatorChar + "content");
					// Create only if it does not exist
					boolean workingAreaCreated = false;

					// An existing directory is reused, so a repeated job writes into the same
					// staging area.
					if (assetDirectory.exists()) {
						workingAreaCreated = true;
					} else {
						workingAreaCreated = assetDirectory.mkdir();
					}

					if (workingAreaCreated) {
						// Returns null when an asset sub-directory cannot be created, and that
						// case is logged below instead of transferring.
						final List<TransferSchemeFileItem> transferSchemeFileItemList = this.createTransferSchemeFileItemList(transferSchemeFileIdList, assetDirectory);

						if (transferSchemeFileItemList != null) {
							final String importJobId = transferJobId;
							// Initiate file/asset transfer from the relevant transfer server into the TEAMS Working Group
							// in a doPrivileged block.
							boolean filesTransferred = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
								public Boolean run() {
									// The transfer runs through doPrivileged, so it is checked
									// against this class's own permissions rather than those of
									// its callers.
									return processTransferFileItems(serverTransferScheme, transferSchemeFileItemList, importJobId);
								}
							});
							completedTimestamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
							// The status text feeds the completion record. The boolean itself
							// decides whether staging happens.
							String transferStatus = filesTransferred ? "DONE" : "FAILED";
							String jobCompletionLogRecord = String.format(jobCompletionLogRecordFormat, importJobId, createdTimestamp, startedTimestamp, completedTimestamp,
							        transferStatus);
							log.info(jobCompletionLogRecord);
							// Delete the entry from the TRANSFER_JOB table
							this.cleanupTransferJob(importJobId, ds);
							if (filesTransferred) {
								// Create the xml and manifest file and stage the managed directory
								contentStaged = this.generateSupportingFilesAndStageContent(transferJobId, workingAreaPathString, jobInfo, assetDirectory, securitySession,
								        managedDirectory);
							}
						} else {
							log.error("Error preparing list of file items to be transferred for transfer job '" + transferJobId + "'");
						}
					} else {
						log.error("Could not create staging directory '" + assetDirectory.getCanonicalPath() + "' for assets.");
					}
				}
			} catch (TransferSchemeException tse) {
				// Transfer scheme errors, for example from fetching credentials, skip staging, and
				// the job is then reported as not staged.
				log.error("Error transferring content from transfer server for transfer job(" + transferJobId + ")", tse);
			} catch (Throwable th) {
				log.error("Error staging content for transfer job(" + transferJobId + ")", th);
			}

			String infoMessagePrefix = "Content for transferJob(" + transferJobId + ") ";

			// contentStaged is still false whenever any step above failed or was skipped.
			if (contentStaged) {
				log.info(infoMessagePrefix + " marked as staged.");
			} else {
				log.error(infoMessagePrefix + " could not be staged.");
			}
		} else {
			log.error("Could not transfer assets for the import job '" + transferJobId + "'");
		}

	}

	// Turns the bracketed list into DOWNLOAD items, one per entry, each with a local file under
	// workingArea. A failure to sanitize a file name throws BaseTeamsException, and a directory
	// that cannot be created makes the method return null.
	private List<TransferSchemeFileItem> createTransferSchemeFileItemList(String transferSchemeFileIdString, File workingArea) throws BaseTeamsException {
		List<TransferSchemeFileItem> transferSchemeFileItemList = new ArrayList<TransferSchemeFileItem>();
		// Expected format: [directory::fileId::fileName:::directory::fileId::fileName]
		// grab only the internal part without the enclosing brackets
		String transferSchemeFileIdList = transferSchemeFileIdString.substring(1, transferSchemeFileIdString.length() - 1);

		// split the concatenated entries at the delimiter :::
		String[] temp = transferSchemeFileIdList.split(":::");
		// Example: "[dirA::id1::a.jpg:::::id2::b.jpg]" loses its brackets and splits into
		// "dirA::id1::a.jpg" and "::id2::b.jpg". The second entry splits to "", "id2" and "b.jpg",
		// so its file is placed directly in workingArea.
		TransferSchemeFileItem transferSchemeFileItem = null;
		File localFile = null;
		String[] schemaFileDetails = null;
		String schemeFileId = null;
		String schemaDirectory = null;
		String localFileName = null;
		File assetDirectory = null;
		boolean abort = false;

		// Prepare the transfer file items list
		for (String schemaEntry : temp) {
			// For every entry in the transfer scheme item list, transform the file path and prepare a transfer scheme item
			// TransferSchemeFileItem can be initialized with remote filename(SchemeFileId) and local file which is
			// the transformed path on the local system.
			schemaFileDetails = schemaEntry.split("::");
			transferSchemeFileItem = new TransferSchemeFileItem();
			// Each entry needs at least three "::"-separated fields. Index 2, the local file name,
			// is read further down.
			schemaDirectory = schemaFileDetails[0];
			schemeFileId = schemaFileDetails[1];
			transferSchemeFileItem.setSchemeDirectory(schemaDirectory);
			transferSchemeFileItem.setSchemeFileId(schemeFileId);
			// The remote name is set to the file id, while the local file name comes from the
			// third field.
			transferSchemeFileItem.setSchemeFileName(schemeFileId);

			// A non-empty directory field becomes a sub-directory of workingArea, validated
			// against path traversal before it is created.
			if (!schemaDirectory.equals("")) {
				// Create a sub-directory named after the schema directory within the assets directory
				assetDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingArea), FilenameConflictUtils.validateFilenameForPathTraversal(schemaDirectory));
				// An existing sub-directory is reused, so entries sharing one directory are kept.
				boolean created = assetDirectory.mkdir() || assetDirectory.isDirectory();

				// If getCanonicalPath throws here, abort is never set, and the loop goes on to use
				// the directory anyway.
				if (!created) {
					try {
						log.error("Could not create asset sub-directory " + assetDirectory.getCanonicalPath() + ". Aborting transfer!");
						abort = true;
					} catch (IOException ioe) {
						log.warn(ioe);
					}
				}

			} else {
				// An empty directory field puts the file directly in the staging directory.
				assetDirectory = workingArea;
			}

			// Aborting discards every item built so far, because the list is replaced by null
			// after the loop.
			if (abort) {
				break;
			}

			try {
				// The name is sanitized, then validated against path traversal, before it is
				// joined to the directory.
				localFileName = FilenameSanitizer.sanitize(schemaFileDetails[2]);
			} catch (TeamsException e) {
				log.error("An Error occured while sanitizing content filename");
				throw new BaseTeamsException("message.error.common.filename-sanitize", e.getMessage());
			}
			localFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(assetDirectory), FilenameConflictUtils.validateFilenameForPathTraversal(localFileName));
			transferSchemeFileItem.setLocalFile(localFile);
			transferSchemeFileItem.setTransferDirection(TransferSchemeFileItem.TRANSFER_DIRECTION.DOWNLOAD);
			transferSchemeFileItemList.add(transferSchemeFileItem);
		}// end of for loop

		if (abort) {
			transferSchemeFileItemList = null;
		}

		return transferSchemeFileItemList;
	}

	// Returns true only when the listener's final status is DONE. A failure to connect, to create
	// a session or to start the transfer returns false after logging.
	private boolean processTransferFileItems(ServerTransferScheme serverTransferScheme, List<TransferSchemeFileItem> transferItemList, String transferJobId) {
		boolean uploaded = false;
		boolean connected = false;
		boolean sessionCreated = false;
		String sessionId = null;

		try {
			serverTransferScheme.connect();
			connected = true;
			// The returned session id is needed for adding items, starting the transfer and
			// closing the session.
			sessionId = serverTransferScheme.createSession(null);
			sessionCreated = true;
			// add transfer scheme file item list
			serverTransferScheme.addTransferSchemeFileItemList(transferItemList, sessionId);

			// The listener must be registered before startTransfer so that a DONE or FAILED event
			// is not lost.
			StatusHolder sh = new StatusHolder();
			TransferSchemeListener uil = new TransferSchemeListener(sh);
			serverTransferScheme.setTransferSchemeStatusListener(uil);

			// After starting, the loop below polls the holder every five seconds and waits until
			// the listener has seen DONE or FAILED.
			serverTransferScheme.startTransfer(sessionId);

			// Wait for transfer to complete
			while (sh.getStatus() == false) {
				try {
					Thread.currentThread().sleep(5000);
				} catch (InterruptedException ie) {
					// An interrupted sleep is only logged, and polling continues.
					log.error("", ie);
				}
			}

			// Any final status other than DONE, including FAILED, counts as a failed transfer.
			if (uil.getFinalStatus() == StatusEvent.TRANSFER_STATUS.DONE) {
				log.info("Content Staged for Import Job #" + transferJobId);
				uploaded = true;
			} else {
				log.warn("Failed to stage some/all files for Import Job #" + transferJobId);
				uploaded = false;
			}
		} catch (StartTransferFailedException ex) {
			log.error("Failed to start transfer.", ex);
		} catch (SessionCreationFailedException ex) {
			log.error("Failed to create a transfer scheme session.", ex);
		} catch (ConnectionFailedException ex) {
			log.error("Failed to connect to the transfer scheme server.", ex);
		} catch (Throwable th) {
			log.error("Unexpected Exception while undertaking transfer.", th);
		} finally {
			// Closing the session and disconnecting are both attempted only when a session was
			// created, and errors from either are ignored.
			if (sessionCreated) {
				try {
					serverTransferScheme.closeSession(sessionId);
				} catch (Exception exp) {
				}
				if (connected) {
					try {
						serverTransferScheme.disconnect();
					} catch (Exception exp) {
					}
				}
			}
		}
		return uploaded;
	}

	// Fills jobInfo with the job's XML path and manifest, builds a ContentBean from the asset
	// directory and updates the content. Returns true only when no bad files are reported and the
	// staging task has run. Any exception is logged and gives false.
	private boolean generateSupportingFilesAndStageContent(String transferJobId, String workingAreaString, ImportJobInfo jobInfo, File assetDirectory, SecuritySession securitySession,
	        ManagedDirectory managedDirectory) {
		boolean contentStaged = false;
		StringBuilder importFileName = new StringBuilder();
		importFileName.append(transferJobId);
		importFileName.append(".xml");
		String jobWorkingDirectory = workingAreaString;
		jobInfo.setJobId(transferJobId);
		// The job XML is named after the job id, for example job 42 gives 42.xml in the working
		// area. The same absolute path serves as both the local and the server XML file.
		File xmlFile = new File(jobWorkingDirectory, transferJobId + ".xml");
		jobInfo.setLocalWorkingArea(jobWorkingDirectory);
		jobInfo.setLocalXmlFile(xmlFile.getAbsolutePath());
		jobInfo.setServerXmlFile(xmlFile.getAbsolutePath());
		jobInfo.setServerDelimiter(File.separator);
		// A manifest inside the content directory takes precedence, and the working area root is
		// the fallback.
		File manifestFile = new File(assetDirectory, "manifest.xml");
		if (!manifestFile.exists()) {
			manifestFile = new File(jobWorkingDirectory, "manifest.xml");
		}
		jobInfo.setUploadManifestFile(manifestFile);
		jobInfo.setAssetDirectory(assetDirectory);

		// The creator acts on behalf of the user of the local session.
		ImportXMLInfoSetCreator xmlInfoSetCreator = new ImportXMLInfoSetCreator(jobInfo, securitySession.getUserId().asString());
		try {
			// update content on import
			log.debug("Updating content...");
			ContentBean contentBean = new ContentBeanFactory().buildContentBeanFromXml(jobInfo.getAssetDirectory(), manifestFile);	
			
			Vector badFiles = xmlInfoSetCreator.updateContent(contentBean);
			// A non-empty list means some files are bad or missing, so the directory is not marked
			// staged and only their names are logged.
			if (badFiles.isEmpty()) {
				// update working area content status
				ContentStagedTask contentStagedTask = new ContentStagedTask(managedDirectory.getManagedDirectoryId());
				TaskRequest taskRequest = new TaskRequest();
				contentStagedTask.execute(taskRequest, securitySession);
				contentStaged = true;
				log.debug("Content updated.");
			} else {
				StringBuilder builder = new StringBuilder("List of bad/missing files:");
				for (Object fileName : badFiles) {
					builder.append(" ").append(fileName);
				}
				log.error("Bad files found for import job: " + transferJobId + "; [ " + builder.toString() + "]");
				contentStaged = false;
			}
		} catch (Exception exp) {
			log.error("", exp);
		}

		return contentStaged;
	}

	// Deletes the job's TRANSFER_JOB row in its own transaction. Errors are only logged, and the
	// transaction is rolled back unless the delete completed.
	private void cleanupTransferJob(String importJobId, DataSource ds) {
		Connection con = null;
		PreparedStatement pstmt = null;
		this.startTransaction();
		// Starts as true, so any failure before the update completes ends in rollback.
		boolean rollback = true;

		try {
			con = ds.getConnection();
			pstmt = con.prepareStatement("DELETE FROM TRANSFER_JOB WHERE IMPORT_JOB_ID=?");
			pstmt.setString(1, importJobId);
			pstmt.executeUpdate();
			rollback = false;
		} catch (SQLException sqlException) {
			log.error("Failed to cleanup the transfer job '" + importJobId + "'");
		} catch (Throwable th) {
			log.error("Unexpected error while cleaning up the transfer job.", th);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception exp) {
					log.warn(exp);
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception exp) {
					log.warn(exp);
				}
			}

			// The transaction is ended after the statement and connection are closed.
			this.closeTransaction(rollback);
		}
	}

	// Transaction helper functions to work with UserTransaction object.
	// Since we are using bean managed transactions, we have to manually start, commit and
	// rollback transactions.
	private void startTransaction() {
		// A failure to begin is only logged, and the caller goes on with its database work.
		UserTransaction ut = mdc.getUserTransaction();
		try {
			ut.begin();
		} catch (SystemException ex) {
			log.warn("Could not begin transaction.", ex);
		} catch (NotSupportedException ex) {
			log.warn(ex);
		}

	}

	// Rolls back when asked, and otherwise commits. A failed commit is logged as an error and a
	// SystemException as a warning, so no failure reaches the caller.
	private void closeTransaction(boolean rollback) {
		UserTransaction ut = mdc.getUserTransaction();
		try {
			if (rollback) {
				ut.rollback();
			} else {
				try {
					ut.commit();
				} catch (Exception exp) {
					log.error("", exp);
				}

			}
		} catch (SystemException ex) {
			log.warn("Could not end transaction.", ex);
		}
	}

	// Translates scheme status events into a final status and releases the polling loop in
	// processTransferFileItems.
	private class TransferSchemeListener implements TransferSchemeStatusListener {

		private StatusHolder statusHolder;
		/**
		 * Written before the holder flag is set and read only after the flag is seen as true, so
		 * the synchronized holder makes this value visible to the polling thread.
		 */
		private StatusEvent.TRANSFER_STATUS finalStatus;

		public TransferSchemeListener(StatusHolder statusHolder) {
			this.statusHolder = statusHolder;
		}

		@Override
		public void statusUpdate(StatusEvent se) {
			switch (se.getTransferStatus()) {
			// The transfer to the Working Area was successful
			case DONE:
				// DONE and FAILED both end the wait, and finalStatus records which of them
				// occurred.
				this.setFinalStatus(StatusEvent.TRANSFER_STATUS.DONE);
				this.statusHolder.setStatus(true);
				break;
			// The transfer to the Working Area failed
			case FAILED:
				this.setFinalStatus(StatusEvent.TRANSFER_STATUS.FAILED);
				this.statusHolder.setStatus(true);
				break;
			// Every other status is ignored, and the polling loop keeps waiting.
			default:
				break;
			}

		}

		public StatusEvent.TRANSFER_STATUS getFinalStatus() {
			return this.finalStatus;
		}

		public void setFinalStatus(StatusEvent.TRANSFER_STATUS finalStatus) {
			this.finalStatus = finalStatus;
		}
	}

	// Completion flag shared between the listener and the polling loop.
	private class StatusHolder {
		private boolean status;

		/**
		 * Synchronized so that a value set by statusUpdate from whichever thread delivers events
		 * is seen by the loop that reads it.
		 */
		public synchronized boolean getStatus() {
			return status;
		}

		public synchronized void setStatus(boolean status) {
			this.status = status;
		}
	}
}
