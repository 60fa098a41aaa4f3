/*
 * Imports a Microsoft Office master file by running an external command-line executable twice:
 * once for a JPEG thumbnail and once for a PDF rendition. initialize stores the executable, sets
 * up a GenerateAlternateImageHelper and resolves the content manager id and the fail-on-error
 * flag, and it must run before any transform call. transformAssetForImport creates a per-asset
 * subdirectory, then calls setImportArgs to fill the shared args field before each use. The
 * thumbnail args go to the helper and the PDF args go to setPDFPreview, which runs the command,
 * finds the output and attaches it to the asset as its PDF preview.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.task.GenerateAlternateImageHelper;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MSOfficeDocsTransformer extends BaseTransformer implements ImportTransformer{

    private static final Log log = LogFactory.getLog(MSOfficeDocsTransformer.class);
    private GenerateAlternateImageHelper helper;
    /**
     * Instance state that each setImportArgs call overwrites and the very next call reads, so each
     * setImportArgs must stay directly before the step that consumes its args.
     */
    protected String[] args;

    /**
     * Stays false unless FAIL_ON_ERROR is "Y" in any letter case; while false, transformation
     * errors are logged and an unsuccessful result is returned instead of thrown.
     */
    private boolean failTransformationOnError;
    public static final String MSOFFICE_DOCS_THUMBNAIL_SETTINGS = "MSOFFICE_DOCS_SPICER_THUMBNAIL_SETTINGS";
    public static final String MSOFFICE_DOCS_PDF_PREVIEW_SETTINGS = "MSOFFICE_DOCS_SPICER_PDF_PREVIEW_SETTINGS";
    private String executable;
    /**
     * Stamped on the PDF ContentInfo; taken from configuration or, failing that, from system
     * settings, and left null when initialize receives a null map.
     */
    private TeamsIdentifier contentManagerId;
    /**
     * Appended to the Teams home directory and passed after "-l" only on Unix.
     */
    private static final String SPICER_PATH = "/Spicer";

    public void initialize(TransformerInfo transformer,
            Map<String, String> configurationAttributesMap) {

            executable = transformer.getExecutable();
            // intialize helper with executable & substitution value
            helper = new GenerateAlternateImageHelper();
            // The helper produces the thumbnail with the "image/jpeg" MIME type, and setImportArgs
            // also uses it to look up the per-extension arguments.
            helper.init(super.getPortableExecutable(executable , configurationAttributesMap),configurationAttributesMap ,
                           "image/jpeg"  );

            if(configurationAttributesMap !=null)
            {
                if(configurationAttributesMap.containsKey("CONTENT_MANAGER_ID"))
                {
                    contentManagerId = new TeamsIdentifier(configurationAttributesMap
                            .get("CONTENT_MANAGER_ID"));
                    if(log.isInfoEnabled())
                    {
                        log.info("Content manager id set to " + contentManagerId);
                    }
                }

                if (configurationAttributesMap
                        .containsKey("FAIL_ON_ERROR")) {
                    this.failTransformationOnError = "Y"
                            .equalsIgnoreCase(configurationAttributesMap
                                    .get("FAIL_ON_ERROR"));
                }

                // Fallback order: RENDITION_CONTENT_MANAGER_ID, and if that setting is absent, the
                // value of DEFAULT_CONTENT_MANAGER_ID.
                if(contentManagerId == null)
                {
                    String defaultContentManagerId = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER",
                            "DEFAULT_CONTENT_MANAGER_ID");
                    String renditionContentMgrId = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER",
                            "RENDITION_CONTENT_MANAGER_ID",defaultContentManagerId);
                    contentManagerId = new TeamsIdentifier(renditionContentMgrId);
                }
            }

        }

    @Override
    public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir,
                List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {
        log.debug(">>transformAssetForImport()");

        // Starts out unsuccessful; an error that is swallowed returns it unchanged.
        ImportTransformationResult result = new ImportTransformationResult(false);
        Asset asset = assetWrapper.getAsset();

        try {
            // The asset id plus the current milliseconds give repeated runs for the same asset
            // distinct directories.
            String subdirName = "SpicerTranformer-"
                    + asset.getAssetId().asString() + "-"
                    + System.currentTimeMillis();
            // Both the working directory and the generated name go through the path-traversal
            // checks before the directory is created.
            File subDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), FilenameConflictUtils.validateFilenameForPathTraversal(subdirName));
            // mkdir returns false when the directory already exists or its parent is missing, and
            // that case becomes an exception rather than a silent reuse.
            if (!subDir.mkdir()) {
                throw new BaseTeamsException(
                        "message.error.import.spicer-transformation-failed",
                        "Unable to create directory " + subDir.getAbsolutePath());
            }

            String extension = FilenameUtils.getExtension(assetWrapper.getMasterFile().getAbsolutePath());
            String srcFileName = null;
            File srcFile = null;

            srcFileName = assetWrapper.getMasterFile().getAbsolutePath();
            srcFile = assetWrapper.getMasterFile();

            // Thumbnail args are built and consumed before the PDF args replace them in the shared
            // field.
            setImportArgs("THUMBNAIL", srcFileName, extension);
            helper.generateImageForImport(asset, srcFile, subDir, "THUMBNAIL", args);

            setImportArgs("PDFRENDITION",srcFileName,extension);
            setPDFPreview(assetWrapper.getAsset(), srcFile,subDir,args);

        } catch(BaseTeamsException bte) {
            // With the flag set, the error propagates to the caller; otherwise it is logged and
            // the import continues without the renditions.
            if(this.failTransformationOnError) {
                throw bte;
            }

            log.warn("An error occured performing transformation: "
                    + bte.getDebugMessage());
            LogUtils.logException(bte, null, false);

            return result;
        }


        // Reached only when both the thumbnail and the PDF steps finished without throwing.
        result.setContinueTransformation(true);
        result.setTransformationSuccessful(true);

        log.debug("<<transformAssetForImport()");

        return result;
    }


    /**
     * @param contentKind
     *            - THUMBNAIL or PDFRENDITION
     * @param sourceFileAbsPath
     *            - Absolute path to the source file which needs to be converted
     * @param extension
     *            - extension of the source file, used to pick the settings
     */
    protected void setImportArgs(String contentKind, String sourceFileAbsPath,
            String extension) throws BaseTeamsException {
        String setting = null;
        List<String> argsList = new ArrayList<String>();

        // Any other content kind returns early and leaves the args field as it was.
        if ("THUMBNAIL".equals(contentKind)) {
            setting = MSOFFICE_DOCS_THUMBNAIL_SETTINGS;

        } else if ("PDFRENDITION".equals(contentKind)){
               setting = MSOFFICE_DOCS_PDF_PREVIEW_SETTINGS;
        }
        else
        {
            return;
        }
        if(SystemProperty.isUnixEnv())
        {
           argsList.add("-l"+TeamsConstants.TEAMS_HOME_DIR+SPICER_PATH);
        }
        // get the settings based on extension
        String[] configurableArgs = helper.getExtensionBasedArgs(
                "IMAGE",
                "CONFIG", setting,
                extension);

        for (int i = 0; i < configurableArgs.length; i++) {
            argsList.add(configurableArgs[i]);
        }

        // For "/data/a.docx" on Unix, the array ends up as "-l" plus the home path and "/Spicer",
        // then the configured args, then "-s/data/a.docx" and a bare "-t"; setPDFPreview places
        // the output path right after "-t".
        argsList.add("-s" + sourceFileAbsPath);
        argsList.add("-t");

        this.args = argsList.toArray(new String[argsList.size()]);
    }


    /**
     * @param asset
     *            - Asset which needs PDF rendition
     * @param originalSrcFile
     *            - This is the source file
     * @param destDir
     *            - path to the destination directory where the pdf file must
     *            be created
     * @throws BaseTeamsException
     */
    public void setPDFPreview(Asset asset , File originalSrcFile,
            File destDir, String[] args) throws BaseTeamsException
    {
        //Check for Non-Ascii file name.
        String ext = FilenameUtils.getExtension(originalSrcFile.getName());
        String destName = null;
        List<String> commandList = new ArrayList<String>();
        commandList.add(executable);

        for (String arg : args) {
            commandList.add(arg);
        }

        // The array is one element longer than the list, so its last slot starts as null; both
        // branches below fill it with the destination PDF path.
        String[] command = commandList.toArray(new String[commandList
                .size() + 1]);
        String originalName = FilenameUtils.getName(originalSrcFile
                .getName());

        boolean containsNonAsciiChar = true;
        CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
        // A plain name such as "report.docx" encodes as ASCII and keeps its name; a name with an
        // accented letter does not, so it goes through the renaming path.
        if (encoder.canEncode(originalName)) {
            containsNonAsciiChar = false;
        }

        String destAsciiName = null;
        File asciiNameFile = null;
        String originalPath = null;
        boolean fileRenamedOrCopied = false;
        //If non ascii file name, copy/rename to ascii file name.
        if(containsNonAsciiChar)
        {
            originalPath = FilenameUtils.getFullPath(originalSrcFile.getAbsolutePath());
            // The temporary name has the form "Spicer-<hashCode>-<millis>" plus the original
            // extension; a negative hash code yields a double dash, which is still ASCII.
            destAsciiName = "Spicer"+ "-" + originalName.hashCode() + "-" + System.currentTimeMillis();
            asciiNameFile = new File(originalPath , destAsciiName +"."+ext);
            // The rename or copy happens in the source file's own directory, and the returned flag
            // decides whether the finally block has to undo it.
            fileRenamedOrCopied = FileUtils.renameOrCopyFile(originalPath, originalName, asciiNameFile.getName());

            // The output name is the temporary base name plus "-P.pdf", so the PDF name is ASCII
            // as well.
            destName = FilenameUtils.getBaseName(asciiNameFile.getName());
            destName = destName + "-P.pdf";
            File destAsciiFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir), FilenameConflictUtils.validateFilenameForPathTraversal(destName));

            //Point the command arguments at the ASCII-named file.
            for (int i = 0; i < command.length-1; i++) {
                String str = command[i];
                if (str.contains(originalSrcFile.getName())) {
                    command[i] = str.replace(originalSrcFile.getName(), asciiNameFile.getName());
                }
            }

            command[command.length - 1] = destAsciiFile.getAbsolutePath();
        }
        //If ascii file name, generate output file.
        else
        {
            // "report.docx" produces "report-P.pdf" in destDir.
            destName = FilenameUtils.getBaseName(originalSrcFile.getName());
            destName = destName + "-P.pdf";
            File baseFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir), FilenameConflictUtils.validateFilenameForPathTraversal(destName));
            command[command.length - 1] = baseFile.getAbsolutePath();
        }

        File destFile = null;
        ProcessResult result = null;
        try {
            // The setting is in kilobytes, so the default of 100 gives a 102400-byte buffer.
            int max_Buffer_size = SystemSettingTaskHelper.getIntSystemSetting("COMMON","SERVER","MAX_BUFFER_SIZE", 100) * 1024;
            result = ProcessUtils.execCommand(command, destDir, true, true,
                    TransformerConstants.getDefaultTransformerTimeout(), max_Buffer_size);
            // A nonzero exit code is only logged; whether the step succeeded is decided by finding
            // the output file below.
            if (result.getExitValue() != 0) {
                log.warn("Transformation process to PDF returned code "
                        + result.getExitValue());
            }

            File f = null;
            File[] subFiles = destDir.listFiles();
            if (subFiles != null) {
                for (int i = 0; i < subFiles.length; i++) {
                    // Any file whose name starts with the output base name, such as "report-P",
                    // counts as the result, and the first match in listing order wins.
                    if (subFiles[i].getName().startsWith(
                            FilenameUtils.removeExtension(destName))) {
                        f = subFiles[i];
                        break; // for loop
                    } else if (subFiles[i].getName().startsWith("im-")
                            && "TMP".equalsIgnoreCase(FilenameUtils
                                    .getExtension(subFiles[i]
                                            .getName()))) {
                        // A leftover "im-*.TMP" file is renamed to the expected PDF name and taken
                        // as the output; if the rename fails, the search goes on.
                        if (subFiles[i]
                                .renameTo(new File(destDir
                                        .getAbsolutePath(),
                                        destName))) {
                            f = new File(destDir.getAbsolutePath(),
                                    destName);
                            break; // for loop
                        }
                    }
                }
            }
            if (f == null) {
                String msg = "Can't find transformed output file that has a name that starts with \""
                        + destName + "\" in folder " + destDir.getAbsolutePath();
                log.warn(msg);
                throw new BaseTeamsException("message.error.transformation-failed", msg);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Found output file " + f.getAbsolutePath());
                }
                destFile = f;
            }

            // Any existing rendition content is kept, and only its PDF preview is replaced; a new
            // holder is created only when the asset has none.
            RenditionContentInfo renditionContentInfo = asset
                    .getRenditionContent();
            ContentInfo ci = new ContentInfo();
            ci.setFile(destFile);
            ci.setName(destFile.getName());
            ci.setContentKind("PDFRENDITION");
            ci.setMimeType("application/pdf");
            ci.setContentManagerId(this.contentManagerId);

            // set the PDF to Asset
            if (asset.getRenditionContent() == null) {
                renditionContentInfo = new RenditionContentInfo();
                asset.setRenditionContent(renditionContentInfo);
            }
            renditionContentInfo.setPdfPreviewContent(ci);

        } catch (Exception e) {
            // Every failure here, including the missing-output exception above, is rewrapped with
            // the full command line in the message.
            throw new BaseTeamsException("message.error.transformation-failed", "An error occurred while executing the command line " + Arrays.toString(command), e);
        }
        finally
        {
            //If the original file is still there, remove the ASCII-named copy;
            //otherwise rename the ASCII-named file back to the original name.
            if (fileRenamedOrCopied) {
                // Runs after success or failure. If the original still exists, the file was
                // copied, so the ASCII copy is deleted; otherwise it was renamed, so it is renamed
                // back to the original name.
                if(originalSrcFile.exists())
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


}
