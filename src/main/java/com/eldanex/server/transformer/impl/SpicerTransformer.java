/*
 * Builds the argument array for an external image executable used on import, choosing which image
 * system setting to read by content kind. setImportArgs fills the inherited args field and sets
 * the inherited import output extension to jpg. initialize and transformAssetForImport only
 * delegate to the base class. The export-argument and metadata-extraction hooks are overridden
 * with empty bodies, so they add no arguments and read no metadata.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.BaseImageTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpicerTransformer extends BaseImageTransformer implements ImportTransformer {

	private static final Logger log = Logger.getLogger(SpicerTransformer.class);

	protected String _transformerExecutable;
	protected TransformerAssetWrapper _assetWrapper;
	protected String _exportOutputExtension;


	public static final String PDF_SPICER_THUMBNAIL_SETTINGS = "PDF_SPICER_THUMBNAIL_SETTINGS";
	public static final String PDF_SPICER_PREVIEW_SETTINGS = "PDF_SPICER_PREVIEW_SETTINGS";
	public static final String SPICER_PATH = "/Spicer";


	@Override
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
		super.initialize(info, configurationAttributesMap);
	}


	@Override
	public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {

		return super.transformAssetForImport(assetWrapper, workingDir, argList, resources);
	}

	@Override
	protected void setExportArgs(ArrayList<String> commandList) {
	}

	@Override
	protected void setImportArgs(String contentKind, String sourceFileAbsPath, String extension) throws BaseTeamsException {
		String argString = null;
		String[] configurableArgs = null;
		List<String> argsList = new ArrayList<String>();
		String setting = null;

		// Only the exact kind "THUMBNAIL" selects the thumbnail settings; any other kind,
		// including null, falls through to the preview settings.
		if ("THUMBNAIL".equals(contentKind)) {
			argString = SystemSettingTaskHelper.getSystemSetting("IMAGE",
					"CONFIG", PDF_SPICER_THUMBNAIL_SETTINGS);

			setting = PDF_SPICER_THUMBNAIL_SETTINGS;

		}

		else {
			argString = SystemSettingTaskHelper.getSystemSetting("IMAGE",
					"CONFIG", PDF_SPICER_PREVIEW_SETTINGS);

			setting = PDF_SPICER_PREVIEW_SETTINGS;
		}
		// A missing setting stops the import with an error that names the setting key that was
		// looked up.
		if (argString == null) {
			throw new BaseTeamsException("message.error.import.transformation-failed", setting + " not set in Tresource!");
		}

		if (SystemProperty.isUnixEnv()) {
			// Only on Unix, the option is joined directly to the home directory plus SPICER_PATH,
			// with no separator after "-l", and comes before all configured tokens.
			argsList.add("-l" + TeamsConstants.TEAMS_HOME_DIR + SPICER_PATH);

		}
		// Splitting on a single space means doubled spaces yield empty tokens, which are passed on
		// as empty arguments; for example "-a  -b" gives "-a", "", "-b".
		configurableArgs = argString.split(" ");
		for (int i = 0; i < configurableArgs.length; i++) {
			argsList.add(configurableArgs[i]);
		}
		// set the source file
		argsList.add("-s" + sourceFileAbsPath);
		argsList.add("-t");
		// set the output extension
		_importOutputExtension = "jpg";
		// Resulting order on Unix with setting "-w 200" and source /tmp/a.pdf: "-l<home>/Spicer",
		// "-w", "200", "-s/tmp/a.pdf", "-t"; on other systems the first entry is absent.
		args = argsList.toArray(new String[argsList.size()]);

	}
	

	 @Override
	 protected void  extractMetadata(Asset asset,File masterFile) throws BaseTeamsException{
	 	
		 
	 }
}
