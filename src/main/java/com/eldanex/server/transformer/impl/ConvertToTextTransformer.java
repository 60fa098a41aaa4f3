/*
 * Extracts plain text from an asset's master file with Apache Tika and writes it to a .txt file in
 * the working directory, for both import and export. initialize copies optional configuration
 * attributes into per-direction settings: a character cap, and whether to give Tika the file name
 * as a hint. Until initialize sets them, both directions run with no cap and no hint. Both
 * transform methods funnel into transformContentFile, which picks the output encoding, names the
 * output file, chooses a PDF or auto-detecting parser and streams the body text out. Import logs
 * an extraction failure and still returns its result, while export turns a failure or a missing
 * output file into an exception.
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
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.pdf.PDFParser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class ConvertToTextTransformer extends BaseTransformer implements ImportTransformer, ExportTransformer  
{
	private static final Log log = LogFactory.getLog(ConvertToTextTransformer.class);
	private static final String OUTPUT_EXTENSION = ".txt";
	/**
	 * Character cap for exported text; null means no limit, and initialize only replaces it with a
	 * positive parsed value.
	 */
	private Integer _exportSizeRestriction = null;
	/**
	 * Same cap for imported text, with the same null and positive-only rules.
	 */
	private Integer _importSizeRestriction = null;
	/**
	 * When true, the input file name goes into the Tika metadata during export.
	 */
	private boolean _exportProvideFileType = false;
	private boolean _importProvideFileType = false;


	@Override
	public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, 
															  File workingDir, 
															  List<TransformerArgument> argList, 
															  ServerPluginResources resources)
	throws BaseTeamsException 
	{
		log.trace(">>transformAssetForImport()");

			// Created up front so that a caught extraction failure still returns a result, just
			// with no text content file attached.
			ImportTransformationResult result = new ImportTransformationResult(true);
			try
			{
				// The asset's database character set selects the output encoding; values other
				// than UTF8 or UTF16 produce ISO-8859-1.
				String dbCharacterSet = assetWrapper.getDbCharacterSet();
				File transformedFile = transformContentFile(assetWrapper.getMasterFile(), workingDir, dbCharacterSet, _importProvideFileType, _importSizeRestriction);
					
	
				// A missing output file is only logged here, not treated as a failure.
				if (transformedFile.exists())
					result.setTextContentFile(transformedFile);
				else
					log.warn("No text file generated from file " + assetWrapper.getMasterFile().getAbsolutePath());
	
			}
			catch (BaseTeamsException bte)
			{
				// Logged and not rethrown, so the import goes on without extracted text.
				LogUtils.logException(bte,"Unable to extract text from file " + assetWrapper.getMasterFile().getAbsolutePath(), false);
			}			
		

		log.trace("<<transformAssetForImport()");
		return result;
				
	}

	/**
	 * A missing, unparsable or non-positive size leaves the earlier limit in place, and a
	 * file-type value other than TRUE or FALSE (any case) keeps the earlier flag. For example, an
	 * IMPORT_SIZE_RESRICTION of "5000" caps import text at 5000 characters, while "0" or "abc"
	 * leaves the cap as it was. A null or empty map changes nothing.
	 */
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
	{
		if (configurationAttributesMap != null && !configurationAttributesMap.isEmpty())
		{
			String size = configurationAttributesMap.get("EXPORT_SIZE_RESRICTION");
			if (size != null)
			{
				Integer exportSizeRestriction = null;
				try{ exportSizeRestriction = Integer.valueOf(size); }
				catch (NumberFormatException nfe) { log.warn("invalid EXPORT_SIZE_RESRICTION attribute specified: "+size); }
				
				if (exportSizeRestriction !=null && exportSizeRestriction > 0)
				{
					_exportSizeRestriction = exportSizeRestriction;
					log.debug("setting export size restriction to "+exportSizeRestriction);	
				}
			}
			
			size = configurationAttributesMap.get("IMPORT_SIZE_RESRICTION");
			if (size != null)
			{
				Integer importSizeRestriction = null;
				try{ importSizeRestriction = Integer.valueOf(size); }
				catch (NumberFormatException nfe) { log.warn("invalid IMPORT_SIZE_RESRICTION attribute specified: "+size); }
				
				if (importSizeRestriction !=null && importSizeRestriction > 0)
				{
					_importSizeRestriction = importSizeRestriction;
					log.debug("setting import size restriction to "+importSizeRestriction);	
				}
			}
			
			
			String provideFileType = configurationAttributesMap.get("EXPORT_PROVIDE_FILE_TYPE");
			if (provideFileType != null)
			{
				if (provideFileType.equalsIgnoreCase("TRUE") )
				{
					_exportProvideFileType = true;
					log.debug("setting export provide file type to true");
				}
				
				else if (provideFileType.equalsIgnoreCase("FALSE") )
				{
					_exportProvideFileType = false;
					log.debug("setting export provide file type to false");
				}
				
				else
				{
					log.warn("invalid EXPORT_PROVIDE_FILE_TYPE attribute specified: " + provideFileType);	
				}
			}
			
			provideFileType = configurationAttributesMap.get("IMPORT_PROVIDE_FILE_TYPE");
			if (provideFileType != null)
			{
				if (provideFileType.equalsIgnoreCase("TRUE") )
				{
					_importProvideFileType = true;
					log.debug("setting import provide file type to true");
				}
				
				else if (provideFileType.equalsIgnoreCase("FALSE") )
				{
					_importProvideFileType = false;
					log.debug("setting import provide file type to false");
				}
				
				else
				{
					log.warn("invalid IMPORT_PROVIDE_FILE_TYPE attribute specified: " + provideFileType);	
				}
			}
		}
		
	}

	
	@Override
	public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper, 
															  File workingDir, 
															  List<TransformerArgument> argList,
															  ServerPluginResources resources) 
	throws BaseTeamsException 
	{
		log.trace(">>transformAssetForExport()");


		ExportTransformationResult result = new ExportTransformationResult(true);
		
		// Export always writes UTF-8, whatever the asset's database character set is.
		File transformedFile = transformContentFile(assetWrapper.getMasterFile(), workingDir, "UTF8", 
																	   _exportProvideFileType, _exportSizeRestriction);
		// Unlike import, a missing output file aborts the export with an error.
		if (transformedFile.exists())
		{
			result.setTransformedMasterContentFile(transformedFile);
		}
		else
		{
			throw new BaseTeamsException("message.error.transformer.text-conversion-failed", "Unable to generate text from " + assetWrapper.getMasterFile().getAbsolutePath());
		}
		log.trace("<<transformAssetForExport()");

		return result;
	}
	
	/**
	 * Returns the output file even when the text was cut off at sizeRestriction. IO errors, and
	 * parse errors not caused by that limit, become BaseTeamsException. The finally block closes
	 * both streams on every path.
	 */
	private File transformContentFile(File inputFile, File workingDir, String characterSet, boolean provideFileType, Integer sizeRestriction)
	throws BaseTeamsException
	{
		log.trace(">>>TransformContentFile");
			
		String outputCharacterSet = null;
		// Maps the short names UTF8 and UTF16 to Java charset names; anything else, including
		// null, falls through to ISO-8859-1.
		if ("UTF8".equals(characterSet)) 
		{
			outputCharacterSet = "UTF-8";
		}
		else if ("UTF16".equals(characterSet) ) 
		{
			outputCharacterSet = "UTF-16";
		}
		else 
		{
			// default to ISO-8859-1
			outputCharacterSet = "ISO-8859-1";
		}

		File outputFile = getOutputFile(inputFile, workingDir);
		
		if (log.isDebugEnabled()) 
		{
			log.debug("Input file        ["+inputFile.getAbsolutePath()+"].");
			log.debug("Output file       ["+outputFile.getAbsolutePath()+"].");
			log.debug("Working Directory ["+workingDir.getAbsolutePath()+"].");
		}

		FileInputStream inputStream = null;
		BufferedWriter outputWriter = null;
		WriteOutContentHandler limitHandler = null;
		try 
		{
			inputStream = new FileInputStream(inputFile);
			// Opening this writer creates or empties the output file before any parsing happens.
			outputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), outputCharacterSet));
			Parser parser, defParser=null;
			// The choice rests on the extension alone. PDFs get a dedicated PDFParser with
			// bookmark text switched off, so only page content is written, and every other file
			// goes through type detection.
			if (isPdfFile(inputFile))
			{
				//Parse.pdf
				parser = new PDFParser();
				((PDFParser)parser).getPDFParserConfig().setExtractBookmarksText(false);
			}
			else
			{
				parser = new AutoDetectParser();
			}
			ContentHandler handler = null;
			// With a limit, WriteOutContentHandler stops after that many characters and raises a
			// SAXException, which is recognised below, so oversized documents keep the truncated
			// text.
			if (sizeRestriction != null)
			{
				// limit extracted text size
				limitHandler = new WriteOutContentHandler(outputWriter, sizeRestriction);
				// BodyContentHandler passes on only the text inside the document body to the
				// wrapped handler.
				handler = new BodyContentHandler(limitHandler);
			}
			else
			{
				// do not limit size
				handler = new BodyContentHandler(outputWriter);
			}
		
			ParseContext pContext = new ParseContext();
			Metadata metadata = new Metadata();
			// resourceName gives AutoDetectParser the file name as a hint when it detects the
			// content type.
			if (provideFileType)
			{
				//set file name in Metadata
				metadata.set("resourceName", inputFile.getName());
			}
			
			if(parser instanceof PDFParser){
				((PDFParser)parser).parse(inputStream, handler, metadata, pContext);
			}else{
				((AutoDetectParser)parser).parse(inputStream, handler, metadata, pContext);
			}
			
		}
		catch (IOException e) 
		{
			throw new BaseTeamsException("message.error.transformer.io", "IO Exception in ConvertToTextTransformer", e);
			
		} catch (SAXException e) 
		{
			// Only the limit's own exception is swallowed, which keeps the partial text already
			// written; without a limit, every SAX error is rethrown.
			if (limitHandler == null || !limitHandler.isWriteLimitReached(e))
				throw new BaseTeamsException("message.error.transformer.io", "SAX Exception in ConvertToTextTransformer", e);
			log.debug("Extracted text truncated at " + sizeRestriction + " characters.");
		} catch (TikaException e) 
		{
			// The same limit check applies to a TikaException.
			if (limitHandler == null || !limitHandler.isWriteLimitReached(e))
				throw new BaseTeamsException("message.error.transformer.io", "Tika Exception in ConvertToTextTransformer", e);
			log.debug("Extracted text truncated at " + sizeRestriction + " characters.");
		}
		finally 
		{
			try 
			{
				if (inputStream != null) inputStream.close();
				// Closing the buffered writer flushes the last of the extracted text into the
				// output file.
				if (outputWriter != null) outputWriter.close();
			} 
			catch (IOException e) 
			{
				log.error("IOException closing transformer file.", e);						
			}
		}
		
		log.trace("<<<TransformContentFile");
		return outputFile;
	}
	
	/**
	 * Builds the name from the input's base name plus .txt inside the working directory, and adds
	 * [1] if that name already exists. For example, report.pdf gives report.txt, or report[1].txt
	 * when report.txt is present.
	 */
	private File getOutputFile(File inputFile, File workingDir) 
	{
		log.trace(">>>GetOutputFile");
	
		File outputFile = null;
		String basename = FilenameUtils.getBaseName(inputFile.getAbsolutePath());
		
		int x = 1;
		outputFile = new File(workingDir, basename + OUTPUT_EXTENSION);
		if (outputFile.exists()) 
		{
			if (log.isDebugEnabled()) log.debug("Found existing file with name " + outputFile.getAbsolutePath());
			outputFile = new File(workingDir, basename + "[" + x++ + "]" + OUTPUT_EXTENSION);
		}
		
		log.trace("<<<GetOutputFile");
	
		return outputFile;
	}
	
	/**
	 * The extension test ignores case, so .PDF and .pdf both count, while a PDF under another
	 * extension goes to auto-detection.
	 */
	private boolean isPdfFile(File inputFile)
	{
		boolean flag=false;
		log.trace(">>>isPdfFile");
		String extension = FilenameUtils.getExtension(inputFile.getName());
		if(extension!=null&&extension.equalsIgnoreCase("PDF"))
				flag=true;
		log.trace("<<<isPdfFile");
		return flag;
	}

}
