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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.XmlStreamReader;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Parent;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

public class ExtractTextFromXmlTransformer extends BaseTransformer implements ExportTransformer, ImportTransformer
{
    private static final Log log = LogFactory.getLog(ExtractTextFromXmlTransformer.class);

    /**
     * Creates a plain text file from the XML master file.
     *
     * @param assetWrapper   asset wrapper containing meta data and master file
     * @param workingDir     working directory in which the transformer can create temporary/working files.  The
     *                       contents of this directory will be cleared before each use which means the transformer
     *                       can safely abandon temporary files in this directory.
     * @param argList        list of run-time arguments or null if non were specified.
     * @param resources
     * @return transformation result
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper, File workingDir, List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException
    {
        log.trace(">>transformAssetForExport()");
        File xmlFile = assetWrapper.getMasterFile();
        File textFile = getOutputFile(workingDir, xmlFile);

        /*
        If an XML is added with the same file name after another XML has had text
        extraction done, the filenames should result in the file names as XML1.txt and XML1-timestamp.txt, as with other
        transformers.
        This check has been performed by getOutputFile method.
        */
        if (textFile.exists())
        {
            log.warn("Unable to generate a unique text file name for " + xmlFile.getName() + " - " + textFile.getAbsolutePath() + " already exists");
            return new ExportTransformationResult(true);
        }
        
        // Export always writes UTF-8, whatever the database character set is.
        extractTextToFile(xmlFile, textFile, "UTF8");

        ExportTransformationResult result = new ExportTransformationResult(true);
        // The file can be missing because extractTextToFile logs errors and returns without
        // throwing; it is created only once parsing has succeeded.
        if (textFile.exists())
        {
            result.setTransformedMasterContentFile(textFile);
        }
        else
        {
            log.warn("No text file generated from " + xmlFile.getAbsolutePath());
        }

        log.trace("<<transformAssetForExport()");
        return result;
    }

    /**
     * Initializes transformer.
     *
     * @param info                     information about this transformer along with it's arguments
     * @param configurationAttributesMap
     */
    @Override
    public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap)
    {
    }

    /**
     * Returns the base name with .txt; if that is taken, a millisecond timestamp is added, so
     * report.xml becomes report.txt or else report-<millis>.txt.
     */
    private File getOutputFile(File workingDir, File xmlFile)
    {
        File textFile = new File(workingDir, FilenameUtils.getBaseName(xmlFile.getName()) + ".txt");
        if (textFile.exists())
        {
            textFile = new File(workingDir, FilenameUtils.getBaseName(xmlFile.getName()) + '-' + System.currentTimeMillis() + ".txt");
        }
        return textFile;
    }

    /**
     * Creates a plain text file from the XML master file.
     *
     * @param assetWrapper   asset wrapper containing meta data and master file
     * @param workingDir     working directory in which the transformer can create temporary/working files.  The
     *                       contents of this directory will be cleared before each use which means the transformer
     *                       can safely abandon temporary files in this directory.
     * @param argList        list of run-time arguments or null if non were specified.
     * @param resources
     * @return transformation result
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper, File workingDir, List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException
    {
        log.trace(">>transformAssetForImport()");
        String dbCharacterSet = assetWrapper.getDbCharacterSet();
        File xmlFile = assetWrapper.getMasterFile();
        File textFile = getOutputFile(workingDir, xmlFile);

        if (textFile.exists())
        {
            log.warn("Unable to generate a unique text file name for " + xmlFile.getName() + " - " + textFile.getAbsolutePath() + " already exists");
            return new ImportTransformationResult(true);
        }

        // For import, the output encoding follows the database character set rather than a fixed
        // UTF-8.
        extractTextToFile(xmlFile, textFile, dbCharacterSet);

        ImportTransformationResult result = new ImportTransformationResult(true);
        if (textFile.exists())
        {
            result.setTextContentFile(textFile);
        }
        else
        {
            log.warn("No text file generated from " + xmlFile.getAbsolutePath());
        }

        log.trace("<<transformAssetForImport()");
        return result;
    }
    
    // Copies the XML file to a uniquely named temporary file beside it, trimming the last line.
    private File removeNullByte(File xmlFile){
    	ArrayList<String> xml = new ArrayList<String>();
    	BufferedReader br = null;
    	BufferedWriter bw = null;
    	String path = xmlFile.getAbsolutePath();
    	String location = path.substring(0, path.lastIndexOf(File.separator) + 1);
    	File file = null;
	    try {
	    	String currentLine;
	    	file = File.createTempFile("Temp", ".xml", new File(location));
	    	if (!file.exists()) {
				file.createNewFile();
			}
			// The copy is decoded and re-encoded with the encoding detected from the XML itself.
			XmlStreamReader xmlReader = new XmlStreamReader(xmlFile);
			br = new BufferedReader(xmlReader);
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file.getAbsoluteFile()), xmlReader.getEncoding()));
			while ((currentLine = br.readLine()) != null) {
			  xml.add(currentLine);
			}
			// Lines are buffered first so the last one can be recognised and trimmed.
			for(int i = 0; i < xml.size(); i++){
				if(i == xml.size()-1){
					currentLine = xml.get(i).trim();
				}else{
					currentLine = xml.get(i);
				}
				bw.write(currentLine);
				bw.write("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(br != null){
					br.close();
				}
				if(bw != null){
					bw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    return file;
    }

    private void extractTextToFile(File xmlFile, File outputFile, String characterSet)
    {
        log.trace(">>extractTextToFile()");
        // Only the names UTF8 and UTF16 are mapped; any other value, including null, falls back to
        // ISO-8859-1.
        String outputCharacterSet = null;
        if ("UTF8".equals(characterSet))
        {
            outputCharacterSet = "UTF-8";
        }
        else if ("UTF16".equals(characterSet))
        {
            outputCharacterSet = "UTF-16";
        }
        else
        {
            outputCharacterSet = "ISO-8859-1";
        }

        if (log.isDebugEnabled())
        {
            log.debug("Parsing XML file " + xmlFile.getAbsolutePath());
        }

        PrintWriter writer = null;
        // Validation is off, and external DTDs and entities are not loaded, so parsing reads
        // nothing beyond the file itself.
        SAXBuilder builder = new SAXBuilder(false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try
        {

            File tempXMLFile = removeNullByte(xmlFile);
            Document doc = builder.build(tempXMLFile);
            // The delete is skipped if build throws, which leaves the temporary copy in place.
            tempXMLFile.delete();
            if (log.isDebugEnabled())
            {
                log.debug("Document parsed.");
            }

            // The output file is opened only after parsing succeeds, so a parse error leaves no
            // text file behind.
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), outputCharacterSet)));
            extractText(doc, writer);
        }
        catch (Exception e)
        {
            // Every exception is logged and swallowed; callers find out about failure only by
            // whether the output file exists.
            log.warn("An error occurred while extracting text from XML file: " + e, e);
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }
        log.trace("<<extractTextToFile()");
    }
    
    /**
     * Walks the tree depth-first in document order and writes one line for each text node
     * (trimmed) and each comment (untrimmed). Other content, such as processing instructions, is
     * skipped.
     */
    private void extractText(Parent parent, PrintWriter writer)
    {
        List<Content> contentList = parent.getContent();
        String text;
        boolean debug = log.isDebugEnabled();

        if (contentList != null && !contentList.isEmpty())
        {
            for (Content content : contentList)
            {
                if (content instanceof Text)
                {
                    text = ((Text) content).getTextTrim();
                    writer.println(text);
                    if (debug)
                    {
                        log.debug("Extracted text: " + text);
                    }
                }
                else if (content instanceof Comment)
                {
                    text = ((Comment) content).getText();
                    writer.println(text);
                    if (debug)
                    {
                        log.debug("Extracted text: " + text);
                    }
                }
                else if (content instanceof Parent)
                {
                    extractText((Parent) content, writer);
                }
            }
        }
    }


}
