package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.ExportTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * To transform a PDF file to text file
 */
public class PdfToTextTransformer extends BaseTransformer implements ImportTransformer,ExportTransformer
	{
	/** Logger */
	private static final Log log = LogFactory.getLog(PdfToTextTransformer.class);

	/** File location of the PDF to text executable */
	private String _executable;

	/**
	 * Constructor
	 */
	public PdfToTextTransformer()
		{
		super();
		}

	/**
	 * Resolves the executable path once; every later transformation reuses it, so this must run
	 * before any transform call.
	 */
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
		{
		// executable
		_executable = super.getPortableExecutable(info.getExecutable(), configurationAttributesMap);
		log.info("PDF to text executable: " + _executable);
		}

	@Override
	public ImportTransformationResult transformAssetForImport(
			TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources
			) throws BaseTeamsException
		{

		log.trace(">>transformAssetForImport()");


		// Import never passes transformer arguments, so the command always takes the fixed form of
		// executable, encoding, source and destination.
		List<String> argOptionList = null;
		
		// The database character set picks the output encoding: UTF8 and UTF16 yield UTF-8 text,
		// anything else yields Latin1.
		String dbCharacterSet = assetWrapper.getDbCharacterSet();
		
		
		// Run transformation
		File tempfile = performTransformation(workingDir, assetWrapper.getMasterFile(), argOptionList, dbCharacterSet);

		ImportTransformationResult transformationResult = new ImportTransformationResult(true);

		// Associate the generated text file with the result so other
		// transformers may use it.
		if(tempfile.exists())
			{
			transformationResult.setTextContentFile(tempfile);
			}
		else
			{
			log.warn("No text file generated from PDF file "+assetWrapper.getMasterFile().getAbsolutePath());
			}

		log.trace("<<transformAssetForImport()");
		return transformationResult;
		}

	@Override
	public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper transformerAssetWrapper,
			File workingDir, List<TransformerArgument> argList,
			ServerPluginResources pluginResources) throws BaseTeamsException
		{
		// Export ignores the database character set and always asks for UTF-8 output.
		log.trace(">>>TransformAssetForExport");

		// Export always creates the text file in UTF8
		List<String> argOptionList = processTransformerArgs(argList);
		File transformedFile=null;

		// perform transformation
		transformedFile=performTransformation(workingDir, transformerAssetWrapper.getMasterFile(), argOptionList,"UTF8");
		
		ExportTransformationResult transformationResult =new ExportTransformationResult(true);
		
		// Associate the transformed file with the result so other transformers
		// may use it.
		if(transformedFile.exists())
			{
			transformationResult.setTransformedMasterContentFile(transformedFile);
			}
		else
		{
			// Unlike import, which only logs a warning, export fails outright when no text file
			// was produced.
			throw new BaseTeamsException("message.error.transformer.text-conversion-failed",
					"Unable to generate text from PDF for file [" + transformerAssetWrapper.getMasterFile().getAbsolutePath() + "].");
		}

		
		
		log.trace("<<<TransformAssetForExport");
		return transformationResult; 

		}

		/**
		 * Get output file. It sets the output filename with extension .txt
		 * It also make sures that if a file with same name exists it creates a different file with different name
		 */
		private File getOutputFile(File workingDir, File sourceFile)
		{
		log.trace(">>>GetOutputFile");

		// For "report.v2.pdf" the base name is "report.v2", so the output is "report.v2.txt".
		String baseName = FilenameUtils.getBaseName(sourceFile.getName());
		File outFile = new File(workingDir, baseName + ".txt");
		
		// make sure we have a unique file name
		if (outFile.exists())
			{
			if (log.isWarnEnabled())
				{
				log.warn("Found existing file with name " + outFile.getAbsolutePath());
				}
			// Adds the current millisecond time, such as "report-1700000000000.txt", so an earlier
			// output in the working directory is not overwritten.
			outFile = new File(workingDir, baseName + '-' + System.currentTimeMillis() + ".txt");
			}
			log.trace("<<<GetOutputFile");
			return outFile;
		}

	/**
	 * Genarate txt from supplied PDF file
	 */
	private File performTransformation(File workingDir, File sourceFile, List<String> argOptionList,String characterSet) throws BaseTeamsException
		{
		log.trace(">>>PerformTransformation");

		// generate the path for the text file
		File destFile = getOutputFile(workingDir, sourceFile);
		String destPath = FilenameUtils.getFullPath(destFile.getAbsolutePath());

		// Check whether the file name contains non-ASCII characters
		String baseName = FilenameUtils.getBaseName(sourceFile.getName());
		// Any base-name character that ASCII cannot encode sends the run through the temporary
		// ASCII-named copies below.
		boolean containsNonAsciiChar = true;
		CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();

		if (encoder.canEncode(baseName))
			containsNonAsciiChar = false;

		//file variables
		String originalName = null;
		String path = null;
		File asciiNameFile = null;
		File destAsciiNameFile = null;
		String destName = null;

		if (containsNonAsciiChar)
			{

			// If path contains Non Ascii characters then rename the file
			originalName = FilenameUtils.getName(sourceFile.getName());
			path = FilenameUtils.getFullPath(sourceFile.getAbsolutePath());

			// The temporary name is built from the hash code and the time, so it holds only ASCII
			// characters, such as "alc--12345-1700000000000.pdf".
			String destAsciiName = "alc-" + originalName.hashCode() + "-" + System.currentTimeMillis();
			String ext = FilenameUtils.getExtension(sourceFile.getName());

				asciiNameFile = new File(path, destAsciiName + "." + ext);
				// The source file is renamed in place, so the original name must be restored after
				// the run, even when the exit code is non-zero.
				sourceFile.renameTo(asciiNameFile);

				//destnation file
				destName = FilenameUtils.getName(destFile.getName());// temp name
				ext = FilenameUtils.getExtension(destFile.getName());// get the extension it can be .txt

				// This name drops the dash after "alc" that the source name uses; it is renamed
				// back to destName after the run.
				destAsciiNameFile = new File(destPath,("alc" + destName.hashCode()) + "-" + System.currentTimeMillis() + "." + ext);
				destFile.renameTo(destAsciiNameFile);
			}

		String outputCharacterSet = null;

		if ("UTF8".equals(characterSet) || "UTF16".equals(characterSet))
			{
			// If characterset passed into the method is UTF8 or UTF16 then create text file in UTF-8 format which also supports Unicode characters
			outputCharacterSet = "UTF-8";
			}
		else
			{
			//Create text file in LATIN1 character set which support Ascii characters also
			outputCharacterSet = "Latin1";
			}


		// build exec command
		String[] command = null;


		// The user's options come first, then "-enc" and the encoding, and the input and output
		// paths last.
		if (argOptionList != null)
			{
			List<String> commandList = new ArrayList<String>();

			// executable
				commandList.add(_executable);
			for (int i = 0; i < argOptionList.size(); i++)
				{
				String arg = argOptionList.get(i);
				commandList.add(arg);
				}

			commandList.add("-enc");
			commandList.add(outputCharacterSet);
			if (containsNonAsciiChar)
				{
				commandList.add(asciiNameFile.getAbsolutePath());
				commandList.add(destAsciiNameFile.getAbsolutePath());
				}
			else
				{
				commandList.add(sourceFile.getAbsolutePath());
				commandList.add(destFile.getAbsolutePath());
				}
			// Create the command strings array
			command = new String[commandList.size()];
			command = commandList.toArray(command);
			}
		else
			{
			if (containsNonAsciiChar)
				{
				command = new String[]{_executable, "-enc", outputCharacterSet, asciiNameFile.getAbsolutePath(), destAsciiNameFile.getAbsolutePath()};
				}
			else
				{
				command = new String[]{_executable, "-enc", outputCharacterSet, sourceFile.getAbsolutePath(), destFile.getAbsolutePath()};
				}

			}

		// dump the command for debug purposes
		if (log.isDebugEnabled())
			{
			dumpCommands(command);
			}

		// execute the command
		int returnCode = 0;
		try
			{
			
			
			 // The setting is in kilobytes; the default of 100 gives 102400 bytes of buffered
			 // process output.
			 int max_Buffer_size =( SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER", "MAX_BUFFER_SIZE", 100)) * 1024;
			
			
			ProcessResult result = ProcessUtils.execCommand(command, workingDir, TransformerConstants.getDefaultTransformerTimeout(),max_Buffer_size );
			// A non-zero exit only logs a warning and carries on; the caller decides from whether
			// the output file exists.
			if (result.getExitValue() != 0)
				{
				returnCode = result.getExitValue();
				log.warn("Non-zero exit value returned: " + result.getExitValue());

				if (!destFile.exists())
					{
					log.warn("Unable to generate text file from PDF."
							+ " Process return value: "
							+ result.getExitValue()
							+ ". PDF file = "
							+ sourceFile.getAbsolutePath());
					}
				}

			//If Non Ascii Character Found then rename the file back.
			if (containsNonAsciiChar)
				{
				// Restores both original names; destFile is rebuilt from destName so the existence
				// check below looks at the restored path.
				asciiNameFile.renameTo(new File(path, originalName));
				destFile = new File(destPath, destName);
				destAsciiNameFile.renameTo(destFile);
				}

			if (destFile.exists())
				{

				File utf16File = null;

				// UTF16 output is made in two steps: the tool writes UTF-8, then this step
				// converts it to a UTF-16 copy.
				if ("UTF16".equals(characterSet))
					{
					// If characterSet=UTF16 then we need to create another text file which supports Unicode Character Outputs
					utf16File = new File(destPath, "utf-16-" + System.currentTimeMillis() + destFile.getName());
					if (!utf16File.exists())
						utf16File.createNewFile();

					
					 // Database type used for the conversion
					String dbType = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "DB_TYPE");
					
					

					// convert the destFile in UTF-8 format to UTF-16 fomrat
					FileUtils.convertUTF8toUTF16(destFile, utf16File, dbType);
					}

				// Replaces the UTF-8 file with the UTF-16 one under the same name, so callers
				// always get the path returned by getOutputFile.
				if (utf16File != null)
					{
					FileUtils.deleteFile(destFile.getPath());
					utf16File.renameTo(destFile);
					}
				}

			}
		catch (Exception e)
			{
			// A source file still under its temporary name gets its original name back.
			if (containsNonAsciiChar)
				asciiNameFile.renameTo(new File(path, originalName));
			// The command line, return code and working directory are attached to the exception
			// for diagnosis; returnCode stays 0 if the failure came before a non-zero exit.
			Map data = new HashMap();
			data.put("Command Line", StringUtils.join(command, " "));
			data.put("Return Code", "" + returnCode);
			data.put("Working Directory", workingDir);

			throw new BaseTeamsException("message.error.transformer.failed",
					"Unable to generate text file from PDF. PDF file ["
					+ sourceFile.getAbsolutePath()
					+ "].",
					data, e);
			}
		
		log.trace("<<<PerformTransformation");
		return destFile;
		}

	/**
	 * Helper method to process transformation arguments
	 * Return null if input is null or empty, the list of non-empty argument options otherwise
	 */
	private List<String> processTransformerArgs(List<TransformerArgument> argList)
		{
		log.trace(">>>ProcessTransformerArgs");

		List<String> argOptionList = null;
		// Returning null rather than an empty list makes performTransformation use its fixed
		// command form.
		if (argList == null || argList.size() == 0)
			{
			log.trace("<<<ProcessTransformerArgs. Null or zero length input.");
			return null;
			}

		argOptionList = new ArrayList<String>();
		for (int i = 0; i < argList.size(); i++)
			{
			TransformerArgument transformerArgument = argList.get(i);
			String argOption = transformerArgument.getArgumentOption();
			// Null or empty options are skipped so no blank element reaches the command line.
			if (argOption != null && argOption.length() > 0)
				{
				log.debug("Transformer argument [" + argOption + "].");
				argOptionList.add(argOption);
				}
			}
		log.trace("<<<ProcessTransformerArgs");
		return argOptionList;
		}

	/**
	 * Helper method - print the command lines
	 */
	private void dumpCommands(String[] cmds)
		{
		for (int i = 0; i < cmds.length; i++)
			{
			String cmd = cmds[i];
			log.debug("Transformer command element [" + cmd + "].");
			}
		}


	}
