/*
 * Pulls an embedded XMP thumbnail out of an asset's master file and returns it as a proxy image
 * during import. initialize builds a MetadataMapper from the transformer arguments and keeps its
 * field and namespace lists. transformAssetForImport passes those lists to XMPMetadata,
 * Base64-decodes the thumbnail text and writes it as a JPEG file in the working directory. Each
 * return from the import method reports success; a missing or unreadable thumbnail only means that
 * no proxy file is attached. A command-line main also reads XMP from a file named as its first
 * argument.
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

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jdom.Namespace;

@SuppressWarnings("unchecked")
public class AdobeXmpImageTransformer extends BaseTransformer implements ImportTransformer
{
	/**
	 * Field and namespace lists taken from the mapper. Either may be null; initialize logs that
	 * case, and the import method checks it before extracting.
	 */
	private List<XMPField> _fields;
	private List<Namespace> _namespaces;
	private MetadataMapper mapper;
	private static final Logger _logger = Logger
			.getLogger(AdobeXmpImageTransformer.class.getName());
	private List<TransformerArgument> _defaultTransformerArguments;
	private List<String> _attributes;

	@Override
	public void initialize(TransformerInfo info,
			Map<String, String> configurationAttributesMap) {

		_defaultTransformerArguments = info.getArguments();
		mapper = new MetadataMapper(_defaultTransformerArguments);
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
	public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper,
																										File workingDir, 
																										List<TransformerArgument> argList,
																										ServerPluginResources resources)
	{ 
		// An asset that already carries thumbnail rendition content is reported as successful at
		// once, without reading the master file.
		if (assetWrapper.getAsset().getRenditionContent() != null && assetWrapper.getAsset().getRenditionContent().getThumbnailContent() != null) {
			ImportTransformationResult result = new ImportTransformationResult(
					true);
			return result;
		}

		ImportTransformationResult result = null;		
		
		String absolutePath = "";
		String image = "";
		File thumbnailImageFile = null;
		
		absolutePath = assetWrapper.getMasterFile().getAbsolutePath();

		
		// Extraction is skipped only when both lists are null; if just one of them is missing,
		// processing still goes ahead.
		if(_fields == null && _namespaces == null) {
			_logger.error("Error xmp data misconfigured.  Fields or namespaces not defined");
			result = new ImportTransformationResult(true);
		} else {

		XMPMetadata xmpMeta = new XMPMetadata(_namespaces, _fields);
			
		
			try {
				xmpMeta.extractXmpInfo(absolutePath);
				image = xmpMeta.getImageData();
				
				if (_logger.isDebugEnabled()) {
					_logger.debug("Thumbnail data from JDOM: "
							+ image);
				}

				// make sure its not blank
				if (image != null && image.trim().length() != 0) {

					// XMP stores the line feeds inside the encoded text as the entity &#xA;.
					// Turning them back into newlines before decoding gives the decoder the
					// line-wrapped Base64 text.
					Base64 base64 = new Base64();
					// restore encoded line feeds
					image = image.replaceAll("&#xA;", "\n");
					// decode
					byte[] decodedImage = base64.decode(image.getBytes());
					// The file is named after the current millisecond count, so a count of 123456
					// gives XmpImage-123456.jpeg inside workingDir.
					thumbnailImageFile = new File(workingDir, "XmpImage-" + System.currentTimeMillis() + ".jpeg");
					_logger.debug("XmpThumbImage>>"
							+ workingDir.getAbsolutePath() + ">>"
							+ "XmpImage-" + System.currentTimeMillis()
							+ ".jpeg");
					OutputStream f1 = new FileOutputStream(thumbnailImageFile);
					f1.write(decodedImage);
					f1.close();
				} else {
					_logger.debug("No Thumbnail content detected");
				}

			} catch (IOException ioe) {
				// Read and write failures are logged only at debug level. They still return a
				// successful result, with no proxy file set.
				_logger.debug("Exception occurred processing asset for xmp data", ioe);
				result = new ImportTransformationResult(true);
				return result;
			
			} catch (XMPReaderException xre) {
				_logger.debug("Exception occurred processing asset for xmp data", xre);
				result = new ImportTransformationResult(true);
				return result;
			
			}
			
			result = new ImportTransformationResult(true);
			// A proxy file is attached only when non-blank thumbnail data was found and written to
			// disk.
			if(thumbnailImageFile != null) {
				result.setProxyFile(thumbnailImageFile);
			}
		}
		return result;		
	}

	/**
	 * Standalone entry point in which args[0] is the path of the file to read XMP from; with no
	 * arguments it logs a message and exits with status -1.
	 */
	public static void main(String args[]) {

		if (args.length == 0) {
			_logger.debug("No arguments provided>>");
			System.exit(-1);

		}

		try {

			File inputfile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(args[0]));
			XMPReader xmp = XMPReader.getInstance();
			xmp.extractXmpInfo(args[0]);
			String image = "";
			String xPath = "//rdf:Description/xap:Thumbnails/rdf:Alt/rdf:li/xapGImg/text()";
			if (image.equals("") || image == null) {
				System.out.println("no XMP data found");
			 
			}
			
			Base64 base64 = new Base64();
			// restore encoded line feeds
			image = image.replaceAll("&#xA;", "\n");
			// decode
			byte[] decodedImage = base64.decode(image.substring(15, image.length() - 17).getBytes());
			// create uniquely named thumbail image file
			File thumbnail = new File("c:/", "XmpImage-" + System.currentTimeMillis() + ".jpeg");
			OutputStream f1 = new FileOutputStream(thumbnail);
			f1.write(decodedImage);
			f1.close();

		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}
}
