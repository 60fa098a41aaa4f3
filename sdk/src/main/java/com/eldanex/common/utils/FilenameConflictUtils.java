package com.eldanex.common.utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * File name helpers: unique names within a directory, and guards against path traversal in names and paths.
 */
public final class FilenameConflictUtils
{
	private FilenameConflictUtils()
	{
	}

	/**
	 * The names of the entries of the given directory (empty when it is not a readable directory).
	 */
	public static Set<String> collectFilenames(File directory)
	{
		Set<String> names = new HashSet<String>();
		if (directory != null)
		{
			String[] list = directory.list();
			if (list != null)
			{
				for (String name : list)
				{
					names.add(name);
				}
			}
		}
		return names;
	}

	/**
	 * The given name if it is not among the existing names, else the name with "_1", "_2", ... put before
	 * its extension, the first one that is free. The name returned is added to the set.
	 */
	public static String generateUniqueFilename(String name, Set<String> existingNames)
	{
		if (existingNames == null)
		{
			return name;
		}
		String unique = name;
		if (existingNames.contains(name))
		{
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name;
			String ext = dot > 0 ? name.substring(dot) : "";
			int counter = 1;
			do
			{
				unique = base + "_" + counter++ + ext;
			}
			while (existingNames.contains(unique));
		}
		existingNames.add(unique);
		return unique;
	}

	/**
	 * The path of the child relative to the root (with the platform's separator), or null when the child is not under the root.
	 */
	public static String getRelativePath(String rootPath, String childPath)
	{
		if (rootPath == null || childPath == null)
		{
			return null;
		}
		Path root = Paths.get(rootPath).toAbsolutePath().normalize();
		Path child = Paths.get(childPath).toAbsolutePath().normalize();
		if (!child.startsWith(root))
		{
			return null;
		}
		return root.relativize(child).toString();
	}

	/**
	 * The given file name or path (callers pass both), after checking that it cannot climb out of the
	 * directory it is resolved in: no ".." segment and no NUL character.
	 *
	 * @throws BaseTeamsException if the name would lead out of its directory
	 */
	public static String validateFilenameForPathTraversal(String fileName) throws BaseTeamsException
	{
		if (fileName == null)
		{
			return null;
		}
		if (fileName.indexOf('\0') >= 0 || Arrays.asList(fileName.split("[/\\\\]")).contains(".."))
		{
			throw new BaseTeamsException("message.error.common.invalid-file-name", "Invalid file name (path traversal): " + fileName);
		}
		return fileName;
	}

	/**
	 * The given path, after checking that it holds no ".." segment.
	 *
	 * @throws BaseTeamsException if the path climbs out with ".."
	 */
	public static String verifyFilePathForDataTraversal(String path) throws BaseTeamsException
	{
		if (path == null)
		{
			return null;
		}
		if (path.indexOf('\0') >= 0)
		{
			throw new BaseTeamsException("message.error.common.invalid-file-path", "Invalid file path: " + path);
		}
		for (String segment : path.split("[/\\\\]"))
		{
			if ("..".equals(segment))
			{
				throw new BaseTeamsException("message.error.common.invalid-file-path", "Invalid file path (path traversal): " + path);
			}
		}
		return path;
	}

	/**
	 * The given file, after checking that its path holds no ".." segment.
	 */
	public static File verifyFilePathForDataTraversal(File file) throws BaseTeamsException
	{
		if (file != null)
		{
			verifyFilePathForDataTraversal(file.getPath());
		}
		return file;
	}
}
