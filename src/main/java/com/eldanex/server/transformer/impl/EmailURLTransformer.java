/*
 * Sends one email through TransformerUtil.sendEmail and hands the exported files back untouched.
 * The settings come from the default values of the arguments, keyed by argument number: 3 to, 4
 * from, 5 cc, 6 reply-to, 7 subject, 8 body, 9 server. The instance identifier passed along comes
 * from setTransformerInstnaceId, so it has to be called before transformJobContent or the send
 * receives null. performDelivery does not send anything.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportList;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.util.TransformerUtil;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInstance;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmailURLTransformer extends AbstractManagedDirectoryDeliveryTransformer implements ExportJobTransformer
{
    private static final Log log = LogFactory.getLog(EmailURLTransformer.class);
    private TeamsIdentifier transformerInstnaceId;

    @Override
    public ExportJobTransformationResult transformJobContent(
    		List<File> transformedFiles, List<TransformerAssetWrapper> assetList, File exportXmlFile, 
    		File workingDirectory, List<TransformerArgument> argList,
            ExportList exportList, ServerPluginResources resources) 
    throws BaseTeamsException 
    {
    	// Sending happens before the result is built, so an exception from it means no result is
    	// returned.
    	handleParameterArgsAndSendURL(argList, resources);
    	ExportJobTransformationResult exportTransformationResult = new ExportJobTransformationResult(true);
    	// The same list is passed through, since sending a URL produces no files of its own.
    	exportTransformationResult.setTransformedFiles(transformedFiles);
		return exportTransformationResult;
    }
	@Override
	protected ExportJobTransformationResult performDelivery(TransformerInstance transformerInstance, List<File> fileList)
			throws BaseTeamsException {
		// Managed-directory delivery sends nothing and returns no result.
		return null;
	}
    
    private void handleParameterArgsAndSendURL(List<TransformerArgument> paramArgList, ServerPluginResources resources)
    throws BaseTeamsException
    {
    	log.debug(">>>handleParameterArgsAndSendURL");
    	Map<Integer,String> transformerValueMap = new HashMap<Integer, String>();
    	
    	// Default values are used, not argument options; if two arguments share a number, the
    	// later one wins, and a number with no argument yields null.
    	for(TransformerArgument transValue : paramArgList)
    		transformerValueMap.put(transValue.getArgumentNumber(), transValue.getDefaultValue());
    	
    	String toAddress 		= transformerValueMap.get(3); 
    	String fromAddress 		= transformerValueMap.get(4); 
    	String ccAddress 		= transformerValueMap.get(5); 
    	String replyToAddr 		= transformerValueMap.get(6);
    	String subject 			= transformerValueMap.get(7);
    	String body 			= transformerValueMap.get(8);
    	String serverName 		= transformerValueMap.get(9);
    	// The helper takes cc before from, and body before subject, unlike the order they are read
    	// above.
    	TransformerUtil.sendEmail(transformerInstnaceId, toAddress, ccAddress, fromAddress, 
			replyToAddr, serverName, body, subject, resources);
    	log.debug("<<handleParameterArgsAndSendURL");
    }


	public void setTransformerInstnaceId(TeamsIdentifier transformerInstnaceId) {
		this.transformerInstnaceId = transformerInstnaceId;
	}
}
