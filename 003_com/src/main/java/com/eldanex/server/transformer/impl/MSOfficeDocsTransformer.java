/*
 * Produces a JPEG thumbnail and a PDF preview for an imported asset's master file by running an
 * external command-line tool. initialize stores the executable, prepares a
 * GenerateAlternateImageHelper for JPEG output, and resolves the content manager id and the
 * fail-on-error flag. transformAssetForImport creates a fresh subdirectory and calls setImportArgs
 * before each step, because both steps read the shared args field. The thumbnail arguments go to
 * the helper, then the rendition arguments go to setPDFPreview. setPDFPreview runs the tool, finds
 * its output in the subdirectory and attaches it to the asset as its PDF preview content.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.tools.imageprocessing.GenerateAlternateImageHelper;
import com.eldanex.server.transformer.BaseTransformer;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Import transformer that generates thumbnails and PDF previews for MS Office
 * documents using Spicer.
 */

public class MSOfficeDocsTransformer extends BaseTransformer implements ImportTransformer {
	private static final Log log = LogFactory.getLog(MSOfficeDocsTransformer.class);

	/**
	 * Set only in initialize, so initialize must run before any transform. It is used both to
	 * generate the thumbnail and to look up the per-extension argument settings.
	 */
	private GenerateAlternateImageHelper helper;
	/**
	 * Shared instance state rebuilt by every setImportArgs call. It holds the arguments of the
	 * last content kind prepared and is read by the next helper or setPDFPreview call.
	 */
	protected String[] args;

	/**
	 * Stays false unless the configuration has FAIL_ON_ERROR equal to "Y" in any letter case.
	 * While false, transformation errors are logged and swallowed.
	 */
	private boolean failTransformationOnError;

	/**
	 * Setting names handed to helper.getExtensionBasedArgs to fetch the configured arguments for
	 * the thumbnail and for the PDF preview.
	 */
	public final static String MSOFFICE_DOCS_THUMBNAIL_SETTINGS = "MSOFFICE_DOCS_SPICER_THUMBNAIL_SETTINGS";
	public final static String MSOFFICE_DOCS_PDF_PREVIEW_SETTINGS = "MSOFFICE_DOCS_SPICER_PDF_PREVIEW_SETTINGS";

	/**
	 * Raw executable from TransformerInfo. setPDFPreview uses it unchanged as command[0], while
	 * the helper receives the portable form built from it.
	 */
	private String executable;

	/**
	 * Content manager id stamped on the PDF preview ContentInfo.
	 */
	private TeamsIdentifier contentManagerId;

	/**
	 * Appended to the home directory to form the "-l" argument, which is added only on Unix.
	 */
	private final static String SPICER_PATH = "/Spicer";

	/**
	 * The preference is in kilobytes, so the default of 100 gives 102400 bytes. The value is
	 * passed as the buffer size to ProcessUtils.execCommand.
	 */
	private static int max_Buffer_size = Preferences.getIntPreference("COMMON", "SERVER", "MAX_BUFFER_SIZE", 100)
			* 1024;

	/**
	 * 
	 * @param info
	 *            The transformer object
	 * @return void
	 */
	@Override
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
		executable = info.getExecutable();

		helper = new GenerateAlternateImageHelper();

		helper.init(super.getPortableExecutable(executable, configurationAttributesMap), configurationAttributesMap,
				"image/jpeg");

		// With a null map nothing below runs, so contentManagerId stays null and the preference
		// fallback is never read.
		if (configurationAttributesMap != null) {
			if (configurationAttributesMap.containsKey("CONTENT_MANAGER_ID")) {
				contentManagerId = new TeamsIdentifier(configurationAttributesMap.get("CONTENT_MANAGER_ID"));
				if (this.log.isInfoEnabled()) {
					this.log.info("Content manager id set to " + contentManagerId);
				}
			}
			if (configurationAttributesMap.containsKey("FAIL_ON_ERROR")) {
				this.failTransformationOnError = "Y".equalsIgnoreCase(configurationAttributesMap.get("FAIL_ON_ERROR"));
			}
			// The preference default applies only when the map lacks CONTENT_MANAGER_ID.
			if (contentManagerId == null) {
				// Read preference only if not already set above
				String renditionContentMgrId = Preferences.getPreference("IMPORT", "SERVER",
						"RENDITION_CONTENT_MANAGER_ID", "ELDANEX.CONTENT.FILESYSTEM");
				contentManagerId = new TeamsIdentifier(renditionContentMgrId);
			}
		}
	}

	/**
	 * 
	 * @param assetWrapper
	 *            The asset on which the transformation should be performed
	 * @param workingDir
	 *            Working directory
	 * @return ImportTransformationResult
	 * @throws BaseTeamsException
	 */
	@Override
	public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {

		log.debug(">>transformAssetForImport()");
		// Starts with continueTransformation false. It is returned in that state when an error is
		// swallowed.
		ImportTransformationResult result = new ImportTransformationResult(false);

		Asset asset = assetWrapper.getAsset();
		try {

			// The asset id plus the current time in milliseconds gives each run for the same asset
			// its own directory.
			String subdirName = "SpicerTranformer-" + asset.getAssetId().asString() + "-"
					+ System.currentTimeMillis();
			File subDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir),
					FilenameConflictUtils.validateFilenameForPathTraversal(subdirName));

			// mkdir returns false if the directory already exists or its parent is missing. The
			// exception thrown here goes through the same catch as the transformation errors.
			if (!subDir.mkdir()) {
				throw new BaseTeamsException("message.error.import.spicer-transformation-failed",
						"Unable to create directory " + subDir.getAbsolutePath());
			}

			String extension = FilenameUtils.getExtension(assetWrapper.getMasterFile().getAbsolutePath());
			String srcFileName = null;
			File srcFile = null;

			srcFileName = assetWrapper.getMasterFile().getAbsolutePath();
			srcFile = assetWrapper.getMasterFile();

			// Fills args with the thumbnail arguments, which the helper call on the next line
			// consumes.
			setImportArgs("THUMBNAIL", srcFileName, extension);

			helper.generateImageForImport(asset, srcFile, subDir, "THUMBNAIL", args);

			// Replaces args with the rendition arguments. It must run after the thumbnail step, or
			// that step would get PDF arguments.
			setImportArgs("RENDITION", srcFileName, extension);
			// To Generate Pdf Preview
			setPDFPreview(assetWrapper.getAsset(), srcFile, subDir, args);

		} catch (BaseTeamsException ste) {
			// Rethrows when configured to fail. Otherwise it returns the result with
			// continueTransformation still false, so the success flags below are skipped.
			if (failTransformationOnError) {
				throw ste;
			} else {
				log.warn("An error occured performing transformation: " + ste.getDebugMessage());
				LogUtils.logException(ste, null, false);
				return result;
			}
		}

		result.setContinueTransformation(true);
		result.setTransformationSuccessful(true);

		log.debug("<<transformAssetForImport()");
		return result;

	}

	/**
	 * 
	 * @param contentKind
	 *            The content Kind
	 * @param sourceFileAbsPath
	 *            Absolute path of the source file
	 * @param extension
	 *            The file extension
	 * @return void
	 * @throws BaseTeamsException
	 */
	protected void setImportArgs(String contentKind, String sourceFileAbsPath, String extension)
			throws BaseTeamsException {

		// Builds args in a fixed order: the Unix-only "-l" home path, then the configured
		// per-extension arguments, then "-s" with the source path, then a bare "-t". For example,
		// on Unix with configured ["-x"] and source /w/a.docx, the result is ["-l<home>/Spicer",
		// "-x", "-s/w/a.docx", "-t"].
		String setting = null;
		List<String> argsList = new ArrayList<String>();

		if ("THUMBNAIL".equals(contentKind)) {
			setting = MSOFFICE_DOCS_THUMBNAIL_SETTINGS;
		} else if ("RENDITION".equals(contentKind)) {
			setting = MSOFFICE_DOCS_PDF_PREVIEW_SETTINGS;
		} else {
			// Any other content kind leaves args holding whatever an earlier call set.
			return;
		}

		if (SystemProperty.isUnixEnv()) {
			argsList.add("-l" + TeamsConstants.TEAMS_HOME_DIR + SPICER_PATH);
		}

		String[] configurableArgs = helper.getExtensionBasedArgs("IMAGE", "CONFIG", setting, extension);

		for (int i = 0; i < configurableArgs.length; i++) {
			argsList.add(configurableArgs[i]);
		}

		argsList.add("-s" + sourceFileAbsPath);
		// "-t" gets no value here. setPDFPreview appends the output path in the slot right after
		// it.
		argsList.add("-t");

		args = argsList.toArray(new String[argsList.size()]);
	}

	/**
	 * Generates a PDF preview rendition for the asset.
	 * 
	 * @param asset
	 *            The asset on which the transformation should be performed
	 * @param sourceFile
	 *            The source file
	 * @param destDir
	 *            Destination directory
	 * @param args
	 *            Arguments to be passed
	 * @return void
	 * @throws BaseTeamsException
	 */
	public void setPDFPreview(Asset asset, File sourceFile, File destDir, String[] args) throws BaseTeamsException {
		String ext = FilenameUtils.getExtension(sourceFile.getName());
		String destName = null;
		// execute command to create the pdf preview
		List<String> commandList = new ArrayList<String>();
		// The command is the executable followed by args. toArray below sizes the array one
		// larger, so the last slot starts as null.
		commandList.add(executable);
		for (String argList : args) {
			commandList.add(argList);
		}

		// the last slot is reserved for the output file path
		String[] command = commandList.toArray(new String[commandList.size() + 1]);
		String originalName = FilenameUtils.getName(sourceFile.getName());

		// If any character of the file name cannot be encoded as ASCII, the tool is given a
		// temporary ASCII-named copy or rename of the source instead.
		CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
		boolean containsNonAsciiChar = true;
		if (encoder.canEncode(originalName))
			containsNonAsciiChar = false;

		String destAsciiName = null;
		File asciiNameFile = null;
		String originalPath = null;
		boolean fileRenamedOrCopied = false;
		if (containsNonAsciiChar) {
			originalPath = FilenameUtils.getFullPath(sourceFile.getAbsolutePath());
			// For example, a source named "Ü.docx" becomes "Spicer-<hash>-<millis>.docx", and the
			// output becomes "Spicer-<hash>-<millis>-P.pdf".
			destAsciiName = "Spicer" + "-" + originalName.hashCode() + "-" + System.currentTimeMillis();
			asciiNameFile = new File(originalPath, destAsciiName + "." + ext);
			// Records whether the finally block has to undo the rename or copy.
			fileRenamedOrCopied = FileUtils.renameOrCopyFile(originalPath, originalName, asciiNameFile.getName());
			destName = FilenameUtils.getBaseName(asciiNameFile.getName());
			destName = destName + "-P.pdf";
			File destAsciiFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir),
					FilenameConflictUtils.validateFilenameForPathTraversal(destName));

			// Rewrites every argument containing the original name, such as "-s/dir/Ü.docx", to
			// use the ASCII name. The last slot is skipped because it is still null.
			for (int i = 0; i < command.length - 1; i++) {
				String str = command[i];
				if (str.contains(sourceFile.getName())) {
					command[i] = str.replace(sourceFile.getName(), asciiNameFile.getName());
				}
			}
			command[command.length - 1] = destAsciiFile.getAbsolutePath();
		} else {
			// For example, report.docx gives the output name report-P.pdf.
			destName = FilenameUtils.getBaseName(sourceFile.getName());
			destName = destName + "-P.pdf";
			File baseFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir),
					FilenameConflictUtils.validateFilenameForPathTraversal(destName));
			command[command.length - 1] = baseFile.getAbsolutePath();

		}
		File destFile = null;
		ProcessResult result = null;
		try {
			// Runs with the destination folder as working directory
			result = ProcessUtils.execCommand(command, destDir, true, true, TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT,
					max_Buffer_size);

			// A non-zero exit is only logged. Success is decided by the output search that
			// follows.
			if (result.getExitValue() != 0) {
				log.warn("Transformation process to PDF returned code " + result.getExitValue());
			}
			// Look for files starting with the output file name
			File f = null;

			// The first entry whose name starts with destName minus ".pdf" is taken. For example,
			// "report-P" matches "report-P.pdf", and listing order is unspecified if more than one
			// entry matches.
			File[] subFiles = destDir.listFiles();
			if (subFiles != null) {
				for (int i = 0; i < subFiles.length; i++) {
					if (subFiles[i].getName().startsWith(FilenameUtils.removeExtension(destName))) {
						f = subFiles[i];
						break;
					} else {
						// Spicer may leave a tmp file instead; rename it to
						// the expected output name
						if (subFiles[i].getName().startsWith("im-")) {
							if ("TMP".equalsIgnoreCase(FilenameUtils.getExtension(subFiles[i].getName()))) {
								// If the rename fails, the scan goes on to the next entry.
								if (subFiles[i].renameTo(new File(destDir.getAbsolutePath(), destName))) {
									f = new File(destDir.getAbsolutePath(), destName);
									break;
								}
							}
						}
					}
				}
			}

			// No match means failure. The exception is rewrapped by the catch below together with
			// the command line.
			if (f == null) {
				String msg = "Can't find transformed output file that has a name that starts with \"" + destName
						+ "\" in folder " + destDir.getAbsolutePath();
				log.warn(msg);
				throw new BaseTeamsException("message.error.transformation-failed", msg);
			}

			if (log.isDebugEnabled()) {
				log.debug("Found output file " + f.getAbsolutePath());
			}

			destFile = f;
			// The asset's existing rendition info is reused, and a new one is created and set only
			// when the asset has none.
			RenditionContentInfo renditionContentInfo = asset.getRenditionContent();
			ContentInfo ci = new ContentInfo();
			ci.setFile(destFile);
			ci.setName(destFile.getName());// copying file name so it can be
			// picked up by the content managers

			ci.setContentKind("RENDITION");
			ci.setMimeType("application/pdf");
			ci.setContentManagerId(this.contentManagerId);
			if (asset.getRenditionContent() == null) {
				renditionContentInfo = new RenditionContentInfo();
				asset.setRenditionContent(renditionContentInfo);
			}
			renditionContentInfo.setPdfPreviewContent(ci);

		} catch (Exception e) {
			// Every failure, including the missing-output case above, is rethrown with the full
			// command line.
			throw new BaseTeamsException("message.error.transformation-failed",
					"An error occurred while executing the command line " + String.join(" ", command), e);
		} finally {
			// Remove the ASCII-named copy or restore the original file name
			if (fileRenamedOrCopied) {
				if (sourceFile.exists()) {
					asciiNameFile.delete();
				} else {
					FileUtils.renameOrCopyFile(originalPath, asciiNameFile.getName(), originalName);
				}
			}
		}
	}

}
