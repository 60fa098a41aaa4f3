/*
 * Converts a PDF master file to a text file by running an external executable, for both import and
 * export. The executable path is resolved once in initialize, so initialize must run before either
 * transform method. Each transform method calls performTransformation, which picks a free .txt
 * name in the working directory and builds the command line. It runs the process, then
 * post-processes the output and returns the text file. The import path passes no extra options and
 * uses the asset's database character set; the export path passes the configured argument options
 * and always asks for UTF-8.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.server.common.plugin.ServerPluginResources;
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
 * Converts PDF files to text using an external PDF to text executable.
 */
public class PdfToTextTransformer extends BaseTransformer implements ImportTransformer, ExportTransformer {

	private static final Log log = LogFactory.getLog(PdfToTextTransformer.class);

	private String _executable;

	/**
	 * Preference value in kilobytes, converted to bytes and passed to ProcessUtils.execCommand;
	 * with the default of 100 this is 102400.
	 */
	private static int max_Buffer_size = Preferences.getIntPreference("COMMON", "SERVER", "MAX_BUFFER_SIZE", 100)
			* 1024;

	@Override
	public void initialize(TransformerInfo info,Map<String, String> configurationAttributesMap) {
		// Stored for every later command line; each command built in performTransformation starts
		// with this value.
		_executable = super.getPortableExecutable(info.getExecutable() , configurationAttributesMap);
		log.info("PDF to text executable: " + _executable);
	}

	@Override
	public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {
		log.trace(">>transformAssetForImport()");

		// Left null so the command holds only the -enc option and the two file paths.
		List<String> argOptionList = null;

		String dbCharacterSet = assetWrapper.getDbCharacterSet();

		// A missing output file is not an error on import: the result is still marked successful
		// and carries no text content file.
		File transformedFile = performTransformation(workingDir, assetWrapper.getMasterFile(), argOptionList, dbCharacterSet);
		ImportTransformationResult result = new ImportTransformationResult(true);
		if (transformedFile.exists()) {
			result.setTextContentFile(transformedFile);
		} else {
			log.warn("No text file generated from PDF file " + assetWrapper.getMasterFile().getAbsolutePath());
		}
		log.trace("<<transformAssetForImport()");
		return result;
	}

	@Override
	public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {
		log.trace(">>>TransformAssetForExport");
		List<String> argOptionList = processTransformerArgs(argList);
		// Fixed to "UTF8", so export output is always requested as UTF-8 whatever the database
		// uses.
		File transformedFile = performTransformation(workingDir, assetWrapper.getMasterFile(), argOptionList, "UTF8");
		ExportTransformationResult result = new ExportTransformationResult(true);
		// Unlike import, export treats a missing output file as a failure.
		if (!transformedFile.exists()) {
			throw new BaseTeamsException("message.error.transformer.text-conversion-failed",
					"Unable to generate text from PDF for file [" + assetWrapper.getMasterFile().getAbsolutePath() + "].");
		} else {
			result.setTransformedMasterContentFile(transformedFile);
		}
		log.trace("<<<TransformAssetForExport");
		return result;
	}

	/*
	 * Returns output file in the specified working directory. Target file
	 * extension is always .txt
	 */
	private File getOutputFile(File workingDir, File sourceFile) {
		log.trace(">>>GetOutputFile");

		// For "report.pdf" the base name is "report", giving "report.txt"; if that exists the name
		// becomes "report-<current millis>.txt". The file is only named here, not created.
		String baseName = FilenameUtils.getBaseName(sourceFile.getName());

		File outFile = new File(workingDir, baseName + ".txt");
		if (outFile.exists()) {
			if (log.isWarnEnabled()) {
				log.warn("Found existing file with name " + outFile.getAbsolutePath());
			}
			outFile = new File(workingDir, baseName + '-' + System.currentTimeMillis() + ".txt");
		}

		log.trace("<<<GetOutputFile");
		return outFile;
	}

	/*
	 * Executes process to convert PDF to text. Target file extension is always
	 * .txt
	 */
	private File performTransformation(File workingDir, File sourceFile, List<String> argOptionList, String characterSet)
			throws BaseTeamsException {
		log.trace(">>>PerformTransformation");

		// Only the base name is checked for ASCII, so a non-ASCII extension alone does not trigger
		// the renaming below.
		File destFile = getOutputFile(workingDir, sourceFile);
		String destPath = FilenameUtils.getFullPath(destFile.getAbsolutePath());
		String baseName = FilenameUtils.getBaseName(sourceFile.getName());
		CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
		boolean containsNonAsciiChar = true;
		if (encoder.canEncode(baseName))
			containsNonAsciiChar = false;
		String originalName = null;
		String path = null;
		File asciiNameFile = null;
		File destAsciiNameFile = null;
		String destName = null;
		// Non-ASCII names are temporarily replaced by ASCII ones for the executable
		if (containsNonAsciiChar) {
			originalName = FilenameUtils.getName(sourceFile.getName());
			path = FilenameUtils.getFullPath(sourceFile.getAbsolutePath());
			// The master file is renamed in place to "alc-<hash of original name>-<millis>.<ext>",
			// an ASCII-only name in the same directory.
			String destAsciiName = "alc" + "-" + originalName.hashCode() + "-"
					+ System.currentTimeMillis();
			String ext = FilenameUtils.getExtension(sourceFile.getName());
			asciiNameFile = new File(path, destAsciiName + "." + ext);
			sourceFile.renameTo(asciiNameFile);
			destName = FilenameUtils.getName(destFile.getName());
			ext = FilenameUtils.getExtension(destFile.getName());
			destAsciiNameFile = new File(destPath, "alc" + destName.hashCode() + "-"
					+ System.currentTimeMillis() + "." + ext);
			destFile.renameTo(destAsciiNameFile);
		}
		// Output encoding follows the database character set
		String outputCharacterSet = null;
		// "UTF16" also maps to UTF-8 here; the UTF-16 form is produced afterwards by converting
		// the UTF-8 output.
		if ("UTF8".equals(characterSet) || "UTF16".equals(characterSet)) {
			outputCharacterSet = "UTF-8";
		} else {
			outputCharacterSet = "Latin1";
		}

		// Construct command line array.
		String[] command = null;
		// Resulting order is executable, options, "-enc", encoding, input path, output path; the
		// else branch builds the same order with no options.
		if (argOptionList != null) {
			List<String> commandList = new ArrayList<String>();
			commandList.add(_executable);
			for (int i = 0; i < argOptionList.size(); i++) {
				String arg = argOptionList.get(i);
				commandList.add(arg);
			}
			commandList.add("-enc");
			commandList.add(outputCharacterSet);
			if (containsNonAsciiChar) {
				commandList.add(asciiNameFile.getAbsolutePath());
				commandList.add(destAsciiNameFile.getAbsolutePath());
			} else {
				commandList.add(sourceFile.getAbsolutePath());
				commandList.add(destFile.getAbsolutePath());
			}
			command = new String[commandList.size()];
			command = commandList.toArray(command);
		} else {
			if (containsNonAsciiChar)
				command = new String[] { _executable, "-enc", outputCharacterSet, asciiNameFile.getAbsolutePath(),
						destAsciiNameFile.getAbsolutePath() };
			else
				command = new String[] { _executable, "-enc", outputCharacterSet, sourceFile.getAbsolutePath(),
						destFile.getAbsolutePath() };
		}
		// Log command elements, if debug is on.
		if (log.isDebugEnabled()) {
			dumpCommands(command);
		}
		int returnCode = 0;
		try {
			ProcessResult result = ProcessUtils.execCommand(command, workingDir,
					TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT, max_Buffer_size);
			// A non-zero exit is only logged and recorded in returnCode; it does not throw, so
			// callers decide by whether the output file exists.
			if (result.getExitValue() != 0) {
				returnCode = result.getExitValue();
				log.warn("Non-zero exit value returned: " + result.getExitValue());
				if (!(destFile.exists())) {
					log.warn("Unable to generate text file from PDF. Process return value: " + result.getExitValue()
							+ ". PDF file = " + sourceFile.getAbsolutePath());
				}
			}
			// Restore the original file names after conversion
			if (containsNonAsciiChar) {
				// The original names are restored here when the process call returns; if it
				// throws, only the master file name is restored, in the catch block.
				asciiNameFile.renameTo(new File(path, originalName));
				// destFile is reassigned so the returned file and the UTF-16 step below use the
				// restored name.
				destFile = new File(destPath, destName);
				destAsciiNameFile.renameTo(destFile);
			}

			if (destFile.exists()) {
				// Convert the UTF-8 output to UTF-16 when the database uses UTF-16
				File utf16File = null;
				if ("UTF16".equals(characterSet)) {
					// The temporary name is prefixed with "utf-16-" and the current millis,
					// keeping it in the same directory as the output.
					utf16File = new File(destPath, "utf-16-" + System.currentTimeMillis() + destFile.getName());
					if (!utf16File.exists()) {
						utf16File.createNewFile();
					}
					String dbType = Preferences.getPreference("COMMON", "SERVER", "DB_TYPE");
					FileUtils.convertUTF8toUTF16(destFile, utf16File, dbType);
				}

				// The UTF-16 copy replaces the UTF-8 output under the same name, so callers always
				// receive destFile.
				if (utf16File != null) {
					FileUtils.deleteFile(destFile.getPath());
					utf16File.renameTo(destFile);
				}

			}

		} catch (Exception e) {
			if (containsNonAsciiChar) {
				asciiNameFile.renameTo(new File(path, originalName));
			}
			// Collects diagnostics for the wrapped exception; returnCode is still 0 if the failure
			// happened before an exit value was read.
			Map data = new HashMap();
			data.put("Command Line", StringUtils.join(command, " "));
			data.put("Return Code", "" + returnCode);
			data.put("Working Directory", workingDir);
			throw new BaseTeamsException("message.error.transformer.failed",
					"Unable to generate text file from PDF. PDF file [" + sourceFile.getAbsolutePath() + "].", data, e);
		}
		log.trace("<<<PerformTransformation");
		return destFile;
	}

	/*
	 * Collects the non-empty argument options of the transformer arguments.
	 * Returns null for null or empty input.
	 */

	private List<String> processTransformerArgs(List<TransformerArgument> argList) {
		log.trace(">>>ProcessTransformerArgs");

		List<String> argOptionList = null;
		// An argument list whose options are all null or empty yields an empty, non-null list,
		// which builds the same command as the null case.
		if (argList != null && argList.size() != 0) {
			argOptionList = new ArrayList<String>();
			for (int i = 0; i < argList.size(); i++) {
				TransformerArgument transformerArgument = argList.get(i);
				String argOption = transformerArgument.getArgumentOption();
				if (argOption != null && argOption.length() > 0) {
					log.debug("Transformer argument [" + argOption + "].");
					argOptionList.add(argOption);
				}
			}

			log.trace("<<<ProcessTransformerArgs");
		} else {
			log.trace("<<<ProcessTransformerArgs. Null or zero length input.");
		}

		return argOptionList;
	}

	/**
	 * Called only when debug logging is on, so the per-element loop costs nothing otherwise.
	 */
	private void dumpCommands(String[] cmds) {
		for (int i = 0; i < cmds.length; i++) {
			String cmd = cmds[i];
			log.debug("Transformer command element [" + cmd + "].");
		}
	}
}
