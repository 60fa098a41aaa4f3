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
	
	/**
	 * Builds the command array for the TPackage
	 * <P>
	 * The argument values come first, ordered by argument number, followed by
	 * the managed directory root and then the absolute paths of the files.
	 * 
	 * @param transformerInstance the instance whose values override the configured arguments
	 * @param fileList the files to add to the package
	 * @return the TPackage command line
	 */
	protected String[] buildCommandArray(TransformerInstance transformerInstance, List<File> fileList) 
	{
        // Copy the instance values in the values map
        for(TransformerInstanceValue value : transformerInstance.getAttributeValues()) {
            // Instance values replace the configured argument options in the shared map, so each
            // argument takes the instance value when one is given.
            getValueMap().put(value.getArgumentNumber(), value.getValue());            
        }
        
        int size = getTransformerInfo().getArguments().size();
        // Sorting a copy leaves the order of the configured argument list untouched.
        List<TransformerArgument> args = new ArrayList<TransformerArgument>(size);
        List<String> commandList = new ArrayList<String>(size);
        for(int i = 0; i < size; i++) {        
        	TransformerArgument transformerArgument = getTransformerInfo().getArguments().get(i); 
        	args.add(transformerArgument);
        }
        
        // Sort on the order
        Collections.sort(args, new Comparator<TransformerArgument>() {
            public int compare(TransformerArgument o1, TransformerArgument o2) {
                // Collections.sort is stable, so arguments with the same number keep their
                // configured order.
                return o1.getArgumentNumber().compareTo(o2.getArgumentNumber());
            }
        });
        
        // Extract the arg string
        for(int i = 0; i < args.size(); i++) {        
        	// An argument number with no map entry adds a null element to the command.
        	String value = getValueMap().get(args.get(i).getArgumentNumber());        
            commandList.add(value);
        }
                        
        // E.g. values {2:"b", 1:"a"}, root /md and one file /x/f give "a", "b", "/md", "/x/f".
        commandList.add(managedDirectoryRoot.getAbsolutePath());
        
        // Add the file to be added to the zip file
        for(int i = 0; i < fileList.size(); i++)
        {
        	File file = fileList.get(i);
        	commandList.add(file.getAbsolutePath());
        }
                
        // And finish up by converting it all into string[]
        String[] commandArray = new String[commandList.size()];
        commandArray = commandList.toArray(commandArray);
        
		return commandArray;
	}

	/**
	 * TPackage 'delivery' transformer
	 */
	@Override
	protected ExportJobTransformationResult performDelivery(TransformerInstance transformerInstance, List<File> fileList) throws BaseTeamsException 
	{
		// Build command array for tpkg
		String[] packageArgs = buildCommandArray(transformerInstance, fileList);
        // The guard skips the whole loop when debug output is off.
        if(log.isDebugEnabled())
        {
            for(int i = 0; i < packageArgs.length; i++)
            {
                String packageArg = packageArgs[i];
                log.debug("TPackage export job transformer argument [" + packageArg + "].");
            }
        }
		
        // Run tpkg to produce the result
		runPackage(packageArgs);
        
        // TODO: Can we verify result?
        boolean success = true;
        
        // Failures never reach this line, because runPackage throws on a non-zero return code.
        ExportJobTransformationResult transformResult = new ExportJobTransformationResult(success);
        
        // no transformed files are returned
        List<File> ourTransformedFiles = new ArrayList<File>();
        transformResult.setTransformedFiles(ourTransformedFiles);
        log.trace("<<<TransformJobContent");        
        return transformResult;
	}

	/**
	 * Actually runs the compression process
	 * 
	 * @param args the tpackage command line as string array
	 * 
	 * @throws BaseTeamsException on non-zero return code
	 */
	private void runPackage(String[] args) throws BaseTeamsException {
        log.trace(">>>RunPackage");
		
		// Create TPackage instance
		TPackage compress = new TPackage();
		
		// Run it!
		int retCode = compress.run(args);
		
		if(retCode != 0) {
			log.error("Transformer TPackage return code [" + retCode + "] indicates error.");
			Map<String, String> data = new HashMap<String, String>();
			// The return code is stored as a string, e.g. 3 becomes "3".
			data.put("RETURN_CODE", ""+retCode);
			throw new BaseTeamsException("message.error.transformer.failed", "Bad return code from TPackage.", data);
		}
		
		log.debug("TPackage ran successfully.");
        log.trace("<<<RunPackage");
	}
}
