/*
 * Converts an imported master file to a PDF preview by running an external Java converter jar
 * against an OpenOffice service on a configured port, then attaches the PDF to the asset as its
 * PDF rendition content. initialize stores the executable name and a comma-separated extension
 * list. transformAssetForImport checks a system setting and the file extension, then creates a
 * unique working subfolder. It fills the inherited args field through setImportArgs and passes it
 * to setPDFPreview. setPDFPreview gives non-ASCII source names a temporary ASCII name, runs the
 * process, picks the output out of the folder and restores the source name afterwards.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.BaseImageTransformer;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class OpenOfficeTransformer extends BaseImageTransformer implements ImportTransformer 
{
	private static final Logger log = Logger.getLogger(OpenOfficeTransformer.class);
	
	/**
	 * If TEAMS_HOME is unset, getenv returns null and string concatenation yields the text "null"
	 * followed by the separator.
	 */
	private static final String TEAMS_HOME = System.getenv("TEAMS_HOME") + File.separator;
	/**
	 * Holds only a directory prefix; setPDFPreview appends the configured executable name to it to
	 * form the jar path.
	 */
	public static String JODCONVERTER_JAR = TEAMS_HOME + "deploy" + File.separator;
	public static final String OPENOFFICE_DEFAULT_PORT = "8100";
	private String executable;
	private String sourceFileExtension;
	/**
	 * Static, so it is shared by every instance; each transform call replaces it when the
	 * configuration supplies extensions, and getOpenOfficeSupportedExtensions returns whatever was
	 * set last.
	 */
	private static List<String> supportedExtensionsList= new ArrayList<String>();
	
	@Override
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
	{
		this.executable = info.getExecutable();
		// Read from the SUPPORTED_EXTENSIONS attribute and may be null, in which case the shared
		// list is left as it was.
		this.sourceFileExtension = configurationAttributesMap.get("SUPPORTED_EXTENSIONS");
		
	}
	
	@Override
	public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper,
			File destinationFolder, List<TransformerArgument> argList, ServerPluginResources resources) 
	{
		ImportTransformationResult result = new ImportTransformationResult(false);
		Asset asset = assetWrapper.getAsset();
		// Falls back to "N" when the setting is absent; any value other than n or N enables the
		// conversion.
		String openOfficeEnabled = SystemSettingTaskHelper.getSystemSetting("IMPORT","SERVER","USE_APACHE_OPENOFFICE","N");
		/*supported extensions come from the configuration*/
		if(null!=this.sourceFileExtension) {
			// The split keeps surrounding spaces, so "doc, xls" yields " xls", which will not
			// match an extension of "xls".
			supportedExtensionsList= Arrays.asList(sourceFileExtension.split(","));
		}
		// List.contains compares exactly, so "DOCX" does not match a configured "docx".
		String extension = FilenameUtils.getExtension(assetWrapper.getMasterFile().getAbsolutePath());
		String srcFileName = null;
		File srcFile = null;
		srcFileName = assetWrapper.getMasterFile().getAbsolutePath();
		srcFile = assetWrapper.getMasterFile();
		if(!openOfficeEnabled.equalsIgnoreCase("N") && supportedExtensionsList.contains(extension)) 
		{
			try
			{
				// The asset id plus the current millisecond time gives each run its own folder, so
				// repeated imports of the same asset do not collide.
				String subdirName = "SofficeTranformer-" + asset.getAssetId().asString() + "-" + System.currentTimeMillis();
				File subDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destinationFolder),
						FilenameConflictUtils.validateFilenameForPathTraversal(subdirName));

				// mkdir returns false if the folder already exists or its parent is missing, and
				// that aborts the conversion.
				if (!subDir.mkdir())
				{
					throw new BaseTeamsException("message.error.import.spicer-transformation-failed",
							"Unable to create directory " + subDir.getAbsolutePath());
				}
				//no need to check extension,already verified it supported with open office.
				setImportArgs("PDFRENDITION", srcFileName, extension);
				// args is the inherited field that setImportArgs filled on the previous line, so
				// the two calls must stay in this order.
				setPDFPreview(assetWrapper.getAsset(),srcFile, subDir, args);
			}
			catch(BaseTeamsException bte)
			{
				// Both branches return the result built with false and never set
				// continueTransformation; the flag only chooses between a short warning and a full
				// exception log.
				if (_failTransformationOnError)
				{
					log.warn("OpenOffice failed to generate preview/thumbnail, so falling back to spicer");
				}
				else
				{
					//
					// Log a warn level message and return the result object without throwing an exception.
					//
					log.warn("An error occured performing transformation: " + bte.getDebugMessage());
					LogUtils.logException(bte, null, false);
				}
				return result;
			}
			// Reached only after setPDFPreview has attached the PDF rendition.
			result.setContinueTransformation(true);
			result.setTransformationSuccessful(true);
			return result;
		}
		else 
		{
			//OpenOffice disabled or format not supported: the transformation process goes ahead without an error
			result.setContinueTransformation(true);
			result.setTransformationSuccessful(true);
			return result;
		}
	}

	/**
	 * The converter takes no extra arguments; only the source file is passed
	 * and the PDF preview is generated in the working directory.
	 */
	@Override
	protected void setImportArgs(String contentKind, String sourceFileAbsPath, String extension) throws BaseTeamsException 
	{
		List<String> argsList = new ArrayList<String>();

		// Other content kinds leave args untouched, so it keeps its earlier value.
		if ("PDFRENDITION".equals(contentKind))
		{
			argsList.add(sourceFileAbsPath);
			args = argsList.toArray(new String[argsList.size()]);
		}
	}

	@Override
	protected void setExportArgs(ArrayList<String> commandList) 
	{
		// not used
	}

	public void setPDFPreview(Asset asset, File sourceFile, File destDir, String[] args) throws BaseTeamsException 
	{
		String ext = FilenameUtils.getExtension(sourceFile.getName());
		String openOfficePort= SystemSettingTaskHelper.getSystemSetting("IMPORT","SERVER","OPENOFFICE_PORT",OPENOFFICE_DEFAULT_PORT);//Default 8100

		String destName = null;
		String [] tempCommandArray = {"java", 
									  "-jar" , 
									  JODCONVERTER_JAR + executable,
                                      "-p",
                                      openOfficePort};

		// Five fixed parts, then the arguments, then one slot for the output path; with one
		// argument the result is java -jar <jar> -p 8100 <source> <output>, seven entries.
		String[] command = new String[args.length+tempCommandArray.length+1];
		System.arraycopy(tempCommandArray, 0, command, 0, tempCommandArray.length);
		System.arraycopy(args, 0, command, tempCommandArray.length, args.length);

		String originalName = FilenameUtils.getName(sourceFile.getName());
		boolean containsNonAsciiChar = true;
		CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
		// canEncode is true only when every character of the name is ASCII.
		if (encoder.canEncode(originalName))
		{
			//
			// No non-ASCII characters
			//
			containsNonAsciiChar = false;
		}

		String destAsciiName = null;
		File asciiNameFile = null;
		String originalPath = null;
		boolean fileRenamedOrCopied = false;
		if (containsNonAsciiChar)
		{

			originalPath = FilenameUtils.getFullPath(sourceFile.getAbsolutePath());
			// The temporary name sits in the source's own folder and keeps the extension, for
			// example Soffice-<hash>-<millis>.docx; the expected output then becomes
			// Soffice-<hash>-<millis>-P.pdf.
			destAsciiName = "Soffice-" + originalName.hashCode() + "-" + System.currentTimeMillis();
			asciiNameFile = new File(originalPath, destAsciiName + "." + ext);
			fileRenamedOrCopied = FileUtils.renameOrCopyFile(originalPath, originalName, asciiNameFile.getName());
			destName = FilenameUtils.getBaseName(asciiNameFile.getName());
			destName = destName + "-P.pdf";

			File destAsciiFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir),
					FilenameConflictUtils.validateFilenameForPathTraversal(destName));

			// Stops before the last slot, which is still null, and swaps the original name for the
			// temporary one in the source path argument.
			for (int i = 0; i < command.length - 1; i++)
			{
				String commandPart = command[i];
				if (commandPart.contains(sourceFile.getName()))
				{
					command[i] = commandPart.replace(sourceFile.getName(), asciiNameFile.getName());
				}
			}

			command[command.length - 1] = destAsciiFile.getAbsolutePath();
		}
		else
		{
			// For report.docx the expected output is report-P.pdf inside destDir.
			destName = FilenameUtils.getBaseName(sourceFile.getName());
			destName = destName + "-P.pdf";
			File baseFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir),
					FilenameConflictUtils.validateFilenameForPathTraversal(destName));

			command[command.length - 1] = baseFile.getAbsolutePath();
		}
		File destFile = null;

		ProcessResult result = null;
		try
		{

			// The setting is in kilobytes; the default of 100 gives 102400 bytes.
			int maxBufferSize = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER",
					"MAX_BUFFER_SIZE", 100) * 1024;
			result = ProcessUtils.execCommand(command, null, true, true,
					TransformerConstants.getDefaultTransformerTimeout(), maxBufferSize);

			// A nonzero exit is only logged; success is decided by whether an output file is found
			// below.
			if (result.getExitValue() != 0)
			{
				log.warn("Transformation process to PDF returned code " + result.getExitValue());
			}

			File outputFile = null;

			//
			// Take the first file whose name starts with the expected base name,
			// or rename a leftover im-*.TMP file to the expected name.
			//
			File[] subFiles = destDir.listFiles();
			if (subFiles != null)
			{
				for (int i = 0; i < subFiles.length; i++)
				{
					// Matches on the name without .pdf, such as report-P, and takes the first hit;
					// listFiles returns entries in no guaranteed order.
					if (subFiles[i].getName().startsWith(FilenameUtils.removeExtension(destName)))
					{

						outputFile = subFiles[i];
						break;
					}
					else if (subFiles[i].getName().startsWith("im-")  && "TMP".equalsIgnoreCase(FilenameUtils.getExtension(subFiles[i].getName())))
					{
						// If the rename fails, the scan moves on to the next entry instead of
						// stopping.
						if(subFiles[i].renameTo(new File(destDir.getAbsolutePath(), destName))){
							outputFile = new File(destDir.getAbsolutePath(), destName);
							break;
						}
					}
				}
			}
			if (outputFile == null)
			{
				String msg = "Can't find transformed output file that has a name that starts with \"" + destName
						+ "\" in folder " + destDir.getAbsolutePath();
				log.warn(msg);

				// This is caught by the catch below and wrapped again together with the command
				// line.
				throw new BaseTeamsException("message.error.transformation-failed", msg);
			}
			else
			{
				if (log.isDebugEnabled())
				{
					log.debug("Found output file " + outputFile.getAbsolutePath());
				}
			}
			destFile = outputFile;
			RenditionContentInfo renditionContentInfo = asset.getRenditionContent();

			ContentInfo contentInfo = new ContentInfo();
			contentInfo.setFile(destFile);
			contentInfo.setName(destFile.getName());
			contentInfo.setContentKind("PDFRENDITION");
			contentInfo.setMimeType("application/pdf");
			contentInfo.setContentManagerId(_contentManagerId);
			// Creates and attaches the rendition holder only when the asset has none, so existing
			// rendition content is kept and only the PDF preview is replaced.
			if (asset.getRenditionContent() == null)
			{
				renditionContentInfo = new RenditionContentInfo();
				asset.setRenditionContent(renditionContentInfo);
			}
			renditionContentInfo.setPdfPreviewContent(contentInfo);
		}
		catch (Exception e)
		{
			// Every failure, including the missing-output exception above, leaves here as one
			// exception that names the full command.
			throw new BaseTeamsException("message.error.transformation-failed",
					"An error occurred while executing the command line " + Arrays.toString(command), e);
		}
		finally
		{
			// If the source still exists, the temporary file was a copy and is deleted; otherwise
			// the source was renamed and is renamed back.
			if (fileRenamedOrCopied)
			{
				//
				// Check if the source file exists or not. If it doesn't, then
				// it's probably because it was renamed, so rename it back to its original name.
				//
				if (sourceFile.exists())
				{
					asciiNameFile.delete();
				}
				else
				{
					FileUtils.renameOrCopyFile(originalPath, asciiNameFile.getName(), originalName);
				}
			}
		}
	}
	
	@Override
	protected void extractMetadata(Asset asset, File masterFile) throws BaseTeamsException 
	{
		// not used
	}
	
	/**
	 * Returns the shared list last assigned by a transform call; it stays empty until a call runs
	 * with configured extensions.
	 */
	protected static List<String> getOpenOfficeSupportedExtensions()
	{
		return supportedExtensionsList;
	}

}
