/*
 * Builds command-line arguments for an image transformer that produces thumbnail or preview
 * content, leaving execution to BaseImageTransformer. initialize and transformAssetForImport only
 * delegate to the base class. setImportArgs fills the inherited args array from a per-kind
 * IMAGE/CONFIG preference, and the export-argument and metadata hooks do nothing.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.TeamsConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.server.common.plugin.ServerPluginResources;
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

public class SpicerTransformer extends BaseImageTransformer implements ImportTransformer
{
	private static final Logger log = Logger.getLogger(SpicerTransformer.class);
	protected String _transformerExecutable;
	protected TransformerAssetWrapper _assetWrapper;
	protected String _exportOutputExtension;
	
	// Tresource Image properties settings for thumbnails
	public static final String PDF_SPICER_THUMBNAIL_SETTINGS="PDF_SPICER_THUMBNAIL_SETTINGS";
	// Tresource Image properties settings for previews
	public static final String PDF_SPICER_PREVIEW_SETTINGS="PDF_SPICER_PREVIEW_SETTINGS";

	public static final String  SPICER_PATH = "/Spicer";

	@Override
	public void initialize(TransformerInfo info,
			Map<String, String> configurationAttributesMap)
	{
		super.initialize(info, configurationAttributesMap);		
	}

	@Override
	public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir, List<TransformerArgument> argList, ServerPluginResources resources)
					throws BaseTeamsException
			{
			return super.transformAssetForImport(assetWrapper, workingDir, argList, resources);

			}

		
		@Override
		protected void setImportArgs(String contentKind, String sourceFileAbsPath, String extension) throws BaseTeamsException
		{
		// Any content kind other than exactly THUMBNAIL, null included, uses the preview settings.
		String argString = null;
		List<String> argsList = new ArrayList<String>();
		String setting = null;
		if ("THUMBNAIL".equals(contentKind)) {
			argString = Preferences.getPreference("IMAGE", "CONFIG", PDF_SPICER_THUMBNAIL_SETTINGS);
			setting = PDF_SPICER_THUMBNAIL_SETTINGS;
			
			
		} else {
			argString = Preferences.getPreference("IMAGE", "CONFIG", PDF_SPICER_PREVIEW_SETTINGS);
			setting = PDF_SPICER_PREVIEW_SETTINGS;
			
		}
		// Fails the import instead of running without arguments when the chosen preference is
		// missing; the message names that preference.
		if(argString == null){
			throw new BaseTeamsException("message.error.import.transformation-failed", setting + " not set in Tresource!");
		}
		// On Unix the first argument is -l followed by the Spicer directory under the Teams home
		// directory; on other systems it is left out.
		if (SystemProperty.isUnixEnv()) {
			argsList.add("-l"+TeamsConstants.TEAMS_HOME_DIR+SPICER_PATH);
		}
		
		// Splits on single spaces only, so two spaces in a row produce an empty argument.
		String[] configurableArgs = argString.split(" ");
		for (int i = 0; i < configurableArgs.length; i++) {
			argsList.add(configurableArgs[i]);
		}
		
		
		// On Unix, with settings "a b" and source /in/x.pdf, the array becomes -l<home>/Spicer, a,
		// b, -s/in/x.pdf, -t.
		argsList.add("-s" + sourceFileAbsPath);
		argsList.add("-t");
		// Assigns the inherited args field, replacing any array from an earlier call.
		args = argsList.toArray(new String[argsList.size()]);
		}
		
		
		
	@Override
	protected void setExportArgs(ArrayList<String> commandList)
	{	 
		// No export arguments are set.
	}

	@Override
	protected void extractMetadata(Asset asset, File masterFile)
			throws BaseTeamsException {
		// No metadata is extracted.
	}

	
}
