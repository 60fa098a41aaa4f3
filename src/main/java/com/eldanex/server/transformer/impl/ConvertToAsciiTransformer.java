/*
 * Strips angle-bracket markup from an asset's master content and writes the remaining text to a
 * .txt file in the working directory. Export and import both go through transformContentFile:
 * export always writes UTF-8 and records the file as the transformed master content, while import
 * takes the character set from the asset wrapper and records the file as text content. The input
 * is always read as UTF-8, and text inside CDATA sections is kept while their markers are dropped.
 * main runs an export on a file named on the command line.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConvertToAsciiTransformer extends BaseTransformer implements ExportTransformer, ImportTransformer {

    private static final Log log = LogFactory.getLog(ConvertToAsciiTransformer.class);


    /** name of the output extension */
    private static final String OUTPUT_EXTENSION = "txt";
    /**
     * Characters from TAG_START through TAG_END, inclusive, are dropped unless they fall inside a
     * CDATA section.
     */
    private static final char TAG_START = '<';
    private static final char TAG_END = '>';
    /** The transformer info is kept to determine values that may be needed at runtime. */
    private TransformerInfo _info = null;

    /**
     * Initializes the transformer.
     *
     * @param info TransformerInfo - The transformer info associated with the transformer.
     * @param configAttributesMap Map&lt;String, String&gt; - The configuration attributes.
     */
    public void initialize(TransformerInfo info, Map<String, String> configAttributesMap) {
        // transformAssetForExport reads the id from _info when debug logging is on, so this must
        // run before it in that case.
        _info = info;
    }

    /**
     * Transform an asset for export by stripping tags from the master content and writing
     * the remaining text as UTF-8.
     *
     * @param assetWrapper TransformerAssetWrapper - The asset and associated content represented as a File.
     * @param workingDir File - The directory the output file is written to.
     * @param argList List&lt;TransformerArgument&gt; - The transformer arguments.
     * @param resources ServerPluginResources - The server plugin resources.
     * @return ExportTransformationResult - The result object indicating state information for the
     * result of the transformation.
     * @throws BaseTeamsException If reading or writing the content fails.
     */
    @Override
    public ExportTransformationResult transformAssetForExport(TransformerAssetWrapper assetWrapper,
                                                              File workingDir, List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {
        log.trace(">>>TransformAsset");

        if (log.isDebugEnabled()) {
            log.debug("Transformer id is [" + this._info.getId().asString() + "].");
        }

        boolean success = true;
        // The result is created as successful up front and nothing below changes it. A null master
        // file therefore yields success with no transformed file, while read or write errors
        // surface as the exception from transformContentFile.
        ExportTransformationResult exportResult = new ExportTransformationResult(success);

        File inputFile = null;
        File outputFile = null;
        inputFile = assetWrapper.getMasterFile();

        if (inputFile != null) {
            // Export always passes the name UTF8, so its output is UTF-8 whatever the asset.
            outputFile = transformContentFile(inputFile, workingDir, "UTF8");

            // Tell the result what file was transformed.
            exportResult.setTransformedMasterContentFile(outputFile);
        } else {
            log.warn("Input master file was null.");
        }

        log.trace("<<<TransformAsset");
        return exportResult;
    }

    private File transformContentFile(File inputFile, File workingDir,
                                      String characterSet) throws BaseTeamsException {
        log.trace(">>>TransformContentFile");

        String outputCharacterSet = null;

        // Only the exact names UTF8 and UTF16 are mapped, since equals is case-sensitive; any
        // other value, including null or utf8 in lower case, selects ISO-8859-1.
        if ("UTF8".equals(characterSet)) {
            outputCharacterSet = "UTF-8";
        } else if ("UTF16".equals(characterSet)) {
            outputCharacterSet = "UTF-16";
        } else {
            outputCharacterSet = "ISO-8859-1";
        }

        // The output path is derived from the input name alone, so the output always lands in
        // workingDir with a .txt extension.
        File outputFile = getOutputFile(inputFile, workingDir);


        if (log.isDebugEnabled()) {
            log.debug("Input file        [" + inputFile.getAbsolutePath() + "].");
            log.debug("Output file       [" + outputFile.getAbsolutePath() + "].");
            log.debug("Working Directory [" + workingDir.getAbsolutePath() + "].");
        }


        //A record of whether the current value is in HTML tags.
        boolean inTag = false;
        // A '<' sets inTag and a '>' clears it. inCData is set only while inTag is set, after the
        // full '<![CDATA[' opener, and is cleared by ']]'. That leaves inTag set, so the closing
        // '>' is swallowed as a tag end.
        boolean inCData = false;

        BufferedReader inputReader = null;
        BufferedWriter outputWriter = null;


        try {
            inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF-8"));

            outputWriter = new BufferedWriter
                    (new OutputStreamWriter(
                            new FileOutputStream(outputFile), outputCharacterSet));

            // These are the characters expected after '<' when a CDATA section opens; the loop
            // below compares them one at a time with the input.
            char[] cdataTest = {'!', '[', 'C', 'D', 'A', 'T', 'A', '['};
            //Start reading the file.
            for (int ch = inputReader.read(); ch != -1; ch = inputReader.read()) {

                if (inTag) {
                    // Inside CDATA every character is copied. A ']' is checked against the next
                    // character: ']x' is written as both characters, while ']]' ends the section
                    // and falls through to the tag handling below with ch still ']'.
                    if (inCData) {
                        if (ch == ']') {
                            int chNext = (char) inputReader.read();
                            if (chNext == ']') {
                                inCData = false;
                            } else {
                                outputWriter.write(ch);
                                outputWriter.write(chNext);
                                continue;
                            }
                        } else {
                            outputWriter.write(ch);
                            continue;
                        }
                    }


                    // The characters after '<' are matched against cdataTest, reading one more
                    // character per match. A mismatch stops the check but leaves inTag set, so an
                    // ordinary tag such as '<b>' is skipped up to its '>'. Example: '<![CDATA['
                    // matches all eight without a further read, so the next outer read is the
                    // first CDATA character.
                    if (ch != TAG_END) {
                        looper:
                        for (int i = 0; i < cdataTest.length; i++) {
                            // A '>' read during the match, as in '<!>', closes the tag at once.
                            if (ch == TAG_END) {
                                inTag = false;
                                break looper;
                            }
                            if (ch == cdataTest[i]) {
                                if (i == cdataTest.length - 1) {
                                    inCData = true;
                                    break looper;
                                }
                                ch = (char) inputReader.read();

                            } else {
                                //This is a tag but it is not cdata or an ending tag
                                //so continue reading to the next tag
                                break looper;
                            }
                        }
                    } else {
                        inTag = false;
                    }
                }

                //If a start tag was found, note this.
                else if (ch == TAG_START) {
                    inTag = true;
                } else {
                    // write out the character.
                    outputWriter.write(ch);
                }
            }
        } catch (java.io.IOException e) {
            // Read or write failures are wrapped in BaseTeamsException with the transformer IO
            // message key; the finally block below still runs.
            throw new BaseTeamsException
                    ("message.error.transformer.io",
                            "IO Exception in ConvertToAsciiExportTransformer", e);
        } finally {
            // Close failures are only logged, so they never replace the returned file or an
            // exception already thrown.
            try {
                if (inputReader != null) {
                    inputReader.close();
                }
                if (outputWriter != null) {
                    outputWriter.close();
                }
            } catch (java.io.IOException e) {
                log.error("IOException closing transformer file.", e);
            }
        }
        log.trace("<<<TransformContentFile");
        return outputFile;
    }

    private File getOutputFile(File inputFile, File workingDir) {
        log.trace(">>>GetOutputFile");

        File outputFile = null;
        // Example: /in/report.html gives report.txt inside workingDir; an existing file of that
        // name is overwritten when the writer opens it.
        String basename = FilenameUtils.getBaseName(inputFile.getAbsolutePath());

        StringBuilder builder = new StringBuilder(basename).append(".").append(OUTPUT_EXTENSION);
        String name = builder.toString();
        outputFile = new File(workingDir, name);

        log.trace("<<<GetOutputFile");
        return outputFile;
    }

    /** <p>An executable for testing.</p> */
    public static void main(String[] args) {
        log.trace(">>>Main");

        // Exactly two arguments are expected: the input file and the directory for the output.
        if (args.length != 2) {
            System.out.println("Usage: java ConvertToAsciiTransformer <input_file> <output_directory>");
            System.exit(-1);
        }

        String inputFileStr = args[0];
        String workingDirStr = args[1];
        File inputFile = new File(inputFileStr);
        File workingDir = new File(workingDirStr);

        ConvertToAsciiTransformer transformer = new ConvertToAsciiTransformer();
        Asset asset = new Asset();
        // The wrapper holds an empty Asset and the input file. The argument list and resources
        // stay null, since the export path does not read them.
        TransformerAssetWrapper assetWrapper = new TransformerAssetWrapper(
                asset, inputFile, null);
        List<TransformerArgument> argList = null;
        ServerPluginResources resources = null;



        try {
            ExportTransformationResult result = transformer
                    .transformAssetForExport(assetWrapper, workingDir, argList, resources);
            File outputFile = result.getTransformedMasterContentFile();
            System.out.println("Output file is [" + outputFile.getAbsolutePath() + "].");
        } catch (BaseTeamsException e) {
            e.printStackTrace();
        }
        log.trace("<<<Main");
    }

    @Override
    public ImportTransformationResult transformAssetForImport(TransformerAssetWrapper assetWrapper,
                                                              File workingDir, List<TransformerArgument> argList, ServerPluginResources resources) throws BaseTeamsException {
        log.trace(">>transformAssetForImport()");

        // The wrapper's database character set picks the output encoding, so import output may be
        // UTF-8, UTF-16 or ISO-8859-1.
        String dbCharacterSet = assetWrapper.getDbCharacterSet();
        File asciiFile = null;
        if (assetWrapper.getMasterFile() != null) {
            asciiFile = transformContentFile(assetWrapper.getMasterFile(), workingDir, dbCharacterSet);
        } else {
            log.warn("Input master file was null.");
        }


        // The result is always reported as successful; with no master file, the text content file
        // is set to null.
        ImportTransformationResult result = new ImportTransformationResult(true);
        result.setTextContentFile(asciiFile);

        log.trace("<<transformAssetForImport()");
        return result;
    }

}
