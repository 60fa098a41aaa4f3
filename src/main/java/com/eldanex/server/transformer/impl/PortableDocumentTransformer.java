/*
 * Supplies PDF-specific setting names to the shared document transformer. Preparing import
 * requests, building params and processing responses are done by BaseDocumentRemoteTransformer,
 * with this class adding only trace logging around those calls. Its own logic is in setImportArgs,
 * which stores the configured argument string for a PDF preview or thumbnail in the inherited
 * command field.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.params.BaseTransformationParams;
import com.eldanex.dmts.params.DocumentTransformationParams;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.BaseDocumentRemoteTransformer;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortableDocumentTransformer extends BaseDocumentRemoteTransformer {

    private static final Log log = LogFactory.getLog(PortableDocumentTransformer.class);

    /**
     * These name the IMAGE / CONFIG settings holding the PDF preview and thumbnail arguments; each
     * is passed with the file's extension to helper.getExtensionBasedArgs.
     */
    private static final String PDF_DOCUMENT_PREVIEW_SETTINGS = "PDF_DOCUMENT_PREVIEW_SETTINGS";
    private static final String PDF_DOCUMENT_THUMBNAIL_SETTINGS = "PDF_DOCUMENT_THUMBNAIL_SETTINGS";

    @Override
    public void initialize(TransformerInfo transformerInfo, Map<String, String> configurationAttributesMap) {
        log.trace(">>initialize -- PortableDocumentTransformer");
        super.initialize(transformerInfo, configurationAttributesMap);
        log.trace("<<initialize -- PortableDocumentTransformer");
    }

    @Override
    public BaseTransformationParams constructTransformationParams(String tag,String command)
        throws BaseTeamsException
    {
        log.trace(">>constructTransformationParams -- PortableDocumentTransformer");
        // The cast requires the base class to return DocumentTransformationParams; any other type
        // throws ClassCastException.
        DocumentTransformationParams portableDocumentParams= (DocumentTransformationParams)super.constructTransformationParams(tag,command);
        log.trace("<<constructTransformationParams -- PortableDocumentTransformer");
        return portableDocumentParams;
    }

    /**
     * The extension is used to retrieve the setting string from IMAGE / CONFIG that holds the command args for the PDF transformation
     * @param contentKind - "PREVIEW" selects the preview settings, anything else the thumbnail settings
     */
    @Override
    protected void setImportArgs(String contentKind, String srcFileName, String extension) throws BaseTeamsException {
        log.trace(">>setImportArgs -- PortableDocumentTransformer");
        // The comparison ignores case and treats null as no match, so "preview" selects the
        // preview settings while a null or any other kind selects the thumbnail settings.
        String setting = StringUtils.equalsIgnoreCase("PREVIEW", contentKind)?
            PDF_DOCUMENT_PREVIEW_SETTINGS : PDF_DOCUMENT_THUMBNAIL_SETTINGS;
        // The argument string is stored in the inherited command field exactly as returned, with
        // no input file substitution here.
        command = helper.getExtensionBasedArgs("IMAGE", "CONFIG", setting, extension );
        log.trace("<<setImportArgs -- PortableDocumentTransformer");
    }

    @Override
    public TransformationJobRequest prepareImportTransformationRequest(TransformationJobData transformationJobData,
            Asset asset,
            List<TransformerArgument> transformerArguments,
            ServerPluginResources serverPluginResources)
            throws BaseTeamsException {
        log.trace(">>prepareImportTransformationRequest -- PortableDocumentTransformer");
        // The whole request is built by the base document transformer, using the command field
        // this class's setImportArgs fills.
        TransformationJobRequest transformationJobRequest = super.prepareImportTransformationRequest(transformationJobData,
            asset, transformerArguments,serverPluginResources);
        log.trace("<<prepareImportTransformationRequest -- PortableDocumentTransformer");
        return transformationJobRequest;
    }

    @Override
    public void processTransformationResponseForImport(String transformationResponse,
        TransformationJobData transformationJobData,
        AssetEntity assetEntity,
        List<TransformerArgument> transformerArguments,
        ServerPluginResources serverPluginResources)
        throws BaseTeamsException
    {
        log.trace(">>processTransformationResponseForImport -- PortableDocumentTransformer");
       super.processTransformationResponseForImport(transformationResponse,
            transformationJobData,assetEntity,transformerArguments,serverPluginResources);
        log.trace("<<processTransformationResponseForImport -- PortableDocumentTransformer");
    }
}
