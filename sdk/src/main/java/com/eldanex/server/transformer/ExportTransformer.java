package com.eldanex.server.transformer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.transformer.TransformerArgument;

import java.io.File;
import java.util.List;

/**
 * A transformer run on each asset's content as it is exported.
 */
public interface ExportTransformer extends Transformer
{
	/**
	 * Transforms the asset's content into the working directory with the given arguments.
	 */
	public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException;
}
