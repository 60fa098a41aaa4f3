/*
 * Emails exported files by building argument arrays for a TPackage run, one run per group of
 * recipients. performDelivery reads numbered instance values from the base class's value map.
 * transformJobContent instead reads two argument lists, handleParameterArgs and then
 * handleTransformerArgs. Both paths split the to-address on ';' and group the addresses with
 * EmailUtils.findLocaleForEmails. For each group they fill a configured HTML template, then pass
 * packageType, "-fe", recipients, sender, subject, body, server and file paths to runPackage,
 * which throws on a non-zero return code. serverPluginResources must be set before the recipient
 * lookup, which transformJobContent does first.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportList;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.util.TransformerUtil;
import com.eldanex.server.utils.EmailUtils;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.ConfigReader;
import evsara.application.tpackage.TPackage;

public class EmailTransformer extends AbstractManagedDirectoryDeliveryTransformer implements ExportJobTransformer
{
    private static final Log log = LogFactory.getLog(EmailTransformer.class);

    private TransformerInfo          _info = null;
    /**
     * Keys of the map that handleParameterArgs returns and handleTransformerArgs reads back as its
     * starting values.
     */
    private static final String      TO_ADDRESS_TAG = "to_address";
    private static final String      FROM_ADDRESS_TAG = "from_address";
    private static final String      SUBJECT_TAG = "subject";
    private static final String      BODY_TAG = "body";
    /**
     * Prefix marking the body argument as HTML; the plain-text body instead gets a bare "@"
     * prefix.
     */
    private static final String      HTML_TAG = "html@";

    /**
     * Markers that leave an argument a placeholder: an option containing one keeps the value from
     * handleParameterArgs instead of replacing it.
     */
    private static final String      EMAIL_PARAM = "@email";
    private static final String      SUBJECT_PARAM = "@subject";
    private static final String      BODY_PARAM = "@body";

    private static final String 	 DEFAULT_SUBJECT = "Eldanex Export Results";
    private static final String 	 DEFAULT_BODY = "Eldanex Export Results";

    private static final String      TRANSFORM_COMPONENT = "TRANSFORMATION";
    private static final String      TRANSFORM_KEY = "CONFIG";
    private static final String      EMAIL_SUBJECT_NAME = "EMAIL_SUBJECT";
    private static final String      EMAIL_BODY_NAME = "EMAIL_BODY";

	/**
	 * Values are read by argument number: 1 package type, 3 to, 4 from, 5 subject, 6 body, 7
	 * server; number 2 is stored but not read here. The result is the one from the last recipient
	 * group, or null when the lookup yields no groups.
	 */
	@Override
	protected ExportJobTransformationResult performDelivery(TransformerInstance transformerInstance , List<File> fileList )
			throws BaseTeamsException {
		// Get all values for job transformer to make it work
		for(TransformerInstanceValue value : transformerInstance.getAttributeValues())
			getValueMap().put(value.getArgumentNumber(), value.getValue());
		String packageType = getArgumentValue(1, transformerInstance);
		String toAddress = getArgumentValue(3, transformerInstance);
		String fromAddress = getArgumentValue(4, transformerInstance);
		String subject = getArgumentValue(5, transformerInstance);
		String body  = getArgumentValue(6, transformerInstance);
		String emailServer = getArgumentValue(7, transformerInstance);
		// An empty value, not only null, falls through to the system-wide admin address.
		if(StringUtils.isEmpty(fromAddress))
		{
			// Try to get the fromAddress from common setting
			fromAddress = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "ADMIN_EMAIL_ADDRESS");
		}
		if(StringUtils.isEmpty(fromAddress))
		{
			// Sending Email fail if no from address configured even in common setting node
			throw new BaseTeamsException("message.error.user.no.emailaddress","Email ID is not configured properly.");
		}
		ExportJobTransformationResult transformResult = null;
        String[] commandArray;
        // For example "x;y" yields two ids, which the lookup may put under one key or under two,
        // giving one or two package runs.
        String[] emailIds = toAddress.split(";");
		Map<String, Set<String>> emailIdsMap = EmailUtils.findLocaleForEmails(
				Arrays.asList(emailIds),
				new TaskRequest(this.serverPluginResources.getStorageContext() ),
				this.serverPluginResources.getSecuritySession());
        for(Map.Entry<String, Set<String>> entry : emailIdsMap.entrySet()) {
            // The map key selects which template is read for this instance, so each group can get
            // its own text.
            String htmlContent = ConfigReader.getTransformerEmailBody(transformerInstance.getId().getId(), entry.getKey());
            htmlContent = TransformerUtil.replaceEmailPlaceHolders(htmlContent, body, subject);
            // A filled template becomes "html@<p>..</p>" unless it already starts with the prefix;
            // with no template, a body "Done" becomes "@Done". A body already starting with '@',
            // or an empty one, leaves htmlContent as the empty or null value the template step
            // returned.
            if(StringUtils.isNotEmpty(htmlContent)) {
                if(!htmlContent.startsWith(HTML_TAG))
                    htmlContent = HTML_TAG + htmlContent;
            } else if(body != null && body.length() > 0
                    && body.charAt(0) != '@') {
                htmlContent = "@" + body;
            }
            // Every address in the group is followed by ';', so one address gives "x;".
            StringBuilder toEmails = new StringBuilder();
            for(String emailId : entry.getValue()) {
                toEmails.append(emailId);
                toEmails.append(";");
            }
            commandArray = createArgumentList(fileList, packageType, toEmails.toString(), fromAddress,
                    subject, htmlContent, emailServer);
            transformResult = emailFiles(commandArray);
        }
        return transformResult;
	}

	  /**
     * Return argument value for a specified argument number.
     * @param argumentNumber
     * @param transformerInstance
     * @return the value stored for the argument number, or null
     */
	private String getArgumentValue(Integer argumentNumber, TransformerInstance transformerInstance)
	{
		String returnValue = null;
		Map<Integer,String> map = getValueMap();

		returnValue = map.get(argumentNumber);
		return returnValue;
	}

	/**
	 * Fixed positions: package type, "-fe", to, from, subject, body, server, then one absolute
	 * path per file in list order, so two files give an array of nine strings. Null values are
	 * added as they are.
	 */
	private String[] createArgumentList(List<File> fileList, String packageType, String toAddress, String fromAddress,
										String subject, String body, String emailServer)
	{
		String[] returnValue = null;
		List<String> commandList = new ArrayList<String>();
		commandList.add(packageType);
		commandList.add("-fe");
		commandList.add(toAddress);
		commandList.add(fromAddress);
		commandList.add(subject);
		commandList.add(body);
		commandList.add(emailServer);
		File file;

		// An empty file list still gives the seven leading entries.
		for(int i=0; i<fileList.size(); i++)
		{
			file = fileList.get(i);
			commandList.add(file.getAbsolutePath());
		}
		returnValue = new String[commandList.size()];
		returnValue = commandList.toArray(returnValue);

		return returnValue;
	}
	
    /*
     * Methods from Transformer interface.
     */

    @Override
    public ExportJobTransformationResult transformJobContent(List<File> transformedFiles,
            List<TransformerAssetWrapper> assetList,
            File exportXmlFile,
            File workingDir,
            List<TransformerArgument> argList,
            ExportList exportList,
            ServerPluginResources resources) 
            throws BaseTeamsException
    {
    	
        log.trace(">>>TransformJobContent");

    	// This is the same list object the caller passed, so adding the descriptor below also adds
    	// it to the caller's list.
    	List<File> fileList = transformedFiles;
    	// handleTransformerArgs looks up the recipients' locales with the export's resources.
    	this.serverPluginResources = resources;
    	
    	// If we have an XML descriptor file...include it as the last 
    	// file sent.
    	if (exportXmlFile!=null)
    	{
    		log.debug("Adding XML descriptor file to email.");
    		if (fileList==null)
    			fileList = new ArrayList<File>();
    		// Appended after every transformed file, so its path is the last entry of each command
    		// array.
    		fileList.add(exportXmlFile);
    	}
    	
        return exportFiles(argList, fileList);
    }

    /**
     * Email all files found in the fileList.
     * 
     * @param argList List of arguments for email transformer.
     * @param fileList List of Files to package to email.
     * @return ExportJobTransformationResult File sent back to export framework.
     */
    private ExportJobTransformationResult exportFiles(List<TransformerArgument> argList, List<File> fileList) 
        throws BaseTeamsException
    {

        // Runs before the empty-list check, so a missing from or to address throws even when there
        // is nothing to send.
        Map<String,String> replaceMap = handleParameterArgs(argList);
        if (fileList==null || fileList.size()==0)
        {
            // Do nothing for this transformer.
            log.warn("Zero files sent to Email Transformer. Nothing to do.");
            log.trace("<<<TransformJobContent. Nothing to do.");
            // Reports success without running the package.
            return new ExportJobTransformationResult(true);
        }

        ExportJobTransformationResult transformResult = null;
        String[] commands;
        // handleTransformerArgs returns null for an empty argument list, which would throw here.
        // The arguments are those of the info that initialize gave the base class.
        for(Iterator iterator = this.handleTransformerArgs(getTransformerInfo().getArguments(), replaceMap, fileList).iterator(); iterator.hasNext();) {
            commands = (String[])iterator.next();
            // Only the last run's result is returned.
            transformResult = emailFiles(commands);
        }
        return transformResult;
    }

    /**
     * runPackage throws on failure, so reaching the result line means the run returned 0, and
     * success is always true here.
     */
    private ExportJobTransformationResult emailFiles(String[] packageArgs)
        throws BaseTeamsException

    {
        // Run export package
        if (log.isDebugEnabled())
        {
            for(int i=0;i<packageArgs.length;i++)
            {
                String packageArg = packageArgs[i];
                log.debug("EMail export job transformer argument ["+packageArg+"].");
            }
        }
        runPackage(packageArgs);

        boolean success = true;
        ExportJobTransformationResult transformResult = new ExportJobTransformationResult(success);

        // Emailing yields no output files, so an empty list is handed back rather than the sent
        // files.
        List<File> ourTransformedFiles = new ArrayList<File>();
        transformResult.setTransformedFiles(ourTransformedFiles);

        log.trace("<<<TransformJobContent");
        return transformResult;
    }
    
    /**
     * Retrieve user-configured parameters.
     *  
     * @param   paramArgList a list of configured arguments.
     * @return  a map of email transformer argument tags to values.
     */
    private Map<String,String> handleParameterArgs(List<TransformerArgument> paramArgList) 
    throws BaseTeamsException
    {
    	log.debug(">>>HandleParameterArgs");

    	String 					fromAddress 	= null;
    	String 					toAddress 		= null;
    	// The subject and body default to system settings and then to "Eldanex Export Results",
    	// and are overridden by positions 2 and 3.
    	String 					subject 		= getEmailSubject();
    	String 					body 			= getEmailBody();
    	TransformerArgument paramArg 	= null;
    	String 					argOption 		= null;

    	if(paramArgList != null) {
    		// Position in the list decides the meaning: 0 from, 1 to, 2 subject, 3 body; later
    		// entries are ignored, and a null option leaves the earlier value in place.
    		for(int i=0; i<paramArgList.size(); i++)
    		{
    			paramArg = paramArgList.get(i);
    			argOption = paramArg.getArgumentOption();
    			if (argOption!=null)
    			{
    				if (i==0) fromAddress = argOption;
    				if (i==1) toAddress = argOption;
    				if (i==2) subject = argOption;
    				if (i==3) body = argOption;
    			}
    		}	
    	}

    	Map<String,String> map = new HashMap<String, String>();

    	// Subject and body always have a value from settings, so only the two addresses can be
    	// missing.
    	if (fromAddress==null)
    		throw new BaseTeamsException("message.error.transformer.failed","Missing Email From Address.");
    	if (toAddress==null)
    		throw new BaseTeamsException("message.error.transformer.failed","Missing Email To Address.");
    	map.put(FROM_ADDRESS_TAG, fromAddress);
    	map.put(TO_ADDRESS_TAG, toAddress);
    	map.put(SUBJECT_TAG, subject);
    	map.put(BODY_TAG, body);

    	if (log.isDebugEnabled())
    	{
    		log.debug("EMail From Address ["+fromAddress+"].");
    		log.debug("EMail To Addresss  ["+toAddress+"].");
    		log.debug("EMail Subject      ["+subject+"].");
    		log.debug("EMail Body         ["+body+"].");
    	}


    	log.debug("<<<HandleParameterArgs");
    	return map;
    }

    /**
     * Build the transformers arguments on a per transformer basis.
     * 
     * @param transArgList List of arguments for mail from XML.
     * @param replaceMap Map of argument names and values.
     * @param fileList List of files to send. This list varies on a per transformer 
     *        configuration basis.
     * @return List of command arguments for an email transformer.
     */
    private List<String[]>  handleTransformerArgs(List<TransformerArgument> transArgList,
                                      Map<String,String> replaceMap,
                                      List<File> fileList)
    {
        log.trace(">>>HandleTransformerArgs");

        if(transArgList == null || transArgList.isEmpty())
            return null;

        TransformerArgument arg = null;
        TeamsIdentifier  instanceId = null;
        // Every argument is assumed to belong to one instance, so the first one's identifier
        // selects the email template.
        if(transArgList.size() > 0)
            instanceId = transArgList.get(0).getTransformerID();

        // The package type is fixed here; the option at position 0 is only logged.
        String packageType = "-package_none";
        String toAddress = replaceMap.get(TO_ADDRESS_TAG);
        String fromAddress = replaceMap.get(FROM_ADDRESS_TAG);
        String subject = replaceMap.get(SUBJECT_TAG);
        String body =  replaceMap.get(BODY_TAG);
        String emailServer = null;
        for(int i=0; i<transArgList.size(); i++)
        {
            arg = transArgList.get(i);
            String argOption = arg.getArgumentOption();
            String defaultValue = arg.getDefaultValue();
            if (log.isDebugEnabled())
            {
                log.debug("Transformer Arg - ArgOption ["+argOption+"], Default Value ["+defaultValue+"].");
            }
            if (argOption!=null)
            {
                if (i==0)
                {
                    log.debug("Email Package Type argument ["+argOption+"]");
                }
                else if (i==1)
                {
                    log.debug("Email Files argument ["+argOption+"]");
                }
                else if (i==2)
                {
                    // Unless it is the placeholder, the option is split on whitespace and the
                    // second token taken, so "-to x;y" gives "x;y"; a single token keeps the
                    // address from replaceMap.
                    if(argOption.indexOf(EMAIL_PARAM) == -1) {
                        String[] parts = StringUtils.split(argOption);
                        if(parts != null && parts.length > 1)
                            toAddress = parts[1];
                    }
                    log.debug("Email To Address argument ["+toAddress+"]");
                }
                else if (i==3)
                {
                    // A literal option replaces the value from handleParameterArgs; one containing
                    // the marker keeps that value. The same holds for the subject and body below.
                    if(argOption.indexOf(EMAIL_PARAM) == -1)
                        fromAddress = argOption;
                    log.debug("Email From Address argument ["+fromAddress+"]");
                }
                else if (i==4)
                {
                    if(argOption.indexOf(SUBJECT_PARAM) == -1)
                        subject = argOption;
                    log.debug("Email Subject argument ["+subject+"]");
                }
                else if (i==5)
                {
                    if(argOption.indexOf(BODY_PARAM) == -1)
                        body = argOption;
                    log.debug("Email Body argument ["+body+"]");
                }else if (i==6)
                {
                    // Taken as is, with no placeholder check; when absent the server entry stays
                    // null.
                    emailServer = argOption;
                    log.debug("Email Email-Server argument ["+emailServer+"]");
                }
                else
                    log.warn("Unknown email transformer argument ["+argOption+"].");
            }
        }

        List<String[]> commandArrayList = new ArrayList<String[]>();
        String[] commandArray;
        // Same grouping and body building as in performDelivery, but the arrays are collected and
        // returned instead of sent here.
        String[] emailIds = toAddress.split(";");
        Map<String, Set<String>> emailIdsMap = EmailUtils.findLocaleForEmails(
                Arrays.asList(emailIds),
                new TaskRequest(this.serverPluginResources.getStorageContext() ),
                this.serverPluginResources.getSecuritySession());
        for(Map.Entry<String, Set<String>> entry : emailIdsMap.entrySet()) {
            String htmlContent = ConfigReader.getTransformerEmailBody(instanceId.getId(), entry.getKey());
            htmlContent = TransformerUtil.replaceEmailPlaceHolders(htmlContent, body, subject);
            if(StringUtils.isNotEmpty(htmlContent)) {
                if(!htmlContent.startsWith(HTML_TAG))
                    htmlContent = HTML_TAG + htmlContent;
            } else if(body != null && body.length() > 0
                    && body.charAt(0) != '@') {
                htmlContent = "@" + body;
            }
            StringBuilder toEmails = new StringBuilder();
            for(String emailId : entry.getValue()) {
                toEmails.append(emailId);
                toEmails.append(";");
            }
            commandArray = createArgumentList(fileList, packageType, toEmails.toString(), fromAddress,
                    subject, htmlContent, emailServer);
            if (log.isDebugEnabled())
            {
                for(int i=0;i<commandArray.length;i++)
                {
                    String cmd = commandArray[i];
                    log.debug("Email Job Transformer command ["+cmd+"].");
                }
            }
            commandArrayList.add(commandArray);
        }
        log.trace("<<<HandleTransformerArgs");
        return commandArrayList;
    }

    private void runPackage(String[] args)
    throws BaseTeamsException
    {
    	log.trace(">>>RunPackage");

        int retCode 	= 0;
        // A new package object is made for each call, so no state carries between recipient
        // groups.
        TPackage compress = new TPackage();
        retCode = compress.run(args);

        if (retCode != 0)
        {
            log.error("Email Transformer TPackage return code ["+retCode+"] indicates error.");
            Map<String,String> data = new HashMap<String,String>();
            // The code is passed as text in the exception data under RETURN_CODE.
            data.put("RETURN_CODE", ""+retCode);
            throw new BaseTeamsException("message.error.transformer.failed","Bad return code from TPackage.", data);

        }
        else
        {
            log.debug("TPackage ran successfully.");
        }
        log.trace("<<<RunPackage");
    }

    private String getEmailSubject(){
    	// Read from the TRANSFORMATION/CONFIG settings; handleParameterArgs can still replace it
    	// with its position 2 option.
    	return SystemSettingTaskHelper.getSystemSetting(TRANSFORM_COMPONENT, TRANSFORM_KEY, EMAIL_SUBJECT_NAME, DEFAULT_SUBJECT);
    }

    private String getEmailBody(){
    	// The body counterpart of getEmailSubject; position 3 of the parameter arguments replaces
    	// it.
    	return SystemSettingTaskHelper.getSystemSetting(TRANSFORM_COMPONENT, TRANSFORM_KEY, EMAIL_BODY_NAME, DEFAULT_BODY);
    }
}
