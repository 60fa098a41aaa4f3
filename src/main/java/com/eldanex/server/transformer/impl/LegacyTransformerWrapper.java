/*
 * Puts the legacy import, export and export-job transformers behind one object that implements all
 * three interfaces. The constructor creates one instance of each. initialize passes the same
 * TransformerInfo and configuration map to all three, and each transform method forwards its
 * arguments unchanged to the matching instance and returns that instance's result. The wrapper
 * keeps no state beyond these three delegates, so a single initialize call configures every path.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportList;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.ExportTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Legacy transformer wrapper
 * 
 *
 */
public class LegacyTransformerWrapper implements ImportTransformer, ExportTransformer, ExportJobTransformer
{

    /**
     * Set once in the constructor and never replaced, so every call on this wrapper reaches the
     * same three instances.
     */
    private LegacyExportTransformer _exportTransformer;
    private LegacyImportTransformer _importTransformer;
    private LegacyExportJobTransformer _exportJobTransformer;
   
    public LegacyTransformerWrapper()
    {
        // Initialize internal transformers
        _exportTransformer = new LegacyExportTransformer();
        _importTransformer = new LegacyImportTransformer();
        // All three exist from construction on, so the forwarding methods below never see a null
        // delegate.
        _exportJobTransformer = new LegacyExportJobTransformer();
    }
        
    /* (non-Javadoc)
     * @see com.eldanex.server.transformer.ImportTransformer#transformAssetForImport(com.eldanex.server.transformer.TransformerAssetWrapper, java.io.File, java.util.List, com.eldanex.server.common.plugin.ServerPluginResources)
     */
    @Override
    public ImportTransformationResult transformAssetForImport(
            TransformerAssetWrapper assetWrapper, File workingDir,
            List<TransformerArgument> argList, ServerPluginResources resources)
            throws BaseTeamsException
    {
        // The arguments are forwarded unchanged; any BaseTeamsException from the import
        // transformer propagates to the caller.
        return _importTransformer.transformAssetForImport(assetWrapper, workingDir, argList, resources);
    }

   
    /* (non-Javadoc)
     * @see com.eldanex.server.transformer.ImportTransformer#initialize(com.eldanex.transformer.TransformerInfo, java.util.Map)
     */
    @Override
    public void initialize(TransformerInfo info,
            Map<String, String> configurationAttributesMap)
    {
        // Initialize internal components
        _exportTransformer.initialize(info, configurationAttributesMap);
        // Each delegate receives the same info and map, and no call uses another's result.
        _exportJobTransformer.initialize(info, configurationAttributesMap);
        _importTransformer.initialize(info, configurationAttributesMap);
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.transformer.ExportTransformer#transformAssetForExport(com.eldanex.server.transformer.TransformerAssetWrapper, java.io.File, java.util.List, com.eldanex.server.common.plugin.ServerPluginResources)
     */
    @Override
    public ExportTransformationResult transformAssetForExport(
            TransformerAssetWrapper assetWrapper, File workingDir,
            List<TransformerArgument> argList, ServerPluginResources resources)
            throws BaseTeamsException
    {
       // Forwarded unchanged to the export transformer, whose result and exceptions pass straight
       // through.
       return _exportTransformer.transformAssetForExport(assetWrapper, workingDir, argList, resources);
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.transformer.ExportJobTransformer#transformJobContent(java.util.List, java.util.List, java.io.File, java.io.File, java.util.List, com.eldanex.export.ExportList, com.eldanex.server.common.plugin.ServerPluginResources)
     */
    @Override
    public ExportJobTransformationResult transformJobContent(
            List<File> transformedFiles,
            List<TransformerAssetWrapper> assetList, File exportXmlFile,
            File workingDir, List<TransformerArgument> argList,
            ExportList exportList, ServerPluginResources resources)
            throws BaseTeamsException
    {
        // Forwarded unchanged to the export-job transformer, whose result and exceptions pass
        // straight through.
        return _exportJobTransformer.transformJobContent(transformedFiles, assetList, exportXmlFile, workingDir, argList, exportList, resources);
    }

}
