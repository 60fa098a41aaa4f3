package com.eldanex.server.transformer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportList;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.transformer.TransformerArgument;

import java.io.File;
import java.util.List;

/**
 * A transformer run once on the whole output of an export job (compression, delivery, ...).
 */
public interface ExportJobTransformer extends Transformer
{
	/**
	 * Transforms or delivers the files the export has produced so far.
	 */
	public ExportJobTransformationResult transformJobContent(List<File> transformedFiles, List<TransformerAssetWrapper> assetList,
			File exportXmlFile, File workingDir, List<TransformerArgument> argList, ExportList exportList,
			ServerPluginResources resources) throws BaseTeamsException;
}
