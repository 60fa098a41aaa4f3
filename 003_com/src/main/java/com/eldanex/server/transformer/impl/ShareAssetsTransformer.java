/*
 * Applies a configured sharing action to a managed directory: it sets the directory's expiration a
 * number of days ahead and turns off downloading. It then zips the directory's assets, uploads the
 * zip through an alternate transfer scheme, and emails the resulting link. Configuration lives in
 * one integer-keyed map. initialize fills the map with argument defaults, executeTransformer
 * overlays the instance's values on it, and sendEmail later reads the same map, so initialize must
 * run before executeTransformer. The expiration update either succeeds or yields a failed result;
 * upload and email problems surface as BaseTeamsException instead.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.services.ManagedDirectoryServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.MessageKeyCatalog;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.export.transformer.FileDeliveryTransformerHelper;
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

public class ShareAssetsTransformer implements ManagedDirectoryTranformer, Transformer
	{
	private ManagedDirectoryServices _managedDirectoryServices;
	/**
	 * Holds argument values keyed by argument number: 1 days, 2 zip name, 3 from, 4 to, 5 cc, 6
	 * reply-to, 7 subject, 8 body, 9 mail server. It stays null until initialize runs.
	 */
	private Map<Integer, String> valueMap;
	private TransformerInfo info;

	private static final Log log = LogFactory.getLog(ShareAssetsTransformer.class);
	
	 /**
	  * Returns a failed result only when the expiration update fails. A missing zip still returns
	  * success without delivery info, while upload or email failures propagate as exceptions.
	  */
	 public ManagedDirectoryTransformerResult executeTransformer(TeamsIdentifier managedDirectoryId,
				TransformerInstance transformerInstance, ServerPluginResources serverPluginResources) throws BaseTeamsException 
		   {
             
			log.trace(">> executeTransformer");
			
			// This is the field map itself, not a copy. The puts below therefore persist across
			// calls, and a value set by an earlier instance remains for any argument a later
			// instance does not supply.
			Map<Integer,String>valueMap = getValueMap();
			String daysAvailable = null;
			

			for(TransformerInstanceValue value : transformerInstance.getAttributeValues())
			   {
				valueMap.put(value.getArgumentNumber(), value.getValue());
			   }
			
			// Set a default Result object (for failures).
			final ManagedDirectoryTransformerResult namedLocationTransformerResult = new ManagedDirectoryTransformerResult();
			namedLocationTransformerResult.setManagedDirectoryId(managedDirectoryId);

		/**
		 * SET Expiration Date for Managed Directory
		 */
		try
		{
			SecuritySession securitySession = serverPluginResources.getSecuritySession();
			transformerInstance.getAttributeValues();

			ManagedDirectory managedDirectory = getManagedDirectory(managedDirectoryId, securitySession);

			// Argument 1 is the day count; a null or non-numeric value throws
			// NumberFormatException, which the catch below turns into a failed result instead of
			// throwing it.
			daysAvailable = valueMap.get(1);
			Integer days = Integer.parseInt(daysAvailable);

			Calendar experation = Calendar.getInstance();
			// For example, days "7" moves the current date and time forward seven calendar days
			// before it is stored as the expiration.
			experation.add(Calendar.DATE, days);
			managedDirectory.setExpiration(experation);
			managedDirectory.setDownloadable(false);

			getManagedDirectoryServices().updateManagedDirectory(managedDirectory, securitySession);
			 namedLocationTransformerResult.setTransformationSuccessful(true);
		} catch (Exception e)
		{
			// Failure here is recorded and the failed result is returned; the zip and email steps
			// below are skipped.
			namedLocationTransformerResult.setTransformationSuccessful(false);
			namedLocationTransformerResult.setTransformationErrorMessageKey("Failed to set Expiration Date of Managed Directory.");
			log.error("Failed to set Expiration Date of Managed Directory.", e);
			return namedLocationTransformerResult;
		}
		
		 /**
		  * Create temp zip file of the assets in Managed directory
		  */
		 String zipFileName = valueMap.get(2);
			// Zipping happens outside the try block, so an exception from the helper leaves this
			// method directly instead of becoming a failed result.
			File zipFile = FileDeliveryTransformerHelper.createZipFileForDownload(managedDirectoryId, zipFileName, serverPluginResources);
			 			
			// When no zip file is produced, the result keeps its success flag and gets no delivery
			// info.
			if (zipFile != null && zipFile.exists())
			{
				// Upload the zip file through the alternate transfer scheme and mail its link
				Map<String, String> deliveryInfo = new HashMap<String, String>();
				// The raw day string from argument 1 is passed along, so the upload step can see
				// the expiry period.
				deliveryInfo.put("NO_OF_DAYS_TO_EXPIRE", daysAvailable);
				executeTransferScheme(zipFile, deliveryInfo, valueMap, serverPluginResources.getSecuritySession());
			    namedLocationTransformerResult.setDeliveryInfo(deliveryInfo);
			}

			log.trace("<< executeTransformer");
			
			return namedLocationTransformerResult;
			}

    public void executeTransferScheme(File zipFile, Map<String, String> deliveryInfo, 
    		Map<Integer, String> valueMap,SecuritySession session) throws BaseTeamsException
    {
	try
	{
		boolean isSuccess = true;
		// The upload needs at least two configured schemes, because only the one at index 1 is
		// ever used.
		String[] transferSchemes = TransferSchemeManager.getInstance().getTransferSchemes(); // get all available transfer schemes
		
		
	    String transferSheme = "";
		
	    
	    if (transferSchemes != null && transferSchemes.length > 1)
		{
			// get second element from the transfer scheme array
			transferSheme = transferSchemes[1];
			
			// Credentials are resolved for the session's login, domain and validated ticket on the
			// chosen scheme.
			TransferSchemeCredentials credentials = TransferSchemeManager.getInstance().getTransferSchemeCredentials(
					transferSheme, 
					session.getLoginName(), 
					session.getDomainName(), 
					session.getOtdsValidatedOTMMTicket());
			
			// The helper receives the scheme name, user id, domain and authentication token, in
			// that order.
			String[] transferSchemeInfo = new String[]{
					transferSheme,
					credentials.getUserId(),
					credentials.getDomain(),
					credentials.getAuthenticationToken()
						};
		// A true return means the upload failed. On success, the helper is expected to have placed
		// the link under SHARE_ASSET_EMAIL_URL in deliveryInfo.
		boolean isFailed = com.eldanex.server.export.transformer.FileDeliveryTransformerHelper.performExportUsingAlternateTransferScheme(transferSchemeInfo,
		                 zipFile, true, deliveryInfo, valueMap, session);
		
		if( ! isFailed && deliveryInfo != null )
			{
			// Get the downloadable URL of the transferred file.
			String emailURL = deliveryInfo.get("SHARE_ASSET_EMAIL_URL");
			if(emailURL != null)
			  {
			   sendEmail(emailURL);
			  }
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
		
		 // Each of the three failure branches only clears isSuccess, so they all end in this
		 // single exception, which names the scheme (empty when none was chosen).
		 if( ! isSuccess )
          {
			throw new BaseTeamsException(MessageKeyCatalog.SHARE_ASSET_UPLOAD_FAIL,
		                 "Upload failed to share assets via Email by using transfer scheme " + transferSheme);
           }
		
		
				}
				catch(Throwable t)
				{
					// Every Throwable, including the exception thrown just above, is wrapped again
					// with the same message key and the original message.
					throw new BaseTeamsException(MessageKeyCatalog.SHARE_ASSET_UPLOAD_FAIL,t.getMessage(),t);
				}
				
			}
    
    
    private void sendEmail(String url) throws BaseTeamsException
	{
	
	// Reads the map that executeTransformer has already overlaid, so instance values take
	// precedence over defaults.
	Map<Integer, String> valueMap = getValueMap();
	String toAddress = valueMap.get(4);
	String fromAddress = valueMap.get(3);
	String ccAddress = valueMap.get(5);
	String replyToAddr = valueMap.get(6);
	String subject = valueMap.get(7);
	String body = valueMap.get(8);
	// With body "Files ready", link U and days "7", the text becomes "Files ready", a blank line,
	// U, then "Note: This link will be accessible only for 7 days.".
	body = body + "\n\n" + url;
	// An Integer equal to 1 finds the same entry as argument 1, the day count.
	Integer DAYS_KEY = new Integer(1);
	String expiryString = "Note: This link will be accessible only for " + valueMap.get(DAYS_KEY) + " days.";
	body = body + "\n" + expiryString;

	String serverName = valueMap.get(9);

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


    


	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
	   {
		this.info = info;
		//Set the initial arguments values
		valueMap = new HashMap<Integer,String>();
		// Each argument's option becomes its default value until an instance supplies its own.
		for(TransformerArgument value : info.getArguments())
			{
			valueMap.put(value.getArgumentNumber(), value.getArgumentOption());
			}
	
		}

	protected ManagedDirectory getManagedDirectory(final TeamsIdentifier managedDirectoryId, final SecuritySession securitySession)
			throws BaseTeamsException
	   {
		final ManagedDirectory managedDirectory =
				getManagedDirectoryServices().retrieveManagedDirectory(managedDirectoryId, securitySession);

		return managedDirectory;
	   }

	protected ManagedDirectoryServices getManagedDirectoryServices()
		{
		// The service instance is fetched once and cached for later calls.
		if (_managedDirectoryServices == null)
			{
			_managedDirectoryServices = ManagedDirectoryServices.getInstance();
			}

		return _managedDirectoryServices;
		}

	public  Map<Integer, String> getValueMap()
		{
		return valueMap;
		}

	public TransformerInfo getTransformerInfo()
		{
		return info;
		}

	}
