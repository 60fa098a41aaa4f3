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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Parent;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

/**
 * Pulls the character data and comments out of an XML master file into a plain text file, for both
 * export and import. Parse or write failures are logged and never thrown, so either path still
 * reports success.
 */
public class ExtractTextFromXmlTransformer extends BaseTransformer implements ExportTransformer, ImportTransformer {
	
	private static final Log log = LogFactory.getLog(ExtractTextFromXmlTransformer.class);

	/* (non-Javadoc)
	 * @see com.eldanex.server.transformer.ExportTransformer#transformAssetForExport(com.eldanex.server.transformer.TransformerAssetWrapper, java.io.File, java.util.List, com.eldanex.server.common.plugin.ServerPluginResources)
	 */
	@Override
	public ExportTransformationResult transformAssetForExport(
			TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList,
			ServerPluginResources resources) throws BaseTeamsException {
		log.trace(">>transformAssetForExport()");
		
		File xmlFile = assetWrapper.getMasterFile();
		
		/*
		 * Set up our output file
		 */
		File textFile = getOutputFile(workingDir, xmlFile);
		// getOutputFile only tries one timestamped fallback name, so a clash here means both names
		// are taken. The asset then passes through with no transformed file rather than
		// overwriting an existing one.
		if (textFile.exists()) {
			log.warn("Unable to generate a unique text file name for "+xmlFile.getName()+" - "+textFile.getAbsolutePath()+" already exists");
			return new ExportTransformationResult(true);
		}
		
		// export output is always written as UTF8
		extractTextToFile(xmlFile, textFile, "UTF8");
		
		ExportTransformationResult result = new ExportTransformationResult(true);
		// The file can be missing after extraction because the writer is only opened once parsing
		// succeeds. A malformed XML file therefore produces no file and no transformed master
		// content.
		if (textFile.exists()) {
			result.setTransformedMasterContentFile(textFile);
		} else {
			log.warn("No text file generated from "+xmlFile.getAbsolutePath());
		}
		
		log.trace("<<transformAssetForExport()");
		return result;
	}

	@Override
	public void initialize(TransformerInfo info,
			Map<String, String> configurationAttributesMap) {
	}
	
	/**
	 * Returns the text file we will use for output from the current XML file.
	 * @param workingDir The temporary working directory in Eldanex that we can use.
	 * @param xmlFile The XML file to convert.
	 * @return The text file we will generate.
	 */
	private File getOutputFile(File workingDir, File xmlFile) {
		// For "report.xml" this gives "report.txt", and on a clash something like
		// "report-1700000000000.txt". The caller must check again, since the timestamped name can
		// also exist.
		File textFile = new File(workingDir, FilenameUtils.getBaseName(xmlFile.getName())+".txt");
		if (textFile.exists()) {
			// let's try putting a timestamp on it...
			textFile = new File(workingDir, FilenameUtils.getBaseName(xmlFile.getName())+'-'+System.currentTimeMillis()+".txt");
		}
		return textFile;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.transformer.ImportTransformer#transformAssetForImport(com.eldanex.server.transformer.TransformerAssetWrapper, java.io.File, java.util.List, com.eldanex.server.common.plugin.ServerPluginResources)
	 */
	@Override
	public ImportTransformationResult transformAssetForImport(
			TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList,
			ServerPluginResources resources) throws BaseTeamsException {
		log.trace(">>transformAssetForImport()");
		
		// The database character set picks the text encoding on import. Only "UTF8" and "UTF16"
		// are recognised; any other value, including null, falls back to ISO-8859-1.
		String dbCharacterSet = assetWrapper.getDbCharacterSet();
		File xmlFile = assetWrapper.getMasterFile();
		
		/*
		 * Set up our output file
		 */
		File textFile = getOutputFile(workingDir, xmlFile);
		if (textFile.exists()) {
			log.warn("Unable to generate a unique text file name for "+xmlFile.getName()+" - "+textFile.getAbsolutePath()+" already exists");
			return new ImportTransformationResult(true);
		}
		
		extractTextToFile(xmlFile, textFile, dbCharacterSet);
		
		ImportTransformationResult result = new ImportTransformationResult(true);
		// As on export, a parse failure leaves no file, and the import still succeeds without text
		// content.
		if (textFile.exists()) {
			result.setTextContentFile(textFile);
		} else {
			log.warn("No text file generated from "+xmlFile.getAbsolutePath());
		}

		log.trace("<<transformAssetForImport()");
		return result;
	}

	/**
	 * Extracts all text from the given XML file and writes it to the given text file.
	 * @param xmlFile The XML file to extract text from.
	 * @param outputFile The output text file.
	 * @param characterSet The database character set that selects the output encoding.
	 */
	private void extractTextToFile(File xmlFile, File outputFile, String characterSet) {
		log.trace(">>extractTextToFile()");
		
		String outputCharacterSet = null;
		// The characterSet values use database-style names without a hyphen, so they are mapped to
		// Java charset names here. Characters outside Latin-1 in the fallback encoding are
		// replaced by the writer, not rejected.
		if ("UTF8".equals(characterSet)) {
			outputCharacterSet = "UTF-8";
		} else if ("UTF16".equals(characterSet)) {
			outputCharacterSet = "UTF-16";
		} else {
			outputCharacterSet = "ISO-8859-1";
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Parsing XML file "+xmlFile.getAbsolutePath());
		}
		
		PrintWriter writer = null;
		// disable validation so we don't have to deal with pesky DTD's and schemas
		SAXBuilder builder = new SAXBuilder(false);
		// Without these three features the parser could fetch a DTD or expand external entities,
		// reading local files or network resources named by the XML.
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// never resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		try {
			// we don't care about validation, we just want to parse the XML and grab the text
			Document doc = builder.build(xmlFile);
			log.debug("Document parsed.");
			// The writer is created only after a successful parse, so an unparsable file never
			// leaves an empty output file behind.
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), outputCharacterSet)));
			extractText(doc, writer);
		} catch (Exception e) {
			log.warn("An error occurred while extracting text from XML file: "+e, e);
		} finally {
			// This also runs when parsing failed and writer is still null, so it must stay a quiet
			// close. The PrintWriter swallows write errors, so disk failures during extraction are
			// not reported.
			IOUtils.closeQuietly(writer);
		}
		
		log.trace("<<extractTextToFile()");
	}

	/**
	 * Recursively parses XML and grabs all text.
	 * @param parent The parent JDOM element to parse.
	 * @param writer The PrintWriter we are writing to.
	 */
	private void extractText(Parent parent, PrintWriter writer) {
		// this method is recursive! so let's be as efficient as possible
		
		List<Content> contentList = parent.getContent();
		
		boolean debug = log.isDebugEnabled();
		// Each text node and comment is written on its own line, including whitespace-only text
		// nodes, which become empty lines after trimming.
		if (contentList != null && !contentList.isEmpty()) {
			String text;
			for (Content content : contentList) {
				if (content instanceof Text) {
					text = ((Text)content).getTextTrim();
					writer.println(text);
					if (debug) {
						log.debug("Extracted text: "+text);
					}
				} else if (content instanceof Comment) {
					text = ((Comment)content).getText();
					writer.println(text);
					if (debug) {
						log.debug("Extracted text: "+text);
					}
				} else if (content instanceof Parent) {
					// Elements, and the Document itself, are Parents, so recursion covers the
					// whole tree. Processing instructions, DocType and entity references fall
					// through and are dropped.
					extractText((Parent)content, writer);
				} // else we ignore this type
			}
		}
	}

}
