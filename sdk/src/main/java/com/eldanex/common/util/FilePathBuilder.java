package com.eldanex.common.util;

import java.io.File;

/**
 * Builds a file path from segments, putting exactly one separator between them.
 */
public class FilePathBuilder
{
	private final StringBuilder path = new StringBuilder();

	public FilePathBuilder()
	{
	}

	/**
	 * A builder starting with the given base path.
	 */
	public FilePathBuilder(String basePath)
	{
		if (basePath != null)
		{
			path.append(basePath);
		}
	}

	/**
	 * Appends a segment (null or empty is ignored), with one separator between it and what is there.
	 *
	 * @return this builder
	 */
	public FilePathBuilder append(String segment)
	{
		if (segment == null || segment.length() == 0)
		{
			return this;
		}
		if (path.length() > 0)
		{
			boolean endsWithSeparator = path.charAt(path.length() - 1) == '/' || path.charAt(path.length() - 1) == '\\';
			boolean startsWithSeparator = segment.charAt(0) == '/' || segment.charAt(0) == '\\';
			if (endsWithSeparator && startsWithSeparator)
			{
				segment = segment.substring(1);
			}
			else if (!endsWithSeparator && !startsWithSeparator)
			{
				path.append(File.separatorChar);
			}
		}
		path.append(segment);
		return this;
	}

	@Override
	public String toString()
	{
		return path.toString();
	}
}
