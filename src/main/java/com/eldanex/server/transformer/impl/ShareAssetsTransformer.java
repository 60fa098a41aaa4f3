package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.MessageKeyCatalog;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.transformer.FileDeliveryTransformerHelper;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.server.manageddirectory.task.UpdateManagedDirectoryTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.transformer.ManagedDirectoryTranformer;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.server.transformer.Transformer;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeManager;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TForwardEmail;

/**
 * Managed directory transformer that shares assets by email with a download link.
 */
public class ShareAssetsTransformer implements ManagedDirectoryTranformer,Transformer {

	private Map<Integer, String> valueMap;
	private TransformerInfo info;
	private static final Log log = LogFactory.getLog(ShareAssetsTransformer.class);
	
	@Override
	public ManagedDirectoryTransformerResult executeTransformer(
			TeamsIdentifier managedDirectoryId,
			TransformerInstance transformerInstance,
			ServerPluginResources serverPluginResources
			) throws BaseTeamsException
		{
		
		log.trace(">> executeTransformer");
		// Copies the defaults built by initialize, so instance values apply to this call only.
		Map<Integer, String> valueMap = new HashMap<Integer, String>(getValueMap()); 
		String daysAvailable = null;
		for(TransformerInstanceValue value : transformerInstance.getAttributeValues())
		{
			 valueMap.put(value.getArgumentNumber(), value.getValue());
		}
		ManagedDirectoryTransformerResult namedLocationTransformerResult= new ManagedDirectoryTransformerResult();
		namedLocationTransformerResult.setManagedDirectoryId(managedDirectoryId);
 
			try	{
				SecuritySession securitySession=serverPluginResources.getSecuritySession();
			transformerInstance.getAttributeValues();
			
			
			   ManagedDirectory managedDirectory=getManagedDirectory(managedDirectoryId,securitySession,serverPluginResources.getStorageContext());
			   // Argument 1 is the number of days until expiry; a missing or non-numeric value
			   // throws and is reported as a failed result.
			   daysAvailable = valueMap.get(1);
				Integer days = Integer.parseInt(daysAvailable);
				Calendar experation = Calendar.getInstance();
				experation.add(Calendar.DATE, days);
				managedDirectory.setExpiration(experation);
				// Sharing by email leaves the directory itself not downloadable; access goes
				// through the link instead.
				managedDirectory.setDownloadable(false);			
				UpdateManagedDirectoryTask updateManagedDirectoryTask = new UpdateManagedDirectoryTask(managedDirectory);
				TaskRequest request=new TaskRequest(serverPluginResources.getStorageContext());
				updateManagedDirectoryTask.execute(request,securitySession);
				namedLocationTransformerResult.setTransformationSuccessful(true);
				}
			catch(Exception e)
				{
				namedLocationTransformerResult.setTransformationSuccessful(false);
				namedLocationTransformerResult.setTransformationErrorMessageKey("Failed to set Expiration Date of Managed Directory.");
				return namedLocationTransformerResult;
				}
			// The zip and email steps run only when the expiration update above succeeded;
			// argument 2 names the zip file.
			String zipFileName = valueMap.get(2); 
			File zipFile=FileDeliveryTransformerHelper.createZipFileForDownload(managedDirectoryId, zipFileName, serverPluginResources);	 
			// When no zip file is produced, no email is sent and deliveryInfo is not set on the
			// result.
			if(zipFile!=null && zipFile.exists())
					{
						Map<String,String> deliveryInfo = new HashMap<String,String>();	
						deliveryInfo.put("NO_OF_DAYS_TO_EXPIRE", daysAvailable);
						executeTransferScheme(zipFile, deliveryInfo, valueMap, serverPluginResources.getSecuritySession());	
						namedLocationTransformerResult.setDeliveryInfo(deliveryInfo);	  
					}
			log.trace("<< executeTransformer");
			return namedLocationTransformerResult;
			}

			
	/**
	 * This method uploads the zipped file to the configured alternate transfer scheme which provides a URL for the file on the transfer server. 
     * 
	 * And sends an email with this URL and other relevant information provided by the user through the transformer UI.
	 * 
	 * @param zipFile The zipped File.
	 * 
	 * @param deliveryInfo The delivery information.
	 * @throws BaseTeamsException 
	 */
	public void executeTransferScheme(File zipFile, Map<String,String> deliveryInfo, Map<Integer, String> valueMap, SecuritySession session)  throws BaseTeamsException {

		try
			{
				boolean isSuccess = true;

				// get alternate transfer scheme name
				String[] transferSchemes = TransferSchemeManager.getInstance().getTransferSchemes();
				// [0] is the default transfer scheme and [1] is the first alternate transfer scheme
				String transferSheme = "";
				// Index 0 is the default scheme; at least two schemes must exist, otherwise the
				// upload fails with an error.
				if(transferSchemes != null && transferSchemes.length > 1)
					{
						transferSheme = transferSchemes[1];
	
						// get alternate file transfer scheme credentials
						TransferSchemeCredentials credentials = TransferSchemeManager.getInstance().getTransferSchemeCredentials(transferSheme, session.getLoginName() , 
								session.getDomainName() , session.getOtdsValidatedOTMMTicket());
	
						// Transfer scheme credentials array
						String[] transferSchemeInfo = {transferSheme, credentials.getUserId() , credentials.getDomain() , credentials.getAuthenticationToken() };
						
						// upload to transfer scheme
						boolean isFailed  = FileDeliveryTransformerHelper.performExportUsingAlternateTransferScheme(transferSchemeInfo, zipFile, true, deliveryInfo, valueMap, session);

						///send email
						if(!isFailed && deliveryInfo != null)
                       {
						//get file identifier           
                      String emailURL=deliveryInfo.get("SHARE_ASSET_EMAIL_URL");
                      // The helper fills SHARE_ASSET_EMAIL_URL into deliveryInfo; without it no
                      // email can be sent.
                      if(emailURL!=null)
						sendEmail(emailURL, valueMap);
						else
							{
									log.error("Unable to get transfer scheme file identified to send email.");
									isSuccess = false;
							}
	
                      	}
					else 
						{
							log.error("Unable to upload content from OTMM to alternate transfer scheme server for Email download.");
							isSuccess = false;
						}
					} 
				else 
					{
						log.error("Unable to find alternate transfer scheme details for sharing asets.");
						isSuccess = false;
					}
				
				
				if(!isSuccess){
					throw new BaseTeamsException(MessageKeyCatalog.SHARE_ASSET_UPLOAD_FAIL, "Upload failed to share assets via Email by using transfer scheme " + transferSheme);
				}
			}
			catch(Throwable t) {
				// Every failure, including the exception thrown just above, is rewrapped with the
				// same message key.
				throw new BaseTeamsException(MessageKeyCatalog.SHARE_ASSET_UPLOAD_FAIL, t.getMessage(), t);
			}
	}
	/**
	 * This method sends email to the specified list of recipients with the Zip file URL  
	 * @param url
	 * @throws BaseTeamsException 
	 */
	private void sendEmail(String url, Map<Integer, String> valueMap) throws BaseTeamsException {

		// get value for the parameters passed from the UI
		String toAddress = valueMap.get(4);
		String fromAddress = valueMap.get(3);
		String ccAddress = valueMap.get(5);
		String replyToAddr = valueMap.get(6);
		String subject = valueMap.get(7);
		String body = valueMap.get(8);
		
		// modify the body to add URL separated by new line
		body = body + "\n\n" + url;
		Integer DAYS_KEY = new Integer(1);
		String expiryString = "Note: This link will be accessible only for " + valueMap.get(DAYS_KEY) + " days.";
		body = body + "\n" + expiryString;

		String serverName = valueMap.get(9);

		// set params in the TForwardEmail object and send the email
		TForwardEmail fEmail = new TForwardEmail();
		fEmail.setDestination(toAddress);
		fEmail.setCCDestination(ccAddress);
		fEmail.setReplyToDestination(replyToAddr);
		fEmail.setFrom(fromAddress);
		fEmail.setSubject(subject);
		fEmail.setBody(body);
		fEmail.setServer(serverName);
		fEmail.send();

	}
			
	/**
	 * Initialize the transformer.
	 * 
	 * @param info
	 *        The transformer configuration settings.
	 * @param configurationAttributesMap
	 *        The configuration attributes map key is Configuration attribute
	 *        argument number and value is System setting id.
	 */
	@Override
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
		this.info = info;
		
		// Fills the defaults keyed by argument number; executeTransformer needs this to have run
		// first, or it fails on a null map.
		valueMap = new HashMap<Integer, String>();

		for(TransformerArgument value: info.getArguments()) {
			valueMap.put(value.getArgumentNumber(), value.getArgumentOption());
		}
	}
	
	
	 /**
     * Protected method to get object of managed directory.
     * 
     * @param managedDirectoryId
     *        The managed directory id.
     * @param securitySession
     *        The security security session.
     * @param storageContext
     *        The storage context.
     */
	protected ManagedDirectory getManagedDirectory(TeamsIdentifier managedDirectoryId,
			SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException	{
		RetrieveManagedDirectoryTask retrieveManagedDirectory =
				new RetrieveManagedDirectoryTask(managedDirectoryId);
		TaskRequest request=new TaskRequest(storageContext);
		TaskResult taskResult =retrieveManagedDirectory.execute(request
			,securitySession);
		// The cast assumes the retrieve task returns a ManagedDirectory.
		ManagedDirectory managedDirectory = (ManagedDirectory) taskResult.getResultObject();
		return managedDirectory;
	}
	
	
	public Map<Integer, String> getValueMap() {
		return valueMap;
	}

	public TransformerInfo getTransformerInfo() {
		return info;
	}	
	
}
