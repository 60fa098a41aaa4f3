package com.eldanex.server.transformer;

import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.FileExtension;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.content.entity.ContentStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.task.ImageCommandsHelper;
import com.eldanex.server.transformer.task.TransformerHelper;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BaseImageRemoteTransformer.java<br/>
 * 
 * <p/>
 * This is abstract base class for image command line remote transformers. It
 * stores IM command arguments which are read from transformer configuration
 * provided by the implementing class.<br/>
 * 
 */
public abstract class BaseImageRemoteTransformer extends RemoteTransformer {

	private static final Log log = LogFactory.getLog(BaseImageRemoteTransformer.class);

	protected Map<String, String> _colorValueMap;

	protected boolean _failTransformationOnError;

	protected String mimeType;
	protected String colorSpace;

	protected TransformerHelper helper;

	protected TeamsIdentifier contentManagerId;

	protected String command;
	protected String args[];

	protected String importOutputExtension = SystemSettingTaskHelper.getStringSystemSetting(
			"IMAGE", "CONFIG",
			"DEFAULT_IMAGE_THUMBNAIL_FORMAT", "jpg");
	protected String exportOutputExtension;

	protected TransformationJobData transformationJobData;

	protected static final String PNG_EXT = "png";

	
	/**
	 * Reads mimeType, contentManagerId and FAIL_ON_ERROR from the configuration map, falling back
	 * to system settings for the first two, then makes sure the working area holds a colorprofiles
	 * directory. A null map leaves every setting at its default.
	 */
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
		// save the transformer's configuration
		if (configurationAttributesMap != null) {
			mimeType = configurationAttributesMap.get("THUMB_AND_PREVIEW_MIME_TYPE");

			if (configurationAttributesMap.containsKey("CONTENT_MANAGER_ID")) {
				contentManagerId = new TeamsIdentifier(
						configurationAttributesMap.get("CONTENT_MANAGER_ID"));
				if (log.isInfoEnabled()) {
					log.info("Content manager id set to " + contentManagerId);
				}
			}

			if (configurationAttributesMap.containsKey("FAIL_ON_ERROR")) {
				// Only "Y", in any case, turns failing on; any other value turns it off.
				_failTransformationOnError = "Y"
						.equalsIgnoreCase(configurationAttributesMap.get("FAIL_ON_ERROR"));
			}
		}

		// if there is no mime type for the thumb and preview set it to jpeg
		if (mimeType == null) {
			log.debug("No mime type config attribute found - defaulting to " + "image/jpeg");
			mimeType = "image/jpeg";
		}

		// The rendition store id falls back to the default content manager id when
		// RENDITION_CONTENT_MANAGER_ID is not set.
		if (contentManagerId == null) {
			// get the default content manager id
			String defaultContentManagerId = SystemSettingTaskHelper.getSystemSetting("IMPORT",
					"SERVER", "DEFAULT_CONTENT_MANAGER_ID");
			// get the store id for the thumbnails and previews!
			String renditionContentMgrId = SystemSettingTaskHelper.getSystemSetting(
					"IMPORT", "SERVER",
					"RENDITION_CONTENT_MANAGER_ID", defaultContentManagerId);
			contentManagerId = new TeamsIdentifier(renditionContentMgrId);
		}

		helper = new TransformerHelper();
		
		// copy the Color profiles to TEAMS_DMT_WORKING_AREA {colorprofiles}
		String workingArea = ConfigurationUtil.expandConfigVariables(SystemSettingTaskHelper.getSystemSetting("CONTENT",
				"CONFIG", "DMTS_WORKING_AREA"));
		File dir = new File(workingArea, "colorprofiles");
				
		// Check if colorprofiles directory already exists in the workingArea
		if(!dir.exists() || dir.list() == null || dir.list().length <=0) {
		
			// Get TEAMS_HOME system property's value - {TEAMSRoot/data/colorprofiles}
			File sourceDir = new File(System.getProperty("TEAMS_HOME"), "data/colorprofiles");
			try {
				FileUtils.copyDirectory(sourceDir, dir);
			} catch (Exception e) {
				log.error("Error in copying the colorprofiles from TEAMS_HOME to WORKING_AREA");
			}
		}
	}

	/*
	 * Implemented to build preview and thumbnail content data
	 * 
	 * @see
	 * com.eldanex.server.transformer.AssetTransformerPlugin#buildRenditionContentData
	 * (java.io.File, com.eldanex.server.common.plugin.ServerPluginResources)
	 */
	public ContentInfo buildRenditionContentData(File file, ServerPluginResources resources)
			throws BaseTeamsException {

		log.trace(">>buildRenditionContentData()");
		// get the file extensions and pick the matching
		// one, if it does not exists then used the mimetype configured for this
		// transformer
		Map<String, FileExtension> fileExtenstions = ContentStorageManager.getInstance().retrieveAllFileExtensions(
				resources.getStorageContext());
		String fileName = file.getName();
		String extension = FilenameUtils.getExtension(fileName);

		// check if the file extension is available
		// otherwise use the mime type configured for this transformer
		FileExtension targetFileExt = fileExtenstions.get(extension.toLowerCase());
		String contentMimeType;
		if (targetFileExt != null && StringUtils.isNotBlank(targetFileExt.getMimeType())) {
			contentMimeType = targetFileExt.getMimeType();
		} else {
			contentMimeType = this.mimeType;
		}

		// build the content info for the file and using the
		// information configured
		ContentInfo contentInfo = new ContentInfo();
		contentInfo.setFile(file);
		contentInfo.setMimeType(contentMimeType);
		contentInfo.setName(file.getName());
		// Marks the rendition as a temporary file-backed source stored in contentManagerId.
		contentInfo.getContentData().setTempFile(true);
		contentInfo.getContentData().setDataSource(ContentData.ContentDataSource.FILE);
		contentInfo.setContentManagerId(contentManagerId);

		log.trace("<<buildRenditionContentData()");
		return contentInfo;
	}

	protected abstract void setImportArgs(String sourcePath, String targetPath, String previousStepTargetPath)
			throws BaseTeamsException;

	protected void dumpTransformerArgs(String heading, List<TransformerArgument> argList) {
		log.trace(">>>Dump. TransformerArgument List");
		log.debug("Dump transformer argument list [" + heading + "] start.");
		if (argList == null) {
			log.debug("Transformer argument list is null.");
		} else {
			for (int i = 0; i < argList.size(); i++) {
				TransformerArgument transformerArgument = argList.get(i);
				log.debug("Argument Option [" + transformerArgument.getArgumentOption() + "], Default Value ["
						+ transformerArgument.getDefaultValue() + "].");
			}
		}
		log.debug("Dump transformer argument list [" + heading + "] end.");
		log.trace("<<<Dump. TransformerArgument List");
	}

	/**
	 * Appends each option, then its value, skipping null options and null or empty values, so an
	 * argument with only a value adds just the value.
	 */
	protected void addCommandArguments(List<String> commandList, List<TransformerArgument> argList) {
		if (argList != null && !argList.isEmpty()) {
			Iterator<TransformerArgument> iter = argList.iterator();
			boolean debug = log.isDebugEnabled();
			if (debug) {
				log.debug("Adding command line arguments...");
			}
			while (iter.hasNext()) {
				TransformerArgument arg = iter.next();
				if (arg.getArgumentOption() != null) {
					commandList.add(arg.getArgumentOption());
					if (debug) {
						log.debug("Added argument option " + arg.getArgumentOption());
					}
				}
				String defaultValue = arg.getDefaultValue();
				if (defaultValue != null && defaultValue.length() > 0) {
					commandList.add(defaultValue);
					if (debug) {
						log.debug("Added argument value " + defaultValue);
					}
				}
			}
		}
	}

	/**
	 * Tokenizes the argument string, expands ${...} and %...% variables in each token, and
	 * resolves the first "input-file#" marker into "ext:path". If no token holds the marker, the
	 * input file is put in front as the first argument, so the result always names the input file
	 * once.
	 */
	protected String[] replaceEnvVariable(String argArray, File inputFile) {
		log.debug(">>replaceEnvVariable");
		List<String> imArgList = ImageCommandsHelper.tokenizeArgs(argArray);
		String[] imArgArray = new String[imArgList.size()];
		int i = 0;
		boolean replacedIpFile = false;
		String ext = FilenameUtils.getExtension(inputFile.getName());
        boolean containsSpaceInPath = inputFile.getAbsolutePath().contains(" ");
        for (String str : imArgList) {
			// matches ${...} and %...% variables
			Pattern variablePattern = Pattern.compile("\\$\\{.*?\\}|\\%.*?\\%");
			String replacedStr = str;
			Matcher matcher = variablePattern.matcher(str);
			while (matcher.find()) {
				// %DMTS_WORKING_AREA% is read from the CONTENT/CONFIG system setting; every other
				// variable goes to expandConfigVariables.
				if (matcher.group().equalsIgnoreCase("%DMTS_WORKING_AREA%")) {
					String dmtsWorkingArea = ConfigurationUtil.expandConfigVariables(SystemSettingTaskHelper.getSystemSetting("CONTENT",
							"CONFIG", "DMTS_WORKING_AREA"));
					// Pattern.quote and quoteReplacement stop '$', '%' or '\' in names and paths
					// from being read as regex syntax or group references.
					replacedStr = replacedStr.replaceAll(Pattern.quote(matcher.group()), Matcher.quoteReplacement(dmtsWorkingArea));
				} else {
					replacedStr = replacedStr.replaceAll(Pattern.quote(matcher.group()),
							Matcher.quoteReplacement(ConfigurationUtil.expandConfigVariables(matcher.group())));
				}
			}
			// Only the first marker in a token is replaced; replacedIpFile also stays true across
			// later tokens, so a marker in any one token stops the leading file argument from
			// being added.
			if (replacedStr.contains("input-file#")) {
			    // prepend the input file name with the extension, this is needed in case
                // the transformer interpretes it differently based on file extensions.
                replacedStr = replacedStr.replaceFirst("input-file#", 
						Matcher.quoteReplacement(
                    ext + ":" + getFileRelativePathForDMTS(FilenameUtils.getFullPath(inputFile.getAbsolutePath()).concat(inputFile.getName()), containsSpaceInPath)));

                replacedIpFile = true;
			}
			imArgArray[i++] = replacedStr;
		}
		// The new array is one longer: for ["-resize","50%"] and "a.tif" the result is
		// ["tif:<path>", "-resize", "50%"].
		if (!replacedIpFile) {
			String[] tempArray = new String[imArgArray.length + 1];
			tempArray[0] = ext + ":" + getFileRelativePathForDMTS(FilenameUtils.getFullPath(inputFile.getAbsolutePath()).concat(inputFile.getName()),containsSpaceInPath);
			System.arraycopy(imArgArray, 0, tempArray, 1, imArgArray.length);
			imArgArray = tempArray;
		}
		log.debug("<<replaceEnvVariable");
		return imArgArray;
	}

	private static final Pattern formatPattern = Pattern.compile("format#(\\w*)");

	/**
	 * Builds this.args for export from commandList. Element 0 of the constructed command is taken
	 * as the output extension and element 1, when present, as the argument string.
	 */
	protected void setExportArgs(ArrayList<String> commandList) {

        File inputFile = transformationJobData.getTransformContent().getFile();
        String dmtsRelativeInputPath = getFileRelativePathForDMTS(inputFile.getAbsolutePath(),inputFile.getAbsolutePath().contains(" "));

		String[] argAsString = ImageCommandsHelper.constructCommand(commandList);
		String ext;

		// grab the output extension, provided as a service to other
		// Transformers which may need to know this information
		this.exportOutputExtension = argAsString[0];

		ext = FilenameUtils.getExtension(inputFile.getAbsolutePath());

		if (null != argAsString && argAsString.length > 1) {
			// Set the command line arguments.
			String[] imArgArray = replaceEnvVariable(argAsString[1], inputFile);
			
			this.args = imArgArray;
			for (int i = 0; i < this.args.length; i++) {
				// Markers are replaced again here with the path from getFileRelativePathForDMTS on
				// the absolute path, for any token replaceEnvVariable left unresolved.
				if (this.args[i].contains("input-file#")) {
					// prepend the input file name with the extension, this is needed in case
					// the transformer interpretes it differently based on file extensions.
					String extensionPrefixedFileName = ext != null ? ext + ":" + dmtsRelativeInputPath : dmtsRelativeInputPath;
					this.args[i] = this.args[i].replaceFirst("input-file#",
							Matcher.quoteReplacement(extensionPrefixedFileName));
				}
				// Removes every "format#word" token from the argument, e.g. "format#png" becomes
				// "", leaving the rest of the string.
				if (this.args[i].contains("format#")) {
					Matcher matcher = formatPattern.matcher(this.args[i]);
					boolean matchFound = matcher.find();
					if(matchFound) {
						this.args[i] = matcher.replaceAll("");
					}
				}
			}

		} else {
			// user failed to create appropriate import args... at least add the
			// file as a string though!
			this.args = new String[1];
			// With no argument string, the input file alone is passed as "ext:path".
			this.args[0] = ext + ":" + dmtsRelativeInputPath;
		}
	}

}
