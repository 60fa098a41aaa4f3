/*
 * Copies a file's text into a .txt file in a working directory, dropping everything between '<'
 * and '>' except the body of any CDATA section, which is kept. Both the export and import entry
 * points pass the master file to transformContentFile. That method picks an output encoding, names
 * the output through getOutputFile and runs a single-pass character state machine over the input.
 * Export always asks for UTF-8, import asks for the asset's database character set, and main
 * drives the export path from the command line. The only shared state is the TransformerInfo kept
 * by initialize, which export reads for debug logging.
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
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Transformer will take an input file and write out a text copy with markup tags stripped.
 *
 */
public class ConvertToAsciiTransformer extends BaseTransformer implements
		ExportTransformer, ImportTransformer {
	private static final Log log = LogFactory
			.getLog(ConvertToAsciiTransformer.class);
	/**
	 * Extension that getOutputFile gives to every output file.
	 */
	private static final String OUTPUT_EXTENSION = "txt";
	private static final char TAG_START = '<';
	private static final char TAG_END = '>';
	/**
	 * Set by initialize and read only in the export path's debug logging.
	 */
	private TransformerInfo _info = null;

	public void initialize(TransformerInfo info,
			Map<String, String> configurationAttributesMap) {
		_info = info;
	}

	/**
	 * Always reports success; when the wrapper has no master file it only logs a warning and
	 * returns a result with no transformed file set.
	 */
	public ExportTransformationResult transformAssetForExport(
			TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList,
			ServerPluginResources resources
			) throws BaseTeamsException

	{

		log.trace(">>>TransformAsset");
		if (log.isDebugEnabled()) {
			log.debug("Transformer id is [" + _info.getId().asString() + "].");
		}

		boolean success = true;
		ExportTransformationResult exportResult = new ExportTransformationResult(
				success);
		File inputFile = null;
		File outputFile = null;

		inputFile = assetWrapper.getMasterFile();

		if (inputFile != null) {
			outputFile = transformContentFile(inputFile, workingDir, "UTF8");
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
		// Maps the short names passed in to Java charset names, so "UTF16" gives "UTF-16"; any
		// other value, including null, falls back to ISO-8859-1.
		if ("UTF8".equals(characterSet)) {
			outputCharacterSet = "UTF-8";
		} else if ("UTF16".equals(characterSet)) {
			outputCharacterSet = "UTF-16";
		} else {
			outputCharacterSet = "ISO-8859-1";
		}

		File outputFile = getOutputFile(inputFile, workingDir);
		if (log.isDebugEnabled()) {
			log.debug("Input file        [" + inputFile.getAbsolutePath()
					+ "].");
			log.debug("Output file       [" + outputFile.getAbsolutePath()
					+ "].");
			log.debug("Working Directory [" + workingDir.getAbsolutePath()
					+ "].");
		}
		// inTag holds from a '<' until the matching '>'; inCData holds only inside a tag, after
		// the full "![CDATA[" sequence has been read and until "]]".
		boolean inTag = false;
		boolean inCData = false;

		BufferedReader inputReader = null;
		BufferedWriter outputWriter = null;
		try {
			// FileReader decodes the input with the platform default charset, while the writer
			// encodes with the charset chosen above.
			inputReader = new BufferedReader(new FileReader(inputFile));
			outputWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(outputFile), outputCharacterSet));
			char ch;

			//create an array for <![CDATA[
			char[] cdataTest = { '!', '[', 'C', 'D', 'A', 'T', 'A', '[' };
			int chNext;

			// read returns -1 at end of stream, which ends the loop.
			for (int chi = inputReader.read(); chi != -1; chi = inputReader
					.read()) {
				ch = (char) chi;
				if (inTag) {
					if (inCData) {
						// Inside CDATA, "]]" ends the section without writing either bracket but
						// leaves inTag set, so the following '>' is then dropped by the tag
						// branch; a lone ']' is written together with the character after it.
						if (ch == ']') {
							chNext = (char) inputReader.read();
							if (chNext == ']') {
								inCData = false;
							} else {
								outputWriter.write(ch);
								outputWriter.write(chNext);
							}
						} else {
							outputWriter.write(ch);
						}

					} else {
						if (ch == TAG_END) {
							inTag = false;
						} else {
							// Matches the tag body against "![CDATA[" one character at a time,
							// reading a new character after each match; the first mismatch or '>'
							// stops the scan, and the characters it consumed are not written. For
							// "<![CDATA[a]]>" the eight matched characters set inCData, then 'a'
							// is written and nothing else.
							for (int i = 0; i < cdataTest.length; i++) {
								if (ch == TAG_END) {
									inTag = false;
									break;
								}
								if (ch == cdataTest[i]) {
									//we have reached end of cdata tag
									if (i == cdataTest.length - 1) {
										inCData = true;
										break;
									}
									//get next
									ch = ((char) inputReader.read());

								} else {
									//we are not looking at cdata tag
									break;
								}

							}
						}
					}

				} else if (ch == TAG_START) {
					// A '<' outside a tag is dropped and starts tag mode; every other character
					// outside tags is copied as is.
					inTag = true;
				} else {
					outputWriter.write(ch);
				}
			}
		} catch (IOException e) {
			// Any read or write failure is rethrown with the cause attached, and the finally block
			// still runs to close the streams.
			throw new BaseTeamsException("message.error.transformer.io",
					"IO Exception in ConvertToAsciiExportTransformer", e);
		} finally {
			// Closing the writer flushes its buffered output; a failure while closing is only
			// logged, so the method still returns the file.
			try {
				if (inputReader != null) {
					inputReader.close();
				}
				if (outputWriter != null) {
					outputWriter.close();
				}
			} catch (IOException e) {
				log.error("IOException closing transformer file.", e);
			}
		}
		log.trace("<<<TransformContentFile");
		return outputFile;
	}

	private File getOutputFile(File inputFile, File workingDir) {
		log.trace(">>>GetOutputFile");
		File outputFile = null;

		// For input /data/report.xml the result is workingDir/report.txt, dropping the input's
		// directory and extension.
		String basename = FilenameUtils.getBaseName(inputFile.getAbsolutePath());

		StringBuilder builder = new StringBuilder(basename);
		builder.append(".");
		builder.append(OUTPUT_EXTENSION);

		String name = builder.toString();
		outputFile = new File(workingDir, name);

		log.trace("<<<GetOutputFile");
		return outputFile;
	}

	public static void main(String[] args) {
		log.trace(">>>Main");
		// Needs exactly two arguments, the input file and the output directory; otherwise it
		// prints usage and exits with status -1.
		if (args.length != 2) {
			System.out
					.println("Usage: java ConvertToAsciiTransformer <input_file> <output_directory>");
			System.exit(-1);
		}

		String inputFileStr = args[0];
		String workingDirStr = args[1];

		File inputFile = new File(inputFileStr);
		File workingDir = new File(workingDirStr);

		ConvertToAsciiTransformer transformer = new ConvertToAsciiTransformer();

		Asset asset = new Asset();

		// Wraps an empty Asset with the input as master file; the argument list and resources are
		// passed as null because the export path does not read them.
		TransformerAssetWrapper assetWrapper = new TransformerAssetWrapper(
				asset, inputFile, null);

		List<TransformerArgument> argList = null;
		ServerPluginResources resources = null;
		try {
			ExportTransformationResult result = transformer
					.transformAssetForExport(assetWrapper, workingDir, argList,
							resources);
			File outputFile = result.getTransformedMasterContentFile();
			System.out.println("Output file is ["
					+ outputFile.getAbsolutePath() + "].");
		} catch (BaseTeamsException e) {
			e.printStackTrace();
		}
		log.trace("<<<Main");
	}

	public ImportTransformationResult transformAssetForImport(
			TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources)
			throws BaseTeamsException {
		log.trace(">>transformAssetForImport()");

		// The database character set picks the output encoding, so "UTF8" and "UTF16" get those
		// encodings and anything else gets ISO-8859-1.
		String dbCharacterSet = assetWrapper.getDbCharacterSet();

		File asciiFile = transformContentFile(assetWrapper.getMasterFile(),
				workingDir, dbCharacterSet);

		// Always reports success; I/O failures surface as BaseTeamsException instead.
		ImportTransformationResult result = new ImportTransformationResult(true);
		result.setTextContentFile(asciiFile);

		log.trace("<<transformAssetForImport()");
		return result;
	}

}
