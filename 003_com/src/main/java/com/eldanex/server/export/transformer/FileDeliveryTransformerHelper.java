package com.eldanex.server.export.transformer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.ZipUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.transfer.StatusEvent;
import com.eldanex.transfer.TransferSchemeAuthenticationFailedException;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeException;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transfer.TransferSchemeManager;
import com.eldanex.transfer.TransferSchemeStatusListener;
import com.eldanex.transfer.server.ServerTransferScheme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileDeliveryTransformerHelper {
	private static final Log log = LogFactory.getLog(FileDeliveryTransformerHelper.class);
	
	/** Get all files directly contained in the managed directory and add them to a zip file in that
	 * directory, reusing an existing zip file there or creating one if none exists.
	 * @param managedDirectoryId
	 * @param zipFileName
	 * @param serverPluginResources
	 * @return the zip file, or null if the directory could not be used
	 * @throws BaseTeamsException 
	 */
	public static File createZipFileForDownload(TeamsIdentifier managedDirectoryId, String zipFileName, ServerPluginResources serverPluginResources) throws BaseTeamsException {
		log.trace(">> createZipFileForDownload"); 
		File zipFile = null;
		RetrieveManagedDirectoryTask retManagedDir = new RetrieveManagedDirectoryTask(managedDirectoryId);
		// retManagedDir was just built with new and can never be null here, so this branch always
		// runs.
		if (retManagedDir != null) {
			TaskResult<ManagedDirectory> dir = retManagedDir.execute(new TaskRequest(serverPluginResources.getStorageContext()), serverPluginResources.getSecuritySession());
			//get directory path
			File file = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dir.getResultObject().getFullyQualifiedPath()));
           
			//is it a directory?
			if (file.isDirectory() && file.isAbsolute()) {
				//get all items in the directory
				File[] filesContained = file.listFiles();
				// The first entry with a zip extension, compared without regard to case, becomes
				// the target and the scan stops there. Which one wins among several depends on the
				// order listFiles returns, and that order is not guaranteed.
				for (File subFile : filesContained) {
					//If file is already a ZIP, use it as the destination zip file
					String ext = FilenameUtils.getExtension(subFile.getName());
					if (ext.equalsIgnoreCase("zip")) {
						zipFile = subFile;
						break;
					}
				}
				//or else, create one yet
				if (filesContained.length >= 1) {
					
                    List<File> addingFilesToZip = new ArrayList<File>();
					if (zipFile ==null) {
						
						// Both the directory path and the caller's zip name go through the
						// traversal checks. This keeps a name such as "../x.zip" from placing the
						// archive outside the managed directory.
						zipFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dir.getResultObject().getFullyQualifiedPath()) , FilenameConflictUtils.validateFilenameForPathTraversal(zipFileName));
						log.debug("Zip file is not found and hence it is created as "+zipFile.getAbsolutePath()+" zipFileName : "+zipFileName+" "+zipFile.exists()+" "+ zipFile.isFile());
					}
					else {
						log.debug("Zip file is found as "+zipFile.getAbsolutePath());
					}
					//collect all files except the zip file itself
					for(File subFile : filesContained) {
						// The target zip is left out of its own input list. Without this, an
						// existing zip would be fed into itself, and so would a newly named zip
						// that already exists in the folder.
						if (!subFile.equals(zipFile)) {
							addingFilesToZip.add(subFile);
						}
					}
					//add files into ZIP
					try {
						if (!addingFilesToZip.isEmpty()) {
							boolean result = ZipUtils.addFilesToZip(addingFilesToZip, zipFile, null, null);
				
							//result
							if (!result) {
								log.error("Adding files ("+addingFilesToZip.size()+") into ZIP "+zipFile.getAbsolutePath()+", result is false, hence it may not contain all items...");
							}
						}
					}
					catch (IOException ioe) {
						// A failed zip step fails the delivery instead of handing on a partial or
						// missing zip file.
						log.error("Adding files ("+addingFilesToZip.size()+") into ZIP "+zipFile.getAbsolutePath()+" is failed, hence it may not contain all items...");
						throw new BaseTeamsException("message.error.transformer.failed", "Unable to add files into ZIP "+zipFile.getAbsolutePath()+": "+ioe, ioe);
					}

				}
			}
			log.trace("<< createZipFileForDownload"); 
		}
		return zipFile;
	}
	
	/**
	 * This method checks and performs export with alternate transfer scheme
	 * 
	 * @param zipFile
	 * @param deliveryInfo
	 * @param valueMap 
	 * @param session
	 * @throws BaseTeamsException
	 */
	public static void checkAndPerformAlternateTransferSchemeForDownload(File zipFile, Map<String, String> deliveryInfo, Map<Integer, String> valueMap, SecuritySession session) throws BaseTeamsException {
		log.trace(">> checkAndPerformAlternateTransferSchemeForDownload");
		boolean useDefault = true;
		
		// gather necessary info to see if transfer scheme could be configured to use
		Map<Object, Object> transferInfo = gatherTransferInfo(zipFile, session);
		// The manager picks a scheme from the size, user, domain and ticket in transferInfo. Index
		// 0 holds the scheme name, and indexes 1 to 3 feed the credentials in
		// performExportUsingAlternateTransferScheme.
		String[] transferSchemeInfo = TransferSchemeManager.getInstance().getTransferSchemeInfo(transferInfo);
		
		String transferSchemeToUse = transferSchemeInfo[0];
		if (!transferSchemeToUse.equals("HTTP")) {
			log.debug("Alternate transfer scheme is configured and being used for download.");
			// With a false flag this is a plain download, not an email share. A fallback result
			// leaves useDefault true, so the HTTP path applies.
			boolean fallback = performExportUsingAlternateTransferScheme(transferSchemeInfo, zipFile, false, deliveryInfo, valueMap, session);
			if (!fallback) {
				useDefault = false;
			}
		}
		
		// use default (HTTP) transfer scheme
		if (useDefault) {
			log.debug("Using default transfer scheme (HTTP) for export.");
		}
		log.trace("<< checkAndPerformAlternateTransferSchemeForDownload");
	}
	
	/**
	 * This method gathers transfer info to be used for transfer scheme configuration selection.
	 * 
	 * @param zipFile
	 * @param securitySession
	 * @return the transfer info
	 */
	private static Map<Object, Object> gatherTransferInfo(File zipFile, SecuritySession securitySession) {
		Map<Object, Object> transferInfo = new HashMap<Object, Object>();
		// gather total size of files
		long fileSize = zipFile.length();
		
		// gather user info
		String userLoginName = securitySession.getLoginName();
		String userDomainName = securitySession.getDomainName();
		// gather otmm sso ticket as well
		String otmmSSOTicket = securitySession.getOtdsValidatedOTMMTicket();
		
		// store export number of files
		transferInfo.put("NUMBER_OF_FILES_FOR_TRANSFER", 1);
		// store total size
		transferInfo.put("TOTAL_TRANSFER_SIZE", fileSize);
		// store user name
		transferInfo.put("USER_ID", userLoginName);
		// store domain name
		transferInfo.put("DOMAIN", userDomainName);
		// store ticket
		transferInfo.put("OTMM_SSO_TICKET", otmmSSOTicket);

		return transferInfo;
	}
	
	/**
	 * This method performs actual file delivery using configured transfer scheme.  If however any exceptions are encountered or the transfer schemes final status was not Done, a fallback will be needed.
	 * 
	 * @param transferSchemeInfo - scheme, username, domain and password info for transfer scheme.
	 * @param zipFile - file to be delivered.
	 * @param isEmailDownload
	 * @param deliveryInfo
	 * @param valueMap
	 * @param session
	 * @return - true if exceptions/failures were encountered and false if successful (fallback to default HTTP otherwise).
	 * @throws BaseTeamsException
	 */
	public static boolean performExportUsingAlternateTransferScheme(String[] transferSchemeInfo, File zipFile, boolean isEmailDownload, Map<String, String> deliveryInfo, Map<Integer, String> valueMap, SecuritySession session) throws BaseTeamsException {
		// The return value is inverted: true means the caller must fall back to HTTP, and false
		// means the alternate scheme finished with DONE.
		log.trace(">> performExportUsingAlternateTransferScheme");
		boolean fallback = false;
		StringBuilder sb = null;
		
		// FOR SHARE ASSET
		StringBuilder emailURL = null;
		
		// create message to potentially be used for info log
		String message = null;
		
		// transfer session id
		String transferSessionId = null;
		
		ServerTransferScheme serverTransferScheme = null;
		String transferSchemeToUse = transferSchemeInfo[0];
		try {
			
			// setup alternate transfer scheme use
			TransferSchemeCredentials credentials = new TransferSchemeCredentials(transferSchemeInfo[1], transferSchemeInfo[2], transferSchemeInfo[3]);
			
			serverTransferScheme = TransferSchemeManager.getInstance().getServerTransferScheme(transferSchemeToUse);
			serverTransferScheme.setTransferSchemeCredentials(credentials);
			serverTransferScheme.connect();
			
			// create a session id
			if (isEmailDownload) {
				// NOTE: need to pass properties in to create session to signal it is an EMAIL DOWNLOAD
				Map<String, String> contextData = new HashMap<String, String>();
				// These context entries mark the session as an email download. Index 4 of valueMap
				// is read as the recipient addresses.
				contextData.put("EMAIL_DOWNLOAD", "Y");
				contextData.put("RECIPIENT_EMAIL_ADDRESSES", valueMap.get(4));
				contextData.put("NO_OF_DAYS_TO_EXPIRE", deliveryInfo.get("NO_OF_DAYS_TO_EXPIRE"));
				
				transferSessionId = serverTransferScheme.createSession(contextData);
			}
			else {
				transferSessionId = serverTransferScheme.createSession(null);
			}
			
			// create list of transfer scheme file items
			List<TransferSchemeFileItem> fileItemList = createTransferSchemeFileItemList(new File[] {zipFile });
			
			serverTransferScheme.addTransferSchemeFileItemList(fileItemList, transferSessionId);
			
			// create holder for status and listen for status events
			StatusHolder statusHolder = new StatusHolder();
			TransferSchemeListener listener = new TransferSchemeListener(statusHolder);

			serverTransferScheme.setTransferSchemeStatusListener(listener);
			
			// startTransfer returns before the transfer finishes. Status comes back through the
			// listener registered just above, so the listener has to be set before this call.
			serverTransferScheme.startTransfer(transferSessionId);
			
			// wait for final status
			while(!statusHolder.getStatus())
			{
				try {
					Thread.currentThread();
					Thread.sleep(5000L);
				} catch (InterruptedException ie) {
					// An interrupt ends the wait, keeps the flag set and leads to a fallback.
					log.error("", ie);
					Thread.currentThread().interrupt();
					break;
				}
			}
			
			// if completed successfully, set file delivery info
			if (listener.getFinalStatus() == StatusEvent.TRANSFER_STATUS.DONE) {
				// reset file delivery info
				List<TransferSchemeFileItem> transferSchemeFileItemList = serverTransferScheme.getTransferSchemeFileItems(transferSessionId);
				sb = new StringBuilder("TransferSchemeFileIds=[");
				String transferSchemeFileId = null;
				String transferSchemeDirectory = null;
				
				//For http, deliverInfo value remains same. No need to append any thing here
				if (!serverTransferScheme.getSchemeName().equals("HTTP"))
				{
					for (TransferSchemeFileItem transferSchemeFileItem : transferSchemeFileItemList) {
							transferSchemeFileId = transferSchemeFileItem.getSchemeFileId();
							transferSchemeDirectory = transferSchemeFileItem.getSchemeDirectory();
							// Each entry has the form directory::fileId::fileName, and entries are
							// joined by ":::". For example, two items give
							// "TransferSchemeFileIds=[d::1::a.zip:::d::2::b.zip]".
							sb.append(transferSchemeDirectory).append("::").append(transferSchemeFileId).append("::").append(transferSchemeFileItem.getSchemeFileName()).append(":::");
					}
					if (transferSchemeFileItemList.size() > 0) {
						// delete last 3 characters from string (triple colon entry separator)
						sb.delete(sb.length() - 3, sb.length());
						sb.append(']');
					}
					else {
						sb.append(']');
					}
				}
				else
				{
					sb.append(']');
				}
				if (isEmailDownload) {
					emailURL = new StringBuilder();
					List<String> urls = serverTransferScheme.getStagedURLs(transferSessionId);
					for (String url : urls) {
						emailURL.append(url);
						emailURL.append("\n");
					}
				}
				
			}
			else {
				fallback = true;
			}
		}
		catch(TransferSchemeAuthenticationFailedException tsae) {
			fallback = true;
			message = String.format("Authentication failed for otmm user %s@%s to transfer scheme %s. Suggesting default transfer scheme for use.", session.getLoginName(), session.getDomainName(), transferSchemeInfo[0]);
			log.info(message, tsae);
		}
		catch(TransferSchemeException tse) {
			fallback = true;
			log.info(tse.getMessage(), tse);
		}
		catch (Throwable t) {
			fallback = true;
			log.info(t.getMessage(), t);
		}
		finally {
			if (serverTransferScheme != null) {
				try {
					// The connection is closed on every path once a scheme was obtained. A failure
					// during disconnect is only logged, so it cannot hide the result.
					serverTransferScheme.disconnect();
				}
				catch (Throwable t) {
	        		log.warn("unable to disconnect transfer scheme: " + serverTransferScheme.getSchemeName());
				}
			}
		}
		
		// place necessary info needed for marking delivery as successful
		if (!fallback) {
			deliveryInfo.put("TRANSFER_SCHEME", transferSchemeToUse);
			deliveryInfo.put("TRANSFER_SCHEME_FILE_POINTER", sb.toString());
			if (isEmailDownload) {
				deliveryInfo.put("SHARE_ASSET_EMAIL_URL", emailURL.toString());
			}
		}
		

		log.trace("<< performExportUsingAlternateTransferScheme");
		return fallback;
	}
	
	private static List<TransferSchemeFileItem> createTransferSchemeFileItemList(File[] downloadFiles) {
		List<TransferSchemeFileItem> fileItemList = new ArrayList<TransferSchemeFileItem>();
		for (File downloadFile : downloadFiles) {
			TransferSchemeFileItem uploadFileItem = new TransferSchemeFileItem();
			uploadFileItem.setLocalFile(downloadFile.getAbsoluteFile());	
			uploadFileItem.setSchemeFileName(downloadFile.getName());
			uploadFileItem.setTransferDirection(TransferSchemeFileItem.TRANSFER_DIRECTION.UPLOAD);
			// An empty scheme directory stores the zip at the scheme's default location, under its
			// own file name.
			uploadFileItem.setSchemeDirectory("");
			fileItemList.add(uploadFileItem);
		}
		return fileItemList;
	}
	
	/**
	 * This class is simply used to determine once and for all what the final transfer status of the alternate transfer scheme is (DONE, FAILED, etc..)
	 */
	private static class TransferSchemeListener implements TransferSchemeStatusListener {
		private StatusHolder statusHolder;
		private StatusEvent.TRANSFER_STATUS finalStatus;
		public TransferSchemeListener(StatusHolder statusHolder) {
			this.statusHolder = statusHolder;
		}
		/* (non-Javadoc)
		 * @see com.eldanex.transfer.TransferSchemeStatusListener#statusUpdate(com.eldanex.transfer.StatusEvent)
		 */
		public void statusUpdate( StatusEvent se )
		{		
			// Only DONE and FAILED are final. Progress and other statuses are ignored, so the wait
			// loop keeps waiting. The final status is recorded before the flag is set, so the
			// poller reads it after seeing true.
			switch(se.getTransferStatus()) {
				case DONE:
					setFinalStatus(StatusEvent.TRANSFER_STATUS.DONE);
					statusHolder.setStatus(true);
					break;
				case FAILED:
					setFinalStatus(StatusEvent.TRANSFER_STATUS.FAILED);
					statusHolder.setStatus(true);
					break;			
				default:
					break;
			}
		}
		public StatusEvent.TRANSFER_STATUS getFinalStatus() {
			return finalStatus;
		}
		public void setFinalStatus(StatusEvent.TRANSFER_STATUS finalStatus) {
			this.finalStatus = finalStatus;
		}
	}
	
	/**
	 * Synchronized holder for the flag that signals the transfer has reached a final status.
	 */
	private static class StatusHolder {
		private boolean status;
		/**
		 * The listener sets this flag on the transfer scheme's thread while the export thread
		 * polls it. Synchronizing both accessors makes the update visible to the poller.
		 */
		public synchronized boolean getStatus() {
			return status;
		}

		public synchronized void setStatus(boolean status) {
			this.status = status;
		}
	}
}
