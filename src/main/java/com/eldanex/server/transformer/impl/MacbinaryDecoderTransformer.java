/*
 * Decodes a MacBinary-encoded master file into a plain file with the glguerin MacBinary library,
 * for both import and export. Both transform methods call decodeFile and differ only in where the
 * decoded file goes. Import stores it as the proxy file and export stores it as the transformed
 * master content. Any IOException from decoding is wrapped in a BaseTeamsException with the
 * "message.error.transformer.io" key.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.ExportTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import glguerin.io.FileForker;
import glguerin.io.NamingStrategyUnique;
import glguerin.io.imp.gen.PlainForker;
import glguerin.macbinary.MBFileDecoder;
import glguerin.macbinary.MacBinaryReceiver;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Macbinary Decoder Transformer for import and export processing.
 */
public class MacbinaryDecoderTransformer extends BaseTransformer implements ImportTransformer, ExportTransformer {
    private static final Log log = LogFactory.getLog(MacbinaryDecoderTransformer.class);


    /**
     * Does nothing for this transformer
     * 
     * @param info
     *            The transformer object
     * @param configurationAttributesMap
     *            The configuration attributes
     * @return void
     */
    @Override
    public void initialize(TransformerInfo info,Map<String, String> configurationAttributesMap ) {
    }

    /**
     * Performs macbinary decoding
     * 
     * @param wrapper
     *            The asset wrapper holding the master file
     * @param workingDir
     *            Work directory
     * @return result holding the decoded file as proxy file
     * @throws BaseTeamsException
     */
    @Override
    public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper wrapper, File workingDir,List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {
        log.trace(">>transformAsset()");

        ImportTransformationResult result = new ImportTransformationResult(true);
        try {
            // The decoded file becomes the proxy; the master file itself is left as the result's
            // source.
            result.setProxyFile(decodeFile(wrapper.getMasterFile()));
        }
         catch (IOException e) {
             throw new BaseTeamsException("message.error.transformer.io", "Transformation failed: " + e, e);
        }
        log.trace("<<transformAsset()");
		return result;
    }

    private File decodeFile(File file) throws IOException {
        // Static call on FileForker that sets its factory class to PlainForker; it is repeated on
        // every decode before any forker is used.
        FileForker.SetFactoryClass(new PlainForker().getClass());
        // NamingStrategyUnique lets the receiver choose the output file name, so the caller learns
        // the name only from the decoder afterwards.
        MacBinaryReceiver recv = new MacBinaryReceiver(new PlainForker(), new NamingStrategyUnique(), false);
        // 8192 is the buffer size handed to the decoder.
        MBFileDecoder decoder = new MBFileDecoder(false, recv, 8192);
        decoder.decodeFile(file, false);

        // Reads the output path only after decodeFile has returned, since the name is fixed during
        // decoding.
        File decodedFile = new File(decoder.getOutputPath());
        if (log.isDebugEnabled()) {
            log.debug("Macbin decoded file " + file.getAbsolutePath() + " to " + decodedFile.getAbsolutePath());
        }
		return decodedFile;
    }

    @Override
    public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper, File workingDir, List<TransformerArgument> argList, ServerPluginResources resources)
            throws BaseTeamsException {
        log.trace(">>transformAssetForExport()");
        ExportTransformationResult result = new ExportTransformationResult(true);
        try{
       // Same decoding as import, but the decoded file replaces the master content instead of
       // becoming a proxy.
       File transformedFile = decodeFile(assetWrapper.getMasterFile());
       result.setTransformedMasterContentFile(transformedFile);
       
        } catch (IOException e) {
            // Uses the same message key and wrapping as import, so both directions report decoding
            // failures the same way.
            throw new BaseTeamsException("message.error.transformer.io", "Transformation failed: " + e, e);
        }
        log.trace("<<transformAssetForExport()");
		
        return result;
    }

}
