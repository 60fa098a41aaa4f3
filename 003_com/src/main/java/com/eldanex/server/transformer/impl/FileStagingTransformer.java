/*
 * Copies an asset's master file into a staging directory, creating the directory when it is
 * absent. On import the copy happens only when initialize found the CONTENT/CONFIG
 * STAGE_VIDEO_CONTENT preference set to "Y". The import directory comes from the named content
 * area VIDEO_FILE_STAGING_AREA, and the file keeps the master file's name. On export the copy
 * always happens, into the directory given as the default value of the second transformer
 * argument, under the wrapper's output file name when one is set. Paths pass through
 * FilenameConflictUtils.verifyFilePathForDataTraversal, and I/O failures are rethrown as
 * BaseTeamsException.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.services.ContentServices;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.ExportTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Copies video files to a staging directory on import and export.
 * 
 */
public class FileStagingTransformer extends BaseTransformer implements
		ImportTransformer, ExportTransformer {

	/**
	 * Zero-based position in argList, so the second argument; a list shorter than two throws
	 * IndexOutOfBoundsException, which is not caught.
	 */
	private static final int INDEX_OF_STAGING_DIRECTORY_ARGUMENT = 1;

	private static final Log log = LogFactory
			.getLog(FileStagingTransformer.class);

	/**
	 * Set only by initialize; it stays false unless the preference reads exactly "Y", and while
	 * false, import copies nothing.
	 */
	private boolean stageVideoFile = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.transformer.ImportTransformer#
	 * transformAssetForImport
	 * (com.eldanex.server.transformer.TransformerAssetWrapper, java.io.File,
	 * java.util.List, com.eldanex.server.common.plugin.ServerPluginResources)
	 */
	@Override
	public ImportTransformationResult transformAssetForImport(
			TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources)
			throws BaseTeamsException {
		log.trace(">>transformAssetForImport()");

		ImportTransformationResult result = new ImportTransformationResult(true);

		if (stageVideoFile) {

			FileInputStream inputStream = null;
			FileOutputStream outputStream = null;
			try {

				File masterFile = assetWrapper.getMasterFile();

				Map contentAreas = ContentServices.getInstance()
						.retrieveNamedContentAreas(
								resources.getSecuritySession());
				// If the map has no entry for this key, stagingDir is null and new File throws
				// NullPointerException, which the IOException handler does not catch.
				String stagingDir = (String) contentAreas
						.get("VIDEO_FILE_STAGING_AREA");

				File stagingDirFS = new File(stagingDir);
				if (!stagingDirFS.isDirectory()) {
					log
							.debug("Video Staging Directory does not exist. Trying to create directory "
									+ stagingDir);
					// forceMkdir also creates any missing parent directories and throws
					// IOException if it cannot, which lands in the handler below.
					FileUtils.forceMkdir(stagingDirFS);
				}

				inputStream = new FileInputStream(FilenameConflictUtils
						.verifyFilePathForDataTraversal(masterFile));
				File stagingFile = new File(stagingDir + File.separatorChar
						+ masterFile.getName());
				// A file of the same name already in the staging directory is overwritten.
				outputStream = new FileOutputStream(stagingFile);

				IOUtils.copy(inputStream, outputStream);
			} catch (IOException io) {
				log.error("Unable to copy video file to staging area: " + io);
				// Import reports failure only through this exception; the result object is left
				// marked successful.
				throw new BaseTeamsException("", io.getMessage(), io);
			} finally {
				IOUtils.closeQuietly(inputStream);
				IOUtils.closeQuietly(outputStream);
			}
		}
		log.trace("<<transformAssetForImport()");
		return result;
	}

	/**
	 * 
	 * @see com.eldanex.server.transformer.Transformer#initialize(com.eldanex.transformer.TransformerInfo,
	 *      java.util.Map)
	 */
	@Override
	public void initialize(TransformerInfo info,
			Map<String, String> configurationAttributesMap) {

		// read the preference that enables staging of video files on import
		String stageFile = Preferences.getPreference("CONTENT", "CONFIG",
				"STAGE_VIDEO_CONTENT", "N");

		// equals is case-sensitive, so "y" or any other value leaves staging off.
		if (stageFile.equals("Y")) {
			stageVideoFile = true;
			log.debug("Video file staging is enabled");

		}

	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eldanex.server.transformer.ExportTransformer#transformAssetForExport
	 */
	@Override
	public ExportTransformationResult transformAssetForExport(
			TransformerAssetWrapper assetWrapper, File workingDir,
			List<TransformerArgument> argList, ServerPluginResources resources)
			throws BaseTeamsException {

		log.trace(">>transformAssetForExport()");

		ExportTransformationResult result = new ExportTransformationResult(true);

		File masterFile = assetWrapper.getMasterFile();
		String outputFileName = masterFile.getName();

		// The wrapper's name wins when present; e.g. master file "clip.tmp" with output name
		// "clip.mp4" is staged as clip.mp4.
		if (assetWrapper.getOutputFileName() != null) {
			outputFileName = assetWrapper.getOutputFileName();
		}

		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {

			TransformerArgument workingDirectory = argList
					.get(INDEX_OF_STAGING_DIRECTORY_ARGUMENT);

			// The directory comes from the argument's default value, so every export through this
			// transformer stages to the same place.
			String stagingDirectory = workingDirectory.getDefaultValue();

			if (log.isDebugEnabled()) {
				log.debug("Staging video to directory: " + stagingDirectory);
			}

			File stagingDirFS = null;

			// RuntimeExceptions from the directory check are wrapped as BaseTeamsException here;
			// the check on the full file path below has no such wrapper and lets them propagate.
			try {
				stagingDirFS = new File(FilenameConflictUtils
						.verifyFilePathForDataTraversal(stagingDirectory));
			} catch (RuntimeException e) {
				throw new BaseTeamsException("", e.getMessage(), e);
			}
			if (!stagingDirFS.isDirectory()) {
				log
						.debug("Video Staging Directory does not exist. Trying to create directory "
								+ stagingDirectory);
				FileUtils.forceMkdir(stagingDirFS);
			}

			inputStream = new FileInputStream(masterFile);
			File stagingFile = new File(FilenameConflictUtils
					.verifyFilePathForDataTraversal(stagingDirectory
							+ File.separatorChar + outputFileName));
			// Overwrites any same-named file already in the staging directory.
			outputStream = new FileOutputStream(stagingFile);

			IOUtils.copy(inputStream, outputStream);
		} catch (IOException io) {
			// The flags are set before the throw, and the exception carries the same
			// STAGING_FAILED key for the caller.
			result.setTransformationSuccessful(false);
			result.setTransformationErrorMessageKey("STAGING_FAILED");

			throw new BaseTeamsException("STAGING_FAILED", io.getMessage(), io);
		} finally {
			// closeQuietly ignores null, so these calls also work when a stream was never opened.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
		}

		log.trace("<<transformAssetForExport()");
		return result;
	}

}
