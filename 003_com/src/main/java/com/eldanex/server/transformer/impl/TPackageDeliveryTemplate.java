/*
 * Delivers exported files by running TPackage in the same process with an argument array built
 * from the transformer's arguments. performDelivery calls buildCommandArray, which merges the
 * instance values into the shared value map, lists the argument values in argument-number order
 * and appends each file's absolute path. runPackage then runs TPackage and turns a nonzero return
 * code into an exception. Any result that is returned therefore reports success and carries an
 * empty transformed-file list.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.application.tpackage.TPackage;

public class TPackageDeliveryTemplate extends AbstractManagedDirectoryDeliveryTransformer
	{
	static final Log log = LogFactory.getLog(TPackageDeliveryTemplate.class);
	
	protected String[] buildCommandArray(TransformerInstance transformerInstance, List<File> fileList)
		{
		// Instance values overwrite the map entries in place, so they remain in the shared map for
		// later calls.
		for(TransformerInstanceValue value : transformerInstance.getAttributeValues())
		   {
			getValueMap().put(value.getArgumentNumber(), value.getValue());
		   }
		
		int size = getTransformerInfo().getArguments().size();
		List<TransformerArgument> args = new ArrayList<TransformerArgument>(size);
		List<String> commandList = new ArrayList<String>(size);

		// The argument definitions are copied into a new list, so the sort below does not reorder
		// the list held by the transformer info.
		for (int i = 0; i < size; i++)
			{
			TransformerArgument transformerArgument = ((TransformerArgument)(getTransformerInfo().getArguments().get(i)));
			args.add(transformerArgument);
			}

		
		//sort arguments by argument number
		Collections.sort(args, new Comparator<TransformerArgument>() 
			{ 
			@Override
			public int compare(TransformerArgument o1, TransformerArgument o2) {
				// Sorts in ascending argument-number order.
				return o1.getArgumentNumber().compareTo(o2.getArgumentNumber());
				} 
			});
		
		
		
		for(int i = 0; i < args.size(); i++)
		     {
			  // Adds one entry per defined argument, in number order; a number with no value in
			  // the map adds null to the command. For arguments numbered 2 and 1 with values b and
			  // a, and a file /x/f1, the array is a, b, /x/f1.
			  String value = (String) getValueMap().get(args.get(i).getArgumentNumber());
			  commandList.add(value);
		     
			 }
		 
		// Add the path of each file that will be processed
		for(int i = 0; i < fileList.size(); i++)
		    { 
			File file = (File)fileList.get(i);
			commandList.add(file.getAbsolutePath());
		    }
		
		String[] commandArray = new String[commandList.size()];
		commandArray = commandList.toArray(commandArray);
		return commandArray;
		}

	
	@Override
	protected ExportJobTransformationResult performDelivery(
			TransformerInstance transformerInstance, List<File> fileList)
			throws BaseTeamsException {
		
		// build our command
		String[] packageArgs = buildCommandArray(transformerInstance, fileList);
		
		if (log.isDebugEnabled()) {
			for (int i=0; i<packageArgs.length; i++) {
				String packageArg = packageArgs[i];
				log.debug("TPackage export job transformer argument [" + packageArg + "].");
			}			
		}
		
		// Run the command
		runPackage(packageArgs);
		
		//build result
		boolean success = true;

		// success is always true here, because runPackage throws on any failure; no output files
		// are reported.
		ExportJobTransformationResult transformResult = new ExportJobTransformationResult(success);
		List<File> ourTransformedFiles = new ArrayList<File>();
		transformResult.setTransformedFiles(ourTransformedFiles);

		log.trace("<<<TransformJobContent");
		return transformResult;

	}
	
	private void runPackage(String[] args) throws BaseTeamsException {
		log.trace(">>>RunPackage");
		TPackage compress = new TPackage();

		// TPackage runs in the same JVM; a return code of zero means success.
		int retCode = compress.run(args);

		if (retCode != 0)
		{
			log.error("Transformer TPackage return code [" + retCode + "] indicates error.");
			Map<String, String> data = new HashMap<String, String>();
			// The return code is stored as text under RETURN_CODE in the exception data.
			data.put("RETURN_CODE", "" + retCode);

			throw new BaseTeamsException("message.error.transformer.failed", "Bad return code from TPackage.", data);
		}
		else
		{
			log.debug("TPackage ran successfully.");
		}
		log.trace("<<<RunPackage");
	}
	
	
}
