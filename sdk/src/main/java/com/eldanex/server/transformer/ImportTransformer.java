package com.eldanex.server.transformer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.transformer.TransformerArgument;

import java.io.File;
import java.util.List;

/**
 * A transformer run on an asset's content as the asset is imported.
 */
public interface ImportTransformer extends Transformer
{
	/**
	 * Transforms the asset's content in the working directory with the given arguments.
	 */
	public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException;
}
