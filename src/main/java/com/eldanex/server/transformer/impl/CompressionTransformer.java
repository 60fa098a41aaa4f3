/*
 * Compresses a working directory by running TPackage in-process, using a command built from the
 * client transformer arguments, and then leaves only the compressed file there.
 * transformJobContent first collects the "@name" value and fills in fallbacks for the output name
 * and the directory. It then rewrites the arguments that contain those tags into command tokens
 * and runs the package. The single resulting file is returned in the result, and every other entry
 * of the working directory is deleted. initialize only stores the info, which the shown methods do
 * not read.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.export.ExportList;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.application.tpackage.TPackage;

/**
 * <p>
 * Compresses the exported content of the working directory with TPackage.
 * The "@name" argument names the compressed file, falling back to the
 * {@link ExportList#getName()}; "@dir" is replaced by the working directory.
 * </p>
 */
public class CompressionTransformer implements ExportJobTransformer
{
	private static final Log log = LogFactory.getLog(CompressionTransformer.class);
	
	private static final String NAME_TAG = "@name";
	private static final String DIR_TAG = "@dir";
	private static final String DEFAULT_OUTPUT_NAME = "eldanex_export";



	private TransformerInfo _info = null;
	
		public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
	{
        _info = info;
	}
	
	public ExportJobTransformationResult transformJobContent(List<File> transformedFiles,
	                                                         List<TransformerAssetWrapper> assetList,
	                                                         File exportXmlFile,
	                                                         File workingDir,
	                                                         List<TransformerArgument> argList,
                                               				 ExportList exportList,
                                               				 ServerPluginResources resources) throws BaseTeamsException
	{
		log.trace(">>>TransformJobContent");
		
		Map<String, String> replaceMap = new HashMap<String, String>();
		
		// Fills replaceMap before the command is built, so the tag rewriting below sees the
		// client's chosen name; when several arguments are exactly "@name", the last one wins.
		handleClientTransformerArgs(argList, replaceMap);
		
		// If no "@name" argument exists, the export list name (or the default) is used instead.
		String name = replaceMap.get(NAME_TAG);
		
		// This also covers an "@name" argument whose default value is null, because its stored
		// null entry reads back as null here.
		if (name == null)
		{
			replaceMap.put(NAME_TAG, getCompressedFilename(exportList));
		}
		
		replaceMap.put(DIR_TAG, workingDir.getAbsolutePath());
		
		// Example: workingDir /tmp/job and the name "photos" give /tmp/job/photos; this is the
		// returned path unless an argument containing "@name" overrides it below.
		String compressedFileName = new File(workingDir, replaceMap.get(NAME_TAG)).getAbsolutePath();
		
		// With no arguments TPackage is not run at all, yet the method still returns a success
		// result naming this path.
		if (argList == null || argList.isEmpty())
        {
			log.error("Transformer args are empty!");
        }
		else
		{
			String workingDirStr = workingDir.getAbsolutePath();
			// Either slash counts as a trailing separator, so the file name can be appended
			// directly below.
			if ( !workingDirStr.endsWith("\\") && !workingDirStr.endsWith("/"))
			{
				workingDirStr += File.separator;
			}
			
			List<String> commandList = new ArrayList<String>();
			for (int i = 0; i < argList.size(); i++)
			{
				TransformerArgument arg = argList.get(i);
				String argOption = arg.getArgumentOption();
				
				String defaultValue = arg.getDefaultValue();
				
				if (log.isDebugEnabled())
				{
					log.debug("Transformer Arg - ArgOption [" + argOption + "], Default Value [" + defaultValue + "].");
				}
						
				if (argOption != null)
				{
					// Any option containing "@name", such as "-o@name", is dropped from the
					// command and its default value becomes the full output path, e.g.
					// /tmp/job/photos; setDefaultValue also changes the caller's argument object.
					if (argOption.indexOf(NAME_TAG) != -1)
					{
						String fileName = replaceMap.get(NAME_TAG);
						String fullyQualifiedFileName = workingDirStr + fileName;
						argOption = null;
						arg.setDefaultValue(fullyQualifiedFileName);
						defaultValue = fullyQualifiedFileName;
						
						if (log.isDebugEnabled())
						{
							log.debug("Replaced ArgOption [" + fileName + "].");
						}
						
						compressedFileName = fullyQualifiedFileName; 
					}
					else if (argOption.indexOf(DIR_TAG) != -1)
					{
						// The tag text is substituted in place, so "@dir/tmp" becomes
						// "/tmp/job/tmp" for the example directory.
						argOption = argOption.replace(DIR_TAG, replaceMap.get(DIR_TAG));
						if (log.isDebugEnabled())
						{
							log.debug("Replaced ArgOption [" + argOption + "].");
						}
					}
					
					if (argOption != null)
					{
						commandList.add(argOption);
					}
				}
				
				// A default value follows its option as a separate token, and empty values are
				// left out.
				if (defaultValue != null && defaultValue.length() > 0 )
				{
					commandList.add(defaultValue);
				}
			}
			
			String[] commandArray = new String[commandList.size()];
			commandArray = commandList.toArray(commandArray);
			
			if (log.isDebugEnabled())
			{
				for (int i = 0; i < commandArray.length; i++)
				{
					String cmd = commandArray[i];
					log.debug("Transformer command [" + cmd + "].");
				}
			}
			
			// A non-zero return code throws here, so no result is returned and the working
			// directory is not cleaned up.
			runPackage(commandArray);
		}
		
		boolean success = true;
		ExportJobTransformationResult transformResult = new ExportJobTransformationResult(success);
		List<File> ourTransformedFiles = new ArrayList<File>();
		// If no argument contained "@name", compressedFileName holds the name from replaceMap in the
		// working directory.
		File compressedFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(compressedFileName));
		ourTransformedFiles.add(compressedFile);
		
		transformResult.setTransformedFiles(ourTransformedFiles);
	
		// Remove any other files from the working directory so that only the compressed file remains.
		File[] filesToDelete = workingDir.listFiles();
		for (File file: filesToDelete) 
		{
			// Only an entry whose name equals the compressed file's name is kept; the match is by
			// name, not by full path.
			if (!file.getName().equals(compressedFile.getName())) 
			{
				boolean deleted = false;
				// If file is a directory, remove child files first 
				if (file.isDirectory()) 
				{
					// FileUtils.listFiles returns files from the whole subtree but no directories,
					// so only files are removed first; the delete of the directory itself succeeds
					// only if it is then empty.
					Collection<File> subFiles = FileUtils.listFiles(file, null, true);
					for (File subFile : subFiles)
					{
						deleted = subFile.delete();
						log.debug("Removing sub file <" + subFile.getPath() + "> deleted " + deleted);
					}
				}
				// Delete results are only logged, so an entry that cannot be removed does not fail
				// the job.
				deleted = file.delete();
				log.debug("Removing file" + file.getPath() + " deleted " + deleted);
			}
		}
		
		if (log.isInfoEnabled())
		{
			log.info("Compression Transformer output filename is [" + compressedFileName + "].");
		}
		
		log.trace("<<<TransformJobContent");
		
		return transformResult;
	}
	
	private String getCompressedFilename(ExportList exportList)
	{
		String name = exportList.getName();
		
		if (name == null || name.length() == 0)
		{
			name = DEFAULT_OUTPUT_NAME;
		}
		
		return name;
	}
	
	private void handleClientTransformerArgs(List<TransformerArgument> argList, Map<String, String> replaceMap)
	{
		log.trace(">>>HandleClientTransformerArgs");
		
		String name = null;
		
		for (TransformerArgument argument : argList) 
		{
			if (log.isDebugEnabled())
		    {
		        log.debug("Client transformer argument option [" + argument.getArgumentOption() + "], default value [" + argument.getDefaultValue() + "].");
		    }
		    
			// This matches only an option exactly equal to "@name"; options that merely contain
			// the tag are handled when the command is built.
			if (argument.getArgumentOption() != null && argument.getArgumentOption().equals(NAME_TAG))
			{
				String defaultValue = argument.getDefaultValue();
				
				replaceMap.put(NAME_TAG, defaultValue);
			}
		}
		
		log.trace("<<<HandleClientTransformerArgs");
		
	}
	
	/**
	 * Runs TPackage with the given arguments.
	 * 
	 * @param args
	 * @throws BaseTeamsException if TPackage returns a non-zero code
	 */
	private void runPackage(String[] args) throws BaseTeamsException
	{
		log.trace(">>>RunPackage");
		
		TPackage compress = new TPackage();
		// TPackage runs in the same process, with the assembled tokens as its argument array.
		int retCode = compress.run(args);
		
		if (retCode != 0)
		{
			Map<String, String> data = new HashMap<String, String>();
			data.put("RETURN_CODE", "" + retCode);
			throw new BaseTeamsException("message.error.transformer.failed", "Bad return code from TPackage." , data);
		}
		log.debug("TPackage ran successfully.");
		
		log.trace("<<<RunPackage");
	}
}
