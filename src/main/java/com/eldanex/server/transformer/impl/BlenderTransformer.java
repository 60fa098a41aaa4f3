/*
 * Produces glTF 3D renditions, plus thumbnail and preview images, for an asset during import by
 * running Blender headless with Python scripts from TEAMS_HOME/bin. transformAssetForImport
 * creates two fresh working subdirectories and picks a source file. It then calls
 * generateRenditions, which launches Blender, renames the non-glTF outputs, rewrites their
 * references inside the .gltf file and attaches the outputs to the asset. Last,
 * assignThumbnailAndPreviewRenditions scans the image directory for thumbnail and preview files.
 * initialize sets the content manager id and fail-on-error flag that every created ContentInfo and
 * error path relies on, and the static initializer runs Blender once to enable the glTF exporter
 * add-on.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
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
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This transformer uses Blender to generate glTF 3D renditions, thumbnails and previews.
 */
public class BlenderTransformer extends BaseTransformer implements
		ImportTransformer {

	private static final Log log = LogFactory.getLog(BlenderTransformer.class);
	
	/**
	 * When true, a BaseTeamsException from the transform is rethrown. When false, it is logged and
	 * the initial result is returned. Stays false unless initialize reads FAIL_ON_ERROR.
	 */
	private boolean failTransformationOnError;
	
	/**
	 * Stamped on every ContentInfo created by generateRenditions and
	 * assignThumbnailAndPreviewRenditions.
	 */
	private TeamsIdentifier contentManagerId;
	
	static {
		// Runs once when the class is loaded, before any instance or initialize call, so the
		// add-on is enabled before the first transform; failures here are only logged.
		enableGltfExporter();
	}
	
	/**
	 * Does nothing if the map is null, leaving contentManagerId null and failTransformationOnError
	 * false. An explicit CONTENT_MANAGER_ID takes precedence over the system settings.
	 */
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
		if (configurationAttributesMap != null) {
			if (configurationAttributesMap
					.containsKey("CONTENT_MANAGER_ID")) {
				this.contentManagerId = new TeamsIdentifier(configurationAttributesMap
						.get("CONTENT_MANAGER_ID"));
				if (log.isInfoEnabled()) {
					log.info("Content manager id set to " + this.contentManagerId);
				}
			}
			if (configurationAttributesMap
					.containsKey("FAIL_ON_ERROR")) {
				// Only "Y" in any letter case turns failing on; any other value, including a
				// missing one, sets it to false.
				this.failTransformationOnError = "Y"
						.equalsIgnoreCase(configurationAttributesMap
								.get("FAIL_ON_ERROR"));
			}
			// Falls back to RENDITION_CONTENT_MANAGER_ID, which in turn defaults to
			// DEFAULT_CONTENT_MANAGER_ID when unset.
			if (contentManagerId == null) {
				String defaultContentManagerId = SystemSettingTaskHelper
						.getSystemSetting("IMPORT", "SERVER",
								"DEFAULT_CONTENT_MANAGER_ID");
				String renditionContentMgrId = SystemSettingTaskHelper
						.getSystemSetting("IMPORT", "SERVER",
								"RENDITION_CONTENT_MANAGER_ID",
								defaultContentManagerId);
				contentManagerId = new TeamsIdentifier(renditionContentMgrId);				
			}
		}
	}
	
	@Override
	public ImportTransformationResult transformAssetForImport(
			TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList,
			ServerPluginResources resources)
			throws BaseTeamsException {
		log.debug(">>transformAssetForImport-BlenderTransformer");
		Asset asset = assetWrapper.getAsset();
		// Starts with continuation off. Only the success path at the end sets both flags, so a
		// swallowed error returns this result unchanged.
		ImportTransformationResult result =  new ImportTransformationResult(false);
		try {
			//this is used as the destination for the generated glTF and supporting files
			String subdirName = "BlenderTransform-"
					+ asset.getAssetId().asString() + '-'
					+ System.currentTimeMillis();
			// Asset id plus current milliseconds keeps repeated transforms of one asset from
			// sharing a directory. mkdir returns false if the directory exists or the parent is
			// missing, and that aborts the transform.
			File subDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir),
					FilenameConflictUtils.validateFilenameForPathTraversal(subdirName));
			if (!subDir.mkdir()) {
				throw new BaseTeamsException(
							"message.error.import.imagemagick-transformation-failed",
							"Unable to create directory " + subDir.getAbsolutePath());
			}
			
			//this is used as the destination to generate the thumbnail and preview
			String imageSubdirName = "ImageTransform-"
					+ asset.getAssetId().asString() + '-'
					+ System.currentTimeMillis();
			File imageSubDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir),
					FilenameConflictUtils.validateFilenameForPathTraversal(imageSubdirName));
			if (!imageSubDir.mkdir()) {
				throw new BaseTeamsException(
							"message.error.import.imagemagick-transformation-failed",
							"Unable to create directory " + imageSubDir.getAbsolutePath());
			}
			
			// The existing preview is used only when rendition content exists, the wrapper has no
			// supporting files, and a preview is present; every other case uses the master file.
			File srcFile = null;
			//determine the source file to transform
			if (asset.getRenditionContent() != null && assetWrapper.getSupportingFiles()==null) {
				//rendition content exists and there are no supporting files, prefer the preview
				if (asset.getRenditionContent().getPreviewContent() != null ) {
					//use preview file
					srcFile = asset.getRenditionContent().getPreviewContent().getFile();
				}
				else {
					//use master
					srcFile = assetWrapper.getMasterFile();
				}
			}
			else {
				//use master
				srcFile = assetWrapper.getMasterFile();
			} 

			//generate renditions on the source file
			generateRenditions(asset, srcFile, subDir,imageSubDir);
			
			// Must follow generateRenditions, because that Blender run is what writes images into
			// imageSubDir. A matching preview here replaces the preview that may have served as
			// the source.
			assignThumbnailAndPreviewRenditions(asset, srcFile, imageSubDir);
		} catch (BaseTeamsException bte) {
			// Only BaseTeamsException is handled here; runtime exceptions from the calls above
			// propagate whatever the flag says.
			if (this.failTransformationOnError) {
				throw bte;
			} else {
				log.warn("An error occured performing transformation: " + bte.getDebugMessage());
				LogUtils.logException(bte, null, false);
				return result;
			}
		}
		
		log.debug("<<transformAssetForImport-BlenderTransformer");
		
		result.setContinueTransformation(true);
		result.setTransformationSuccessful(true);

		return result;
	}

	
	
	/**
	 * Exit codes other than zero are only warned about. Exceptions are logged with the command and
	 * any captured output and never rethrown, so class loading continues either way.
	 */
	public static void enableGltfExporter()  {
		log.debug(">>enableGltfExporter");
		ProcessResult result = null;
		
		String script = System.getProperty("TEAMS_HOME") + File.separator + "bin" + File.separator + "scripts_enable_gltf.py";
		String[] commands = { "blender", "-b", "-P", script };
		
		try {
			// The setting is in kilobytes; the default of 100 gives 102400 bytes.
			int maxBufferSize = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER", "MAX_BUFFER_SIZE", 100) *
			1024;
			result = ProcessUtils.execCommand(commands, null, true, false, TransformerConstants.getDefaultTransformerTimeout(), maxBufferSize);
			if (result.getExitValue() != 0) {
				log.warn("Enabling gltf exporter addon returned code " + result.getExitValue());
			}
			
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder(
			
				"An error occurred while enabling gltf addon for blender.(Exception: ")
					.append(e.getMessage())
					.append(')');
			String commandList = commands == null ? "" : StringUtils.join(commands, ",");
			builder.append(" Command was [").append(commandList).append("].");
			// result is non-null only if execCommand returned, so output is appended only when the
			// failure came after the process finished.
			if (result != null) {
				String stdOut = result.getStandardOutContents();
				String stdErr = result.getStandardErrContents();
				if (stdOut != null) { builder.append(" Standard Output [").append(stdOut).append("]."); }
				if (stdErr != null) { builder.append(" Standard Error [").append(stdErr).append("]."); }
			}
			log.error(builder.toString());
		}

		log.debug("<<enableGltfExporter");
	}
	
	/**
	 * Runs the 3D script with destDir as its working directory, so Blender's output lands there.
	 * It then renames textures, and classifies each file in destDir as the glTF rendition or as
	 * supporting content.
	 */
	public void generateRenditions(Asset asset, File sourceFile,
			File destDir, File thumbDestDir ) throws BaseTeamsException {
		log.debug(">>generateRenditions");
		ProcessResult result = null;
		
		//generate the  file name
		String destBaseName = FilenameUtils.getBaseName(sourceFile.getName()) + "-3D.gltf";
		String destExt = FilenameUtils.getExtension(sourceFile.getName());
		String script = System.getProperty("TEAMS_HOME") + File.separator + "bin" + File.separator + "scripts_3d.py";
		
		// The source path and the thumbnail directory are passed as extra arguments, each preceded
		// by a "-- " token.
		String[] commands = { "blender", "-b", "-P", script, "-- " , sourceFile.getAbsolutePath(), "-- " ,thumbDestDir.getAbsolutePath() };
		
		try {
			int maxBufferSize = SystemSettingTaskHelper.getIntSystemSetting("COMMON", "SERVER", "MAX_BUFFER_SIZE", 100) *
											1024;
			result = ProcessUtils.execCommand(commands, destDir, true, false, TransformerConstants.getDefaultTransformerTimeout(), maxBufferSize);
			// A nonzero exit does not stop processing; whatever files Blender left in destDir are
			// still collected.
			if (result.getExitValue() != 0) {
				log.warn("Image Transformation process returned code " + result.getExitValue());
			}
			
			// Renaming happens before the listing below, so the supporting entries point at the
			// renamed files.
			renameJpgFilesNameAndUpdateReferences(destDir);
			
			File[] subFiles = destDir.listFiles();
			if (subFiles != null) {
				for (int i = 0; i < subFiles.length; i++) {
					// If several files match, each one overwrites the 3D rendition, so the last
					// one listed wins.
					if (subFiles[i].getName().startsWith(destBaseName)) {
						
						RenditionContentInfo rendInfo = asset.getRenditionContent();
						if (rendInfo == null) {
							rendInfo = new RenditionContentInfo();
							asset.setRenditionContent(rendInfo);
						}
						ContentInfo ci = new ContentInfo();
						ci.setFile(subFiles[i]);
						ci.setMimeType("model/gltf+json");
						ci.setName(subFiles[i].getName());
						ci.getContentData().setTempFile(true);
						ci.setContentManagerId(this.contentManagerId);
						ci.setContentKind("3DRENDITION");
						rendInfo.setPreview3DContent(ci);
						
						log.debug("Found output gltf file " + subFiles[i].getAbsolutePath());
					} else {
						// A new list is installed when the existing one is null or empty, so an
						// empty list already on the asset is replaced rather than filled.
						List<ContentInfo> contentInfoList = asset.getAssetContentInfo().getSupportingContentList();
						if(contentInfoList == null || contentInfoList.size() == 0) {
							contentInfoList = new ArrayList<ContentInfo>();
							asset.getAssetContentInfo().setSupportingContentList(contentInfoList);
						}
						
						ContentInfo supportingContent = new ContentInfo();
						supportingContent.setFile(subFiles[i]);
						// A case-sensitive suffix check with no dot. "a.JPG" gets octet-stream,
						// and so do .bin and .png files.
						if (subFiles[i].getName().endsWith("jpg")) {
							supportingContent.setMimeType("image/jpeg");
						}
						else {
							supportingContent.setMimeType("application/octet-stream");
						}
						supportingContent.setName(subFiles[i].getName());
						supportingContent.getContentData().setTempFile(true);
						supportingContent.setContentManagerId(this.contentManagerId);
						supportingContent.setContentKind("SUPPORTING");
						contentInfoList.add(supportingContent);
						log.debug("Found supporting file " + subFiles[i].getAbsolutePath());
					}
				}
			}
			
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder(
				"An error occurred executing image transformation.(Exception: ")
					.append(e.getMessage())
					.append(')');
			String commandList = commands == null ? "" : StringUtils.join(commands, ",");
			builder.append(" Command was [").append(commandList).append("].");
			if (result != null) {
				String stdOut = result.getStandardOutContents();
				String stdErr = result.getStandardErrContents();
				if (stdOut != null) { builder.append(" Standard Output [").append(stdOut).append("]."); }
				if (stdErr != null) { builder.append(" Standard Error [").append(stdErr).append("]."); }
			}
			throw new BaseTeamsException("message.error.transformation-failed",builder.toString(), e);
		}
		
		log.debug("<<generateRenditions");
	}
	
	/**
	 * Runs no process; it only scans destDir for files the earlier Blender run produced. For
	 * "chair.fbx", names starting "chair-T" become the thumbnail and names starting "chair-S"
	 * become the preview.
	 */
	public void assignThumbnailAndPreviewRenditions(Asset asset, File sourceFile,
			File destDir) throws BaseTeamsException {
		log.debug(">>assignThumbnailAndPreviewRenditions");
		ProcessResult result = null;
		
		//generate the  file name
		String thumbDestName = FilenameUtils.getBaseName(sourceFile.getName()) + "-T";
		String prevDestName= FilenameUtils.getBaseName(sourceFile.getName()) + "-S";
		
		
		try {
			
			File[] f = null;
			
			File[] subFiles = destDir.listFiles();
			if (subFiles != null) {
				for (int i = 0; i < subFiles.length; i++) {
					// The thumbnail test comes first, so a name matching both prefixes is treated
					// as a thumbnail. Repeated matches overwrite, so the last listed file wins.
					if (subFiles[i].getName().startsWith(thumbDestName)) {
						
						RenditionContentInfo rendInfo = asset.getRenditionContent();
						if (rendInfo == null) {
							rendInfo = new RenditionContentInfo();
							asset.setRenditionContent(rendInfo);
						}
						ContentInfo ci = new ContentInfo();
						ci.setFile(subFiles[i]);
						// Only a "png" extension, in any case, gives image/png; every other
						// extension is labelled image/jpeg.
						if (FilenameUtils.getExtension(subFiles[i].getName()).equalsIgnoreCase("png")) {
							ci.setMimeType("image/png");

						}
						else {
							ci.setMimeType("image/jpeg");
						}
						ci.setName(subFiles[i].getName());
						ci.getContentData().setTempFile(true);
						ci.setContentManagerId(this.contentManagerId);
						ci.setContentKind("THUMBNAIL");
						rendInfo.setThumbnailContent(ci);
						
						log.debug("Found output thumbnail file " + subFiles[i].getAbsolutePath());
					} else if (subFiles[i].getName().startsWith(prevDestName)) {
						
						RenditionContentInfo rendInfo = asset.getRenditionContent();
						if (rendInfo == null) {
							rendInfo = new RenditionContentInfo();
							asset.setRenditionContent(rendInfo);
						}
						ContentInfo ci = new ContentInfo();
						ci.setFile(subFiles[i]);
						if (FilenameUtils.getExtension(subFiles[i].getName()).equalsIgnoreCase("png")) {
							ci.setMimeType("image/png");	
						}
						else {
							ci.setMimeType("image/jpeg");
						}
						ci.setName(subFiles[i].getName());
						ci.getContentData().setTempFile(true);
						ci.setContentManagerId(this.contentManagerId);
						ci.setContentKind("PREVIEW");
						// Overwrites any preview already on the asset, including one used as the
						// transform source.
						rendInfo.setPreviewContent(ci);
						
						log.debug("Found output preview file " + subFiles[i].getAbsolutePath());
					}
				}
			}
			
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder(
				"An error occurred executing image transformation.(Exception: ")
					.append(e.getMessage())
					.append(')');
			throw new BaseTeamsException("message.error.transformation-failed",builder.toString(), e);
		}
		
		log.debug("<<assignThumbnailAndPreviewRenditions");
	}
	
	/**
	 *  Renames every file other than the .gltf and .bin outputs by appending "-3D" to its base name,
	 *  then updates the references to them in the GLTF file.
	 */
	private void renameJpgFilesNameAndUpdateReferences(File directory) throws BaseTeamsException {
		
		// First pass finds the .gltf file; with several, the last one listed is used for reference
		// rewriting.
		File[] subFilesTemp = directory.listFiles();
		if (subFilesTemp != null) {
			String gltfFileName = null;
			List<String> jpgFileNameList = new ArrayList<>();
			for (File subFileTemp : subFilesTemp) {
								
				String fileName = subFileTemp.getName();
				String fileExtension = FilenameUtils.getExtension(fileName);
				
				if ((fileExtension.equalsIgnoreCase("gltf"))) {
					gltfFileName = fileName;
				}
			}
			
			// Second pass renames every non-gltf, non-bin file by inserting "-3D" before its
			// extension, for example "wood.png" to "wood-3D.png". The original names are kept for
			// the reference rewrite.
			for (File subFileTemp : subFilesTemp) {
								
				String fileName = subFileTemp.getName();
				String fileExtension = FilenameUtils.getExtension(fileName);
				
				if ((fileExtension.equalsIgnoreCase("gltf")) || (fileExtension.equalsIgnoreCase("bin"))) {
					
				}
				else
				{
					jpgFileNameList.add(fileName);
					fileName = FilenameUtils.getBaseName(fileName);
					fileName = new StringBuilder().append(fileName).append("-3D").append(".").append(fileExtension).toString();
					File renamedFile = new File(directory, fileName);
					// The boolean result of renameTo is not checked, so a failed rename still has
					// its references rewritten.
					subFileTemp.renameTo(renamedFile);
				}
			}
			
			//Updating the reference of JPG file names in GLTF file
			replaceImageReferencesInGltfFile(directory,gltfFileName,jpgFileNameList);
		}
	}
	
	/**
	 * This method used to replace the image references inside the GLTF file when it is present in the directory
	 */
	private void replaceImageReferencesInGltfFile(File destDirectory,String gltfFileName,List<String> jpgFileNameList) throws BaseTeamsException{
		log.debug(">>replaceImageReferencesInGltfFile");
		// Does nothing when no file was renamed.
		if ((jpgFileNameList != null) && (jpgFileNameList.size() > 0)) {
			Map<String, String> fileNameMap = new HashMap<>();
			for (String jpgFileName : jpgFileNameList) {
				String modifiedJpgFileName = FilenameUtils.getBaseName(jpgFileName);
				String fileExtension = FilenameUtils.getExtension(jpgFileName);
				modifiedJpgFileName = new StringBuilder().append(modifiedJpgFileName).append("-3D").append(".").append(fileExtension).toString();
				 // Maps each original name to its renamed form, built the same way as in the
				 // rename pass.
				 fileNameMap.put(jpgFileName,modifiedJpgFileName);
			}
			
			File existingGltfFile = new File(destDirectory, gltfFileName);
			
			try {
				Path path = Paths.get(existingGltfFile.getPath());
				Stream<String> lines;
				Iterator<String> iterator = fileNameMap.keySet().iterator();
				while (iterator.hasNext()) {
					String actualFileName = iterator.next();
				    String renamedFileName = fileNameMap.get(actualFileName);
				    // Each pair rereads and rewrites the whole file. The replacement is a plain
				    // substring match, so "tex.png" is also replaced inside any longer name that
				    // contains it. HashMap iteration order is unspecified.
				    lines = Files.lines(path);
				    List<String> replaced = lines.map(line -> line.replace(actualFileName, renamedFileName))
							.collect(Collectors.toList());
					Files.write(path, replaced);
				    lines.close();
				}
				
			}
			
			catch( Exception e) {
				// Errors are logged and swallowed, so the caller continues with renamed files
				// whose references may not have been updated.
				log.error("Exception : " +e);
				return;
			}
		
			log.debug("<<replaceImageReferencesInGltfFile");
		}
	}
}
