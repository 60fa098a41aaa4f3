/*
 * Sends one email message through TForwardEmail instead of attaching files. transformJobContent
 * reads the numbered default values of the transformer arguments and sends the message. It then
 * returns success with the incoming file list passed through.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportList;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInstance;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.TForwardEmail;

public class EmailURLTransformer extends
        AbstractManagedDirectoryDeliveryTransformer implements
        ExportJobTransformer {

    private static final Log log = LogFactory.getLog(EmailURLTransformer.class);

    protected ExportJobTransformationResult performDelivery(
            TransformerInstance transformerInstance, List<File> fileList)
            throws BaseTeamsException {
        return null;
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.transformer.ExportJobTransformer#transformJobContent(java.util.List, java.util.List, java.io.File, java.io.File, java.util.List, com.eldanex.export.ExportList, com.eldanex.server.common.plugin.ServerPluginResources)
     */
    public ExportJobTransformationResult transformJobContent(
            List<File> transformedFiles, List<TransformerAssetWrapper> assetList,
            File exportXmlFile, File workingDir,
            List<TransformerArgument> argList, ExportList exportList,
            ServerPluginResources resources) throws BaseTeamsException {

        // Sending happens before the result is built, so an exception raised while sending
        // propagates and no result is returned.
        handleParameterArgsAndSendURL(argList);

        ExportJobTransformationResult exportTransformationResult = new ExportJobTransformationResult(true);
        // The same list reference that came in is returned as the transformed files, unchanged.
        exportTransformationResult.setTransformedFiles(transformedFiles);

        return exportTransformationResult;
    }

    /**
     * Email a URL to recipients based on Email transformer parameter values.
     * 
     * @param paramArgList list of parameters
     * @throws BaseTeamsException
     */
    private void handleParameterArgsAndSendURL(
            List<TransformerArgument> paramArgList) throws BaseTeamsException {
        log.debug(">>>handleParameterArgsAndSendURL");

        // Values are keyed by argument number and come from each argument's default value, not its
        // option. If two arguments share a number, the later one wins.
        Map <Integer, String> transformerValueMap = new HashMap<Integer,String>();
        for (TransformerArgument transValue : paramArgList){
            transformerValueMap.put(transValue.getArgumentNumber(), transValue.getDefaultValue());
        }
        
        // Numbers 3 to 9 give, in order, to, from, cc, reply-to, subject, body and server. An
        // absent number gives null, which is passed to the matching setter.
        String toAddress = transformerValueMap.get(3);
        String fromAddress = transformerValueMap.get(4);
        String ccAddress = transformerValueMap.get(5);
        String replyToAddr = transformerValueMap.get(6);
        String subject = transformerValueMap.get(7);
        String body = transformerValueMap.get(8);
        String serverName = transformerValueMap.get(9);

        TForwardEmail fEmail = new TForwardEmail();
        fEmail.setDestination(toAddress);
        fEmail.setCCDestination(ccAddress);
        fEmail.setReplyToDestination(replyToAddr);
        fEmail.setFrom(fromAddress);
        fEmail.setSubject(subject);
        fEmail.setBody(body);
        fEmail.setServer(serverName);

        fEmail.send();
        
        // Logged at info after send returns, naming the recipient and subject.
        log.info("...Email has been sent to " + toAddress + " with subject " + subject);
        log.debug("<<handleParameterArgsAndSendURL");
    }
}
