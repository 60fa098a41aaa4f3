/*
 * Marks a managed directory as downloadable for a number of days, packs its content into a zip for
 * download, saves the directory, and can mail the session's user a link to it. initialize must run
 * first: it builds the default argument map that executeTransformer copies and then overlays with
 * the instance's values, keyed by argument number. In the shown code argument 2 names the zip, 4
 * switches the e-mail on with Y, and 5 and 6 give its subject and body, while the first instance
 * value gives the days. A failure while setting the expiration only marks the result unsuccessful;
 * zip creation, the update task and the e-mail still run.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.transformer.FileDeliveryTransformerHelper;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryTask;
import com.eldanex.server.manageddirectory.task.UpdateManagedDirectoryTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ManagedDirectoryTranformer;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.server.transformer.Transformer;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TForwardEmail;

public class FileDownloadDeliveryTransformer implements ManagedDirectoryTranformer, Transformer
{
    private static final Log log = LogFactory.getLog(FileDownloadDeliveryTransformer.class);
    /**
     * Defaults keyed by argument number, filled once in initialize and shared by every call;
     * executeTransformer works on a copy so per-instance values never leak into it.
     */
    private Map<Integer, String> valueMap;
    private TransformerInfo info;

    @Override
    public ManagedDirectoryTransformerResult executeTransformer(TeamsIdentifier managedDirectoryId, TransformerInstance transformerInstance, 
        ServerPluginResources serverPluginResources) throws BaseTeamsException
    {
        log.trace(">> executeTransformer");

        ManagedDirectoryTransformerResult namedLocationTransformerResult = new ManagedDirectoryTransformerResult();
        namedLocationTransformerResult.setManagedDirectoryId(managedDirectoryId);
        SecuritySession securitySession = serverPluginResources.getSecuritySession();

        // Loaded outside the try, so a retrieval failure propagates as an exception instead of
        // being reported in the result.
        ManagedDirectory managedDirectory = getManagedDirectory(managedDirectoryId, securitySession , serverPluginResources.getStorageContext());
        
        // A per-call copy of the map built in initialize, so the instance values override the
        // defaults for this call only, including sendEmail.
        Map<Integer,String> valueMap = new HashMap<Integer,String>(getValueMap());
        try {
            for (TransformerInstanceValue value : transformerInstance.getAttributeValues())
            {
                valueMap.put(value.getArgumentNumber(), value.getValue());
            }
        
            List<TransformerInstanceValue> arguments = transformerInstance.getAttributeValues();
            
            // The first instance value is read as the day count: with "7" the expiration becomes
            // seven days after the current time. An empty list or non-numeric text lands in the
            // catch.
            TransformerInstanceValue daysAvailableArgument = arguments.get(0);
            String daysAvailable = daysAvailableArgument.getValue();
            Integer days = Integer.parseInt(daysAvailable); 
            
            Calendar experation = Calendar.getInstance();
            experation.add(Calendar.DATE, days);
            
            managedDirectory.setExpiration(experation);
            managedDirectory.setDownloadable(true);
            namedLocationTransformerResult.setTransformationSuccessful(true);
        } catch (Exception e) {
            namedLocationTransformerResult.setTransformationSuccessful(false);
            namedLocationTransformerResult.setTransformationErrorMessageKey("Failed to set Expiration Date of Managed Directory.");
        }  

        String zipFileName = valueMap.get(2);
        
        File zipFile = FileDeliveryTransformerHelper.createZipFileForDownload(managedDirectoryId, zipFileName, serverPluginResources);
        
        if (zipFile != null && zipFile.exists())
        {
        	Map<String, String> deliveryInfo = new HashMap<String, String>();

	        FileDeliveryTransformerHelper.checkAndPerformAlternateTransferSchemeForDownload(zipFile, deliveryInfo, valueMap, serverPluginResources.getSecuritySession());
            namedLocationTransformerResult.setDeliveryInfo(deliveryInfo);
            managedDirectory.setContentZipName(zipFile.getName());
        }
        // The directory is saved whether or not the expiration step succeeded, so a zip name set
        // above is stored either way.
        UpdateManagedDirectoryTask updateManagedDirectoryTask = new UpdateManagedDirectoryTask(managedDirectory);
        TaskRequest request = new TaskRequest(serverPluginResources.getStorageContext());
        updateManagedDirectoryTask.execute(request , securitySession);
		// Compared ignoring case, so both Y and y enable the notification.
		if (valueMap != null && valueMap.get(4).equalsIgnoreCase("Y")) {
			final TaskResult<TeamsUser[]> taskUserResult = new RetrieveTeamsUsersTask(
					new UserIdentifier[] { serverPluginResources.getSecuritySession().getUserId() })
							.execute(request, serverPluginResources.getSecuritySession());
			// One identifier was requested, so the first element is the session user.
			TeamsUser user = taskUserResult.getResultObject()[0];
			if (user.isEmailEnabled())
				sendEmail(user, managedDirectory, valueMap, serverPluginResources);
		}

        log.trace("<< executeTransformer");
        return namedLocationTransformerResult;
    }

        /**
         * Sends the notification from the user's own address to itself, using argument 5 as
         * subject and argument 6 as body after the placeholders are filled in.
         */
        private void sendEmail(TeamsUser user , ManagedDirectory managedDirectory , Map<Integer, String> valueMap , ServerPluginResources serverPluginResources) throws BaseTeamsException {

            log.debug(">>sendEmail()");

            String toAddress = user.getEmailAddress();
            String fromAddress = user.getEmailAddress();
            String subject = valueMap.get(5);
            String body = valueMap.get(6);
            
            if(managedDirectory != null) {
            	// Link to the job in the user's downloads activity view
            	String link = SystemSettingTaskHelper.getSystemSetting("WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL")+"/otmm/ux-html/index.html?p=activities/myActivitiesInspector/"+managedDirectory.getJobId().toString()+URLEncoder.encode("@0x25xascxCREATION_DATE@WorkflowAssetsView@MyDownloads");
            	String hrefLink = "<a href=\""+link+"\">Click</a>";
            	
            	body = body.replaceAll("__HREF_LINK", hrefLink);
            	body = body.replaceAll("__LINK",link);
            	// The regex matches the four literal characters backslash, r, backslash, n in the
            	// configured body, not a real line break, and turns each such sequence into an
            	// HTML break.
            	body = body.replaceAll("\\\\r\\\\n", "<br/>");
            }
            
            new TPrefJApi();
            
            String serverName = null;
            serverName = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "EMAIL_SERVER");
            
            // A blank address skips sending and only logs the user's login name.
            if(!StringUtils.isBlank(toAddress)) {
                TForwardEmail fEmail = new TForwardEmail();

                fEmail.setDestination(toAddress);
                fEmail.setFrom(fromAddress);
                fEmail.setSubject(subject);
                fEmail.setBody(body);
                fEmail.setServer(serverName);
                // HTML mode is needed because the body may now hold an anchor and <br/> tags.
                fEmail.setHTML(true);
                fEmail.send();
                log.debug("<<sendEmail()");
            }
            else {
               log.info("Skipping email notification as email address is not set for user  : " + user.getLoginName());
               log.debug("<<sendEmail()");
            }
        }


    /**
     * Runs a retrieval task with a fresh request on the given storage context and casts its result
     * to ManagedDirectory.
     */
    protected ManagedDirectory getManagedDirectory(TeamsIdentifier managedDirectoryId, SecuritySession securitySession , StorageContext storageContext) throws BaseTeamsException
    {
    	RetrieveManagedDirectoryTask retrieveManagedDirectory = new RetrieveManagedDirectoryTask ( managedDirectoryId);
    	
        TaskRequest request = new TaskRequest(storageContext);
        TaskResult taskResult = retrieveManagedDirectory.execute(request , securitySession);
        return (ManagedDirectory)taskResult.getResultObject();
    }

    @Override
    public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
    {
        this.info = info;
        // Defaults come from each argument's option value and are keyed by argument number;
        // executeTransformer overrides them with the instance values in a per-call copy.
        this.valueMap = new HashMap<Integer, String>();
        for (TransformerArgument value : this.info.getArguments())
        {
            // The argument option serves as the default value for that argument number.
            this.valueMap.put(value.getArgumentNumber(), value.getArgumentOption());
        }
    }

    /**
     * Returns the shared map itself; callers that change values per call must copy it, as
     * executeTransformer does.
     */
    public Map<Integer, String> getValueMap()
    {
        return this.valueMap;
    }

    public TransformerInfo getTransformerInfo()
    {
        return info;
    }
}
