/*
 * Extracts plain text from a master file with Apache Tika's AutoDetectParser and writes it to a
 * .txt file in the working directory. initialize reads optional settings for each direction: a
 * positive character limit, and whether to pass the file name to Tika as a type hint. The import
 * and export methods hand the matching fields to transformContentFile. Export writes UTF-8 and
 * throws if no output file exists afterwards. Import uses the database character set, and on a
 * conversion failure it only logs and returns a successful result with no text file.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.ExportTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Rendition transformer that extracts text from the master.
 *
 */

public class ConvertToTextTransformer extends BaseTransformer implements ImportTransformer, ExportTransformer {
	private static final Log log = LogFactory.getLog(ConvertToTextTransformer.class);
	private static final String OUTPUT_EXTENSION = ".txt";
	/**
	 * A null limit means no limit; initialize only stores positive values.
	 */
	private Integer _exportSizeRestriction = null;
	private Integer _importSizeRestriction = null;
	/**
	 * When true, the input file name is given to Tika with the metadata so detection can use it.
	 */
	private boolean _exportProvideFileType = false;
	private boolean _importProvideFileType = false;

	public ConvertToTextTransformer() {
	}


	public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {
		log.trace(">>transformAssetForImport()");

		// Created as successful before conversion; a BaseTeamsException below is caught and only
		// logged, so callers still get success with no text content file.
		ImportTransformationResult result = new ImportTransformationResult(true);
		try {

			String dbCharacterSet = assetWrapper.getDbCharacterSet();

			// The database character set picks the output encoding; a null or unrecognised name
			// gives ISO-8859-1.
			File transformedFile = transformContentFile(assetWrapper.getMasterFile(), workingDir, dbCharacterSet, _importProvideFileType, _importSizeRestriction);

			if (transformedFile.exists())
				result.setTextContentFile(transformedFile);
			else
				log.warn("No text file generated from file "+assetWrapper.getMasterFile().getAbsolutePath());
		}
		catch (BaseTeamsException bte) {
			//log only
			LogUtils.logException(bte,"Unable to extract text from file " + assetWrapper.getMasterFile().getAbsolutePath(),false);
		}
		log.trace("<<transformAssetForImport()");
		return result;
	}


	public void initialize(TransformerInfo info,
			Map<String, String> configurationAttributesMap) {
		// An empty map keeps every default; any absent key leaves its field's current value
		// untouched.
		if (!configurationAttributesMap.isEmpty()) {
			// check if there was an export size restriction specified
			// for this transformer
			String size = configurationAttributesMap.get("EXPORT_SIZE_RESRICTION");
			if (size != null) {
				Integer exportSizeRestriction = null;
				try {
					// A non-numeric value is logged and skipped, leaving the field unchanged.
					exportSizeRestriction = Integer.valueOf(size);
				}
				catch (NumberFormatException nfe) {
					log.warn("invalid EXPORT_SIZE_RESRICTION attribute specified: "+size);
				}
				// Example: "5000" sets a 5000-character limit, while "0" or "-5" is ignored and
				// the previous setting stays.
				if (exportSizeRestriction != null && exportSizeRestriction.intValue() > 0) {
					_exportSizeRestriction = exportSizeRestriction;
					log.debug("setting export size restriction to "+exportSizeRestriction);
				}
			}

			// check if there was an import size restriction specified
			// for this transformer
			size = configurationAttributesMap.get("IMPORT_SIZE_RESRICTION");
			if (size != null) {
				Integer importSizeRestriction = null;
				try {
					importSizeRestriction = Integer.valueOf(size);
				}
				catch (NumberFormatException nfe) {
					log.warn("invalid IMPORT_SIZE_RESRICTION attribute specified: "+size);
				}
				if (importSizeRestriction != null && importSizeRestriction.intValue() > 0) {
					_importSizeRestriction = importSizeRestriction;
					log.debug("setting import size restriction to "+importSizeRestriction);
				}
			}


			// check if there was an export provide file type specified
			// for this transformer
			String provideFileType = configurationAttributesMap.get("EXPORT_PROVIDE_FILE_TYPE");
			if (provideFileType != null) {
				// Accepts "TRUE" or "FALSE" in any letter case.
				if (provideFileType.equalsIgnoreCase("TRUE")) {
					_exportProvideFileType = true;
					log.debug("setting export provide file type to true");
				}
				else if (provideFileType.equalsIgnoreCase("FALSE")) {
					_exportProvideFileType = false;
					log.debug("setting export provide file type to false");
				}
				else {
					// Any other value is logged and the previous setting is kept.
					log.warn("invalid EXPORT_PROVIDE_FILE_TYPE attribute specified: "+provideFileType);
				}
			}

			// check if there was an import provide file type specified
			// for this transformer
			provideFileType = configurationAttributesMap.get("IMPORT_PROVIDE_FILE_TYPE");
			if (provideFileType != null) {
				if (provideFileType.equalsIgnoreCase("TRUE")) {
					_importProvideFileType = true;
					log.debug("setting import provide file type to true");
				}
				else if (provideFileType.equalsIgnoreCase("FALSE")) {
					_importProvideFileType = false;
					log.debug("setting import provide file type to false");
				}
				else {
					log.warn("invalid IMPORT_PROVIDE_FILE_TYPE attribute specified: "+provideFileType);
				}
			}


		}
	}


	public ExportTransformationResult transformAssetForExport(
			TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources) 
			throws BaseTeamsException {
		log.trace(">>transformAssetForExport()");

		ExportTransformationResult result = new ExportTransformationResult(true);

		// Export always passes "UTF8", so the text is UTF-8; if the output file is missing
		// afterwards, a text-conversion-failed exception is thrown instead of a result.
		File transformedFile = transformContentFile(assetWrapper.getMasterFile(), workingDir, "UTF8", _exportProvideFileType, _exportSizeRestriction);

		//assert that file exists
		if (transformedFile.exists())
			result.setTransformedMasterContentFile(transformedFile);
		else
			throw new BaseTeamsException("message.error.transformer.text-conversion-failed", "Unable to generate text from " + assetWrapper.getMasterFile().getAbsolutePath());

		log.trace("<<transformAssetForExport()");
		return result;
	}

	private File transformContentFile(File inputFile, File workingDir, String characterSet, boolean provideFileType, Integer sizeRestriction) throws BaseTeamsException 
	{
		log.trace(">>>TransformContentFile");
		String outputCharacterSet = null;
		// Only the exact names "UTF8" and "UTF16" are recognised; anything else, including null,
		// selects ISO-8859-1.
		if ("UTF8".equals(characterSet)) 
		{
			outputCharacterSet = "UTF-8";
		} else if ("UTF16".equals(characterSet)) 
		{
			outputCharacterSet = "UTF-16";
		} else 
		{
			outputCharacterSet = "ISO-8859-1";
		}

		// The output name is chosen before the stream opens, so the clash check in getOutputFile
		// sees the directory as it was.
		File outputFile = getOutputFile(inputFile, workingDir);
		if (log.isDebugEnabled()) 
		{
			log.debug("Input file        [" + inputFile.getAbsolutePath() + "].");
			log.debug("Output file       [" + outputFile.getAbsolutePath() + "].");
			log.debug("Working Directory [" + workingDir.getAbsolutePath()	+ "].");
		}

		FileInputStream inputStream = null;
		BufferedWriter outputWriter = null;
		try 
		{
			// Opening the FileOutputStream creates the output file before parsing starts, even if
			// parsing later fails.
			inputStream = new FileInputStream(inputFile);
			outputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), outputCharacterSet));

			// AutoDetectParser picks a format parser by detecting the input's type.
			AutoDetectParser parser = new AutoDetectParser();
			ContentHandler handler = null;
			BodyContentHandler bodyHandler = null;
			// WriteOutContentHandler stops after the given number of characters; Tika signals this
			// with a SAXException, which is caught below.
			if (sizeRestriction != null) {
				bodyHandler = new BodyContentHandler(new WriteOutContentHandler(outputWriter, sizeRestriction.intValue()));
			}
			else {
				// BodyContentHandler passes only the document body's text to the writer.
				bodyHandler = new BodyContentHandler(outputWriter);
			}
			ParseContext pContext = new ParseContext();
			Metadata metadata = new Metadata();

			if (provideFileType) {
				// "resourceName" is the metadata key Tika's detection reads as the file name, so
				// the extension can inform the chosen parser.
				metadata.set("resourceName", inputFile.getName());
			}
			// Text is written through the writer as it is parsed; it reaches the file fully once
			// the writer is closed in the finally block.
			parser.parse(inputStream, bodyHandler, metadata, pContext);
		} 
		catch (IOException e) 
		{
			throw new BaseTeamsException("message.error.transformer.io","IO Exception in ConvertToTextTransformer", e);
		}
		catch (SAXException e) 
		{
			throw new BaseTeamsException("message.error.transformer.io","SAX Exception in ConvertToTextTransformer", e);
		}
		catch (TikaException e) 
		{
			throw new BaseTeamsException("message.error.transformer.io","Tika Exception in ConvertToTextTransformer", e);
		}
		finally 
		{
			try 
			{
				// Close failures are logged rather than thrown, so the output file is still
				// returned.
				if (inputStream != null) {inputStream.close();}
				if (outputWriter != null) {outputWriter.close();}
			} catch (IOException e) 
			{
				log.error("IOException closing transformer file.", e);
			}
		}
		log.trace("<<<TransformContentFile");
		return outputFile;
	}

	private File getOutputFile(File inputFile, File workingDir) {
		log.trace(">>>GetOutputFile");
		File outputFile = null;

		// Example: "/data/scan.pdf" gives base name "scan" and the file "scan.txt".
		String basename = FilenameUtils.getBaseName(inputFile.getAbsolutePath());

		//make sure that this does not clobber an existing file
		outputFile = new File(workingDir, basename + OUTPUT_EXTENSION);
		// Only one alternative is tried: if "scan.txt" exists the name becomes "scan[1].txt", and
		// that file is truncated on open if it already exists.
		if (outputFile.exists() ) {
			if (log.isDebugEnabled())
				log.debug("Found existing file with name "+outputFile.getAbsolutePath());

			outputFile = new File(workingDir, basename + "[1]"+OUTPUT_EXTENSION);
		}
		log.trace("<<<GetOutputFile");
		return outputFile;
	}
}
