package com.eldanex.asset.imprt.staging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;

/**
 * Staging of content for an import job: the job's staging directories and the files written into them.
 */
public final class ImportHelper
{
	private ImportHelper()
	{
	}

	/**
	 * The directory of the given name under the import job's root content directory, created if needed.
	 *
	 * @throws BaseTeamsException if the job has no root content directory or the directory cannot be created
	 */
	public static File setupAssetContentStagingDirectory(ImportJob importJob, String directoryName) throws BaseTeamsException
	{
		if (importJob == null || importJob.getRootContentDirectory() == null)
		{
			throw new BaseTeamsException("message.error.import.staging-directory", "The import job has no root content directory.");
		}
		File directory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(importJob.getRootContentDirectory()),
				FilenameConflictUtils.validateFilenameForPathTraversal(directoryName));
		if (!directory.isDirectory() && !directory.mkdirs())
		{
			throw new BaseTeamsException("message.error.import.staging-directory", "Unable to create staging directory " + directory);
		}
		return directory;
	}

	/**
	 * Writes the stream (to its end; it is closed) to the file of the given name in the directory.
	 *
	 * @throws BaseTeamsException if the file cannot be written
	 */
	public static File stageFile(InputStream in, File directory, String fileName) throws BaseTeamsException
	{
		File file = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(directory),
				FilenameConflictUtils.validateFilenameForPathTraversal(fileName));
		try (InputStream source = in; OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = source.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
		}
		catch (IOException e)
		{
			throw new BaseTeamsException("message.error.import.staging-file", "Unable to stage file " + file + ": " + e, e);
		}
		return file;
	}
}
