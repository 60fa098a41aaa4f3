/*
 * Imports an image's embedded XMP thumbnail as a proxy file. initialize builds a MetadataMapper
 * from the transformer arguments and keeps its XMP field and namespace lists.
 * transformAssetForImport then reads the master file's XMP with those lists, Base64-decodes the
 * thumbnail text and writes it as a JPEG in the data directory. Every path through the import
 * method reports success, so a missing thumbnail or a read error only leaves the proxy unset. main
 * is a standalone run that pulls the thumbnail element out of the raw XMP packet with a pattern.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.utils.xmp.MetadataMapper;
import com.eldanex.server.utils.xmp.XMPField;
import com.eldanex.server.utils.xmp.XMPMetadata;
import com.eldanex.server.utils.xmp.XMPReader;
import com.eldanex.server.utils.xmp.XMPReaderException;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jdom.Namespace;

public class AdobeXmpImageTransformer extends BaseTransformer implements
		ImportTransformer {

	private List<XMPField> _fields;

	private List<Namespace> _namespaces;

	private MetadataMapper mapper;

	private static final Logger _logger = Logger.getLogger(AdobeXmpImageTransformer.class.getName());

	// Arguments taken from the transformer info
	private List<TransformerArgument> _defaultTransformerArguments;

	private List<String> _attributes;

	public void initialize(TransformerInfo info, Map<String, String> attributeMap) {
		_defaultTransformerArguments = info.getArguments();
		mapper = new MetadataMapper(_defaultTransformerArguments);
		// Either list may come back null; this is only logged here, and transformAssetForImport
		// skips the read only when both are null.
		_fields = mapper.getXmpConfig();
		_namespaces = mapper.getXmpNamespaceConfig();
		if (_fields != null) {
			_logger.debug("Number of XMP mappings: " + _fields.size());
		} else {
			_logger.error("Error: no XMP mappings defined");
		}
		if (_namespaces != null) {
			_logger.debug("Number of XMP namespaces: " + _namespaces.size());
		} else {
			_logger.error("Error: no XMP namespaces defined");
		}
	}

	@Override
	public ImportTransformationResult transformAssetForImport(
			TransformerAssetWrapper assetWrapper, File dataDir,
			List<TransformerArgument> args, ServerPluginResources postBean) {
		
		String absolutePath = "";
		String image = "";
		File tempImg = null;
		
		/* 
		 * if the thumbnail content is already present there is nothing to populate
		 */
		if(assetWrapper.getAsset().getRenditionContent() != null && assetWrapper.getAsset().getRenditionContent().getThumbnailContent() != null)
			return (new ImportTransformationResult(true));
		absolutePath = assetWrapper.getMasterFile().getAbsolutePath();

		// The read stops only when both lists are null; if just one of them is null, the
		// XMPMetadata is still built with it.
		if (_fields == null && _namespaces == null ) {
			_logger.error("Error xmp data misconfigured.  Fields or namespaces not defined");
			return (new ImportTransformationResult(true));
		}
		XMPMetadata xmpMeta = new XMPMetadata(_namespaces, _fields);
		try {
			xmpMeta.extractXmpInfo(absolutePath);
			image = xmpMeta.getImageData();
			
			
			if (_logger.isDebugEnabled()) {
			_logger.debug("Thumbnail data from JDOM: " + image);
			}
			
			if (image != null && image.trim().length() != 0) {
				
					Base64 base64 = new Base64();
					
					// The XMP text stores line breaks as the entity "&#xA;". These are turned back
					// into newlines before Base64 decoding.
					image = image.replaceAll("&#xA;", "\n");
				
				// The bytes of the text are decoded after the newlines are restored. The file name
				// carries the current time in milliseconds, so repeated imports into the same
				// directory get separate files.
				byte[] decodedImage = base64.decode(image.getBytes());				
				tempImg = new File(dataDir, "XmpImage-" + System.currentTimeMillis() + ".jpeg");
				
				_logger.debug("XmpThumbImage>>" + dataDir.getAbsolutePath() + ">>" + "XmpImage-" + System.currentTimeMillis() + ".jpeg");
				
				OutputStream fOutput = new FileOutputStream(tempImg);
				fOutput.write(decodedImage);
				fOutput.close();
			} else {
				_logger.debug("No Thumbnail content detected");
			}

		} catch (IOException ioe) {
			// Read and parse failures are logged at debug level and still return a successful
			// result with no proxy file, so the import of the asset carries on.
			_logger.debug("Exception occurred processing asset for xmp data", ioe);
			return new ImportTransformationResult(true);
			
		} catch (XMPReaderException xre) {
			_logger.debug("Exception occurred processing asset for xmp data", xre);
			return new ImportTransformationResult(true);
			
		}

		ImportTransformationResult retVal = new ImportTransformationResult(true);
		// tempImg stays null when no thumbnail text was found, and the result then carries no
		// proxy file.
		if (tempImg != null) {
			retVal.setProxyFile(tempImg);
		}
		return retVal;
	}

	/**
	 * Executable
	 * 
	 */
	public static void main(String[] args) {
		// The first argument is the path of the file whose XMP is read.
		if (args.length == 0) {
			_logger.debug("No arguments provided>>");
			System.exit(-1);
		}

		try {
			File source = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(args[0]));
			XMPReader xmp = XMPReader.getInstance();
			xmp.extractXmpInfo(args[0]);
			// the thumbnail element of the packet with the character after it, as the cut below takes it
			Matcher thumbnailElement = Pattern.compile("<xapGImg:image>.*?</xapGImg:image>.", Pattern.DOTALL).matcher(String.valueOf(xmp.getXMPData()));
			String image = thumbnailElement.find() ? thumbnailElement.group() : "";
			String xPath = "//rdf:Description/xap:Thumbnails/rdf:Alt/rdf:li/xapGImg/text()";
			if (image.equals("") || image == null) {
				System.out.println("no XMP data found");
			}
			Base64 base64 = new Base64();
			image = image.replaceAll("&#xA;", "\n");
			// The cut drops the 15-character opening tag at the start, and at the end the
			// 16-character closing tag plus the one character the pattern matched after it, 17 in
			// all, leaving only the Base64 text.
			byte[] decodedImage = base64.decode(image.substring(15,
					image.length() - 17).getBytes());
			// The decoded thumbnail is written to a time-stamped JPEG at the root of drive c:.
			File thumbnail = new File("c:/", "XmpImage-"
					+ System.currentTimeMillis() + ".jpeg");
			OutputStream f1 = new FileOutputStream(thumbnail);
			f1.write(decodedImage);
			f1.close();
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}

	}

}
