/*
 * Builds a command-line argument array for the TPackage tool and runs it to email exported files,
 * reporting the outcome as an ExportJobTransformationResult. The public path is
 * transformJobContent, which adds the XML descriptor to the file list and calls exportFiles.
 * exportFiles then reads the addresses, subject and body from the parameter arguments, overlays
 * the transformer's own argument options, and builds the array with createArgumentList.
 * performDelivery takes a second path: it fills the inherited value map from the instance's
 * numbered attribute values, then reads them back by number. Both paths end in emailFiles, which
 * runs TPackage through runPackage.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.export.ExportList;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.application.tpackage.TPackage;

/**
 * Implements an email export file transformer.
 * 
 * The default email subject and body are pulled from preferences.
 * 
 * @see ExportJobTransformer
 * @see AbstractManagedDirectoryDeliveryTransformer
 */
public class EmailTransformer extends AbstractManagedDirectoryDeliveryTransformer
        implements ExportJobTransformer {

    private static final Log log = LogFactory
            .getLog(EmailTransformer.class);

    private TransformerInfo _info = null;

    /**
     * Keys of the map that handleParameterArgs returns and handleTransformerArgs reads.
     */
    private static final String TO_ADDRESS_TAG = "to_address";

    private static final String FROM_ADDRESS_TAG = "from_address";

    private static final String SUBJECT_TAG = "subject";

    private static final String BODY_TAG = "body";

    /**
     * Placeholder markers: when a transformer argument option contains one, the value taken from
     * the parameter arguments is kept and the option does not replace it.
     */
    private static final String EMAIL_PARAM = "@email";

    private static final String SUBJECT_PARAM = "@subject";

    private static final String BODY_PARAM = "@body";

    /**
     * Fallbacks returned by the preference lookups when no subject or body preference is set.
     */
    private static final String DEFAULT_SUBJECT = "Eldanex Export Results";

    private static final String DEFAULT_BODY = "Eldanex Export Results";

    /**
     * Component, key and name coordinates used by getEmailSubject and getEmailBody to look up
     * preferences.
     */
    private static final String TRANSFORM_COMPONENT = "TRANSFORMATION";

    private static final String TRANSFORM_KEY = "CONFIG";

    private static final String EMAIL_SUBJECT_NAME = "EMAIL_SUBJECT";

    private static final String EMAIL_BODY_NAME = "EMAIL_BODY";

    // ////////////////////////////////////////////////////////////////////////////
    // Default Constructors
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * Default constructor.
     * 
     * 
     */
    public EmailTransformer() {
        super();
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Member Methods
    // ////////////////////////////////////////////////////////////////////////////

    protected ExportJobTransformationResult performDelivery(
            TransformerInstance transformerInstance, List<File> fileList)
            throws BaseTeamsException {

        // Each attribute value is stored under its argument number in the map from getValueMap,
        // which getArgumentValue reads below; a number with no stored value reads as null.
        for (TransformerInstanceValue value : transformerInstance
                .getAttributeValues()) {
            getValueMap().put(value.getArgumentNumber(), value.getValue());
        }

        // get args.
        String packageType = getArgumentValue(1, transformerInstance);
        // Argument number 2 is not read on this path. The to address is number 3 and the from
        // address number 4, which is not the order handleParameterArgs expects.
        String toAddress = getArgumentValue(3, transformerInstance);
        String fromAddress = getArgumentValue(4, transformerInstance);
        String subject = getArgumentValue(5, transformerInstance);
        String body = getArgumentValue(6, transformerInstance);
        String emailServer = getArgumentValue(7, transformerInstance);

        // A non-empty body gets a leading "@" unless it already has one, so "See attached" becomes
        // "@See attached"; a null or empty body is passed on unchanged.
        if (body != null && body.length() > 0) {
            if (body.charAt(0) != '@') {
                body = "@" + body;
            }
        }
        // create arg array for command.
        String[] commandArray = createArgumentList(fileList, packageType,
                toAddress, fromAddress, subject, body, emailServer);

        // launch teams to email.
        return emailFiles(commandArray);
    }

    /**
     * The value comes only from the value map filled in performDelivery; the instance passed in is
     * not consulted.
     */
    private String getArgumentValue(Integer argumentNumber,
            TransformerInstance transformerInstance) {
        Map<Integer, String> map = getValueMap();
        return map.get(argumentNumber);
    }

    /**
     * 
     * @param fileList
     * @param packageType
     * @param toAddress
     * @param fromAddress
     * @param subject
     * @param body
     * @param emailServer
     * @return
     */
    private String[] createArgumentList(List<File> fileList,
            String packageType, String toAddress, String fromAddress,
            String subject, String body, String emailServer) {
        // Fixed layout: package type, "-fe", to, from, subject, body, email server, then one
        // absolute path per file. Null values are added as null elements. With two files the array
        // has 7 + 2 = 9 entries.
        List<String> commandList = new ArrayList<String>();

        commandList.add(packageType);

        commandList.add("-fe");
        commandList.add(toAddress);
        commandList.add(fromAddress);
        commandList.add(subject);
        commandList.add(body);
        commandList.add(emailServer);

        for (int i = 0; i < fileList.size(); i++) {
            File file = fileList.get(i);
            commandList.add(file.getAbsolutePath());
        }

        String[] commandArray = new String[commandList.size()];
        // toArray fills the pre-sized array, so the result has exactly one entry per list element.
        commandArray = commandList.toArray(commandArray);

        return commandArray;
    }

    /**
     * Email the transformed files to an email server.
     * 
     * 
     */
    public ExportJobTransformationResult transformJobContent(
            List<File> transformedFiles, List<TransformerAssetWrapper> assetList,
            File exportXmlFile, File workingDir,
            List<TransformerArgument> argList, ExportList exportList,
            ServerPluginResources resources) throws BaseTeamsException {
        log.trace(">>>TransformJobContent");

        // This is the caller's list, not a copy, so adding the XML file below also changes the
        // list the caller holds.
        List<File> fileList = transformedFiles;

        if (exportXmlFile != null) {
            log.debug("Adding XML descriptor file to email.");
            // A null list is replaced so that the XML descriptor can still be emailed alone.
            if (fileList == null) {
                fileList = new ArrayList<File>();
            }
            fileList.add(exportXmlFile);
        }

        return exportFiles(argList, fileList);
    }

    /**
     * Email the transformed files to an email server.
     * 
     * @param argList
     * @param fileList
     * @return
     * @throws BaseTeamsException
     */
    private ExportJobTransformationResult exportFiles(
            List<TransformerArgument> argList, List<File> fileList)
            throws BaseTeamsException {
        // Parameter handling runs before the empty-list check, so a missing from or to address
        // throws even when there are no files to send.
        Map<String, String> replaceMap = handleParameterArgs(argList);

        ExportJobTransformationResult transformResult;

        // With no files, success is reported without running TPackage, and no transformed-file
        // list is set on the result.
        if ((fileList == null) || (fileList.size() == 0)) {
            log
                    .warn("Zero files sent to Email Transformer. Nothing to do.");
            log.trace("<<<TransformJobContent. Nothing to do.");
            transformResult = new ExportJobTransformationResult(true);
            return transformResult;
        }

        // create arg array.
        String[] packageArgs = handleTransformerArgs(getTransformerInfo().getArguments(),
                replaceMap, fileList);

        transformResult = emailFiles(packageArgs);
        return transformResult;

    }

    /**
     * @param packageArgs
     * @throws BaseTeamsException
     */
    private ExportJobTransformationResult emailFiles(String[] packageArgs)
            throws BaseTeamsException {
        ExportJobTransformationResult transformResult;
        if (log.isDebugEnabled()) {
            for (int i = 0; i < packageArgs.length; i++) {
                String packageArg = packageArgs[i];
                log.debug("EMail export job transformer argument ["
                        + packageArg + "].");
            }
        }
        // runPackage throws on a nonzero return code, so the success result below is built only
        // after TPackage returns 0.
        runPackage(packageArgs);

        boolean success = true;
        transformResult = new ExportJobTransformationResult(success);

        // An empty list is reported as the transformed files, so nothing emailed is passed on as
        // transformed output.
        List<File> ourTransformedFiles = new ArrayList<File>();
        // lets assume for now that our transformer did not transform the files
        // and leave it at that.

        transformResult.setTransformedFiles(ourTransformedFiles);

        log.trace("<<<TransformJobContent");
        return transformResult;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Local Methods
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * @param paramArgList
     * @throws BaseTeamsException
     */
    private Map<String, String> handleParameterArgs(
            List<TransformerArgument> paramArgList) throws BaseTeamsException {
        log.debug(">>>HandleParameterArgs");

        // The addresses start as null and must come from the arguments; the subject and body start
        // from preferences and may be overridden.
        String fromAddress = null;
        String toAddress = null;
        String subject = getEmailSubject();
        String body = getEmailBody();

        // Matching is by position: index 0 is the from address, 1 the to address, 2 the subject
        // and 3 the body. A null option keeps the current value, and indices past 3 are ignored.
        if (paramArgList != null) {
            for (int i = 0; i < paramArgList.size(); i++) {
                TransformerArgument paramArg = paramArgList.get(i);
                String argOption = paramArg.getArgumentOption();
                if (argOption != null) {
                    if (i == 0) {
                        fromAddress = argOption;
                    }
                    if (i == 1) {
                        toAddress = argOption;
                    }
                    if (i == 2) {
                        subject = argOption;
                    }
                    if (i == 3) {
                        body = argOption;
                    }
                }
            }
        }

        Map<String, String> map = new HashMap<String, String>();

        // Both addresses are required; the subject and body always have at least the preference
        // defaults.
        if (fromAddress == null) {
            throw new BaseTeamsException(
                    "message.error.transformer.failed",
                    "Missing Email From Address.");
        }

        if (toAddress == null) {
            throw new BaseTeamsException(
                    "message.error.transformer.failed",
                    "Missing Email To Address.");
        }

        map.put(FROM_ADDRESS_TAG, fromAddress);
        map.put(TO_ADDRESS_TAG, toAddress);
        map.put(SUBJECT_TAG, subject);
        map.put(BODY_TAG, body);

        if (log.isDebugEnabled()) {
            log.debug("EMail From Address [" + fromAddress + "].");
            log.debug("EMail To Addresss  [" + toAddress + "].");
            log.debug("EMail Subject      [" + subject + "].");
            log.debug("EMail Body         [" + body + "].");
        }
        log.debug("<<<HandleParameterArgs");

        return map;
    }

    /**
     * @param transArgList
     * @param replaceMap
     * @param fileList
     * @return
     */
    private String[] handleTransformerArgs(
            List<TransformerArgument> transArgList,
            Map<String, String> replaceMap, List<File> fileList) {
        log.trace(">>>HandleTransformerArgs");
        String[] commandArray = null;
        // A null or empty argument list gives a null command array instead of one built from the
        // replacement map.
        if (transArgList == null || transArgList.isEmpty()) {
            return commandArray;
        }

        // The package type is always "-package_none"; the option at index 0 is only logged, and so
        // is the files option at index 1.
        String packageType = "-package_none";
        String toAddress = replaceMap.get(TO_ADDRESS_TAG);
        String fromAddress = replaceMap.get(FROM_ADDRESS_TAG);
        String subject = replaceMap.get(SUBJECT_TAG);
        // The body taken from the parameters always gets an "@" prefix here, while a body taken
        // from the index 5 option below is used exactly as given.
        String body = "@" + replaceMap.get(BODY_TAG);
        String emailServer = null;
        for (int i = 0; i < transArgList.size(); i++) {
            TransformerArgument arg = transArgList.get(i);
            String argOption = arg.getArgumentOption();
            String defaultValue = arg.getDefaultValue();

            if (log.isDebugEnabled()) {
                log.debug("Transformer Arg - ArgOption [" + argOption
                        + "], Default Value [" + defaultValue + "].");
            }
            if (argOption != null) {
                if (i == 0) {
                    log.debug("Email Package Type argument [" + argOption
                            + "]");
                } else if (i == 1) {
                    log.debug("Email Files argument [" + argOption + "]");
                } else if (i == 2) {
                    // A to option without the @email placeholder is split on whitespace and its
                    // second token is used, so "-to recipient" gives "recipient"; a single-token
                    // option leaves the parameter value in place.
                    if (argOption.indexOf(EMAIL_PARAM) == -1) {
                        String[] parts = StringUtils.split(argOption);
                        if (parts != null && parts.length > 1) {
                            toAddress = parts[1];
                        }
                    }
                    log
                            .debug("Email To Address argument [" + toAddress
                                    + "]");
                } else if (i == 3) {
                    // A from option without the placeholder is used whole, with no splitting,
                    // unlike the to option.
                    if (argOption.indexOf(EMAIL_PARAM) == -1) {
                        fromAddress = argOption;
                    }
                    log.debug("Email From Address argument [" + fromAddress
                            + "]");
                } else if (i == 4) {
                    // Subject and body options replace the parameter values only when they lack
                    // their placeholder markers.
                    if (argOption.indexOf(SUBJECT_PARAM) == -1) {
                        subject = argOption;
                    }
                    log.debug("Email Subject argument [" + subject + "]");
                } else if (i == 5) {
                    if (argOption.indexOf(BODY_PARAM) == -1) {
                        body = argOption;
                    }
                    log.debug("Email Body argument [" + body + "]");
                }

                else if (i == 6) {
                    // The email server comes only from index 6 and stays null when that option is
                    // absent or null.
                    emailServer = argOption;
                    log.debug("Email Email-Server argument [" + emailServer + "]");
                } else {
                    // Options at index 7 or later only produce a warning and do not reach the
                    // command.
                    log.warn("Unknown email transformer argument ["
                            + argOption + "].");
                }

            }
        }

        commandArray = createArgumentList(fileList, packageType, toAddress,
                fromAddress, subject, body, emailServer);

        if (log.isDebugEnabled()) {
            for (int i = 0; i < commandArray.length; i++) {
                String cmd = commandArray[i];
                log.debug("Email Job Transformer command [" + cmd + "].");
            }
        }
        log.trace("<<<HandleTransformerArgs");
        return commandArray;
    }

    /**
     * @param args
     * @throws BaseTeamsException
     */
    private void runPackage(String[] args) throws BaseTeamsException {
        log.trace(">>>RunPackage");
        // A new TPackage is created for each run; its integer return code is the only success
        // signal checked.
        TPackage compress = new TPackage();

        // run tpackage.
        int retCode = compress.run(args);
        if (retCode != 0) {
            log.error("Email Transformer TPackage return code [" + retCode
                    + "] indicates error.");
            // The return code travels with the exception under RETURN_CODE, so callers can see
            // which code TPackage returned.
            Map<String, String> data = new HashMap<String, String>();
            data.put("RETURN_CODE", "" + retCode);
            throw new BaseTeamsException(
                    "message.error.transformer.failed",
                    "Bad return code from TPackage.", data);
        }
        log.debug("TPackage ran successfully.");
        log.trace("<<<RunPackage");

    }

    /**
     * get the email subject from the preferences.
     * 
     * 
     * @return
     */
    private String getEmailSubject() {
        // Returns DEFAULT_SUBJECT when no EMAIL_SUBJECT preference exists under
        // TRANSFORMATION/CONFIG.
        return Preferences.getPreference(TRANSFORM_COMPONENT, TRANSFORM_KEY,
                EMAIL_SUBJECT_NAME, DEFAULT_SUBJECT);
    }

    /**
     * Get the email body from the preferences.
     * 
     * 
     * @return
     */
    private String getEmailBody() {
        // Returns DEFAULT_BODY when no EMAIL_BODY preference exists; handleTransformerArgs later
        // adds "@" in front of this value.
        return Preferences.getPreference(TRANSFORM_COMPONENT, TRANSFORM_KEY,
                EMAIL_BODY_NAME, DEFAULT_BODY);
    }

}
