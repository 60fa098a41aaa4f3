package com.eldanex.common.report.wrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a rendered report file; when report caching is off (cache expiry 0) the file is only a
 * temporary result and is deleted once the stream is closed.
 */
public class ReportFileInputStreamWrapper extends FileInputStream
{
	private final File file;
	private final int cacheExpiry;

	/**
	 * @param cacheExpiry the report cache expiry; 0 when reports are not cached
	 */
	public ReportFileInputStreamWrapper(File file, int cacheExpiry) throws FileNotFoundException
	{
		super(file);
		this.file = file;
		this.cacheExpiry = cacheExpiry;
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		if (cacheExpiry == 0)
		{
			file.delete();
		}
	}
}
