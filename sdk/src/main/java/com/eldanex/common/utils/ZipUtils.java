package com.eldanex.common.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips directories and adds files to zip files.
 */
public final class ZipUtils
{
	private ZipUtils()
	{
	}

	/**
	 * Zips the files of the directory (with its subdirectories when recursive) into the zip file, entry
	 * names relative to the directory and put under the base path when one is given.
	 *
	 * @param filter which files to take (null: all)
	 * @param basePath folder inside the zip for the entries (null: none)
	 */
	public static void zipDirectory(File directory, File zipFile, boolean recursive, FileFilter filter, String basePath) throws IOException
	{
		if (directory == null || !directory.isDirectory())
		{
			throw new IOException("Not a directory: " + directory);
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)))
		{
			addDirectory(zip, directory, prefix(basePath), recursive, filter, zipFile.getCanonicalFile());
		}
	}

	/**
	 * Adds the files to the zip file (made when missing), keeping its entries; a file whose name is
	 * already an entry is left out.
	 *
	 * @return true when every file was added
	 */
	public static boolean addFilesToZip(List<File> files, File zipFile, FileFilter filter, String basePath) throws IOException
	{
		File temp = File.createTempFile("zip", ".tmp", zipFile.getAbsoluteFile().getParentFile());
		boolean all = true;
		Set<String> names = new HashSet<String>();
		try
		{
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp)))
			{
				if (zipFile.isFile() && zipFile.length() > 0)
				{
					try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile)))
					{
						ZipEntry entry;
						while ((entry = in.getNextEntry()) != null)
						{
							names.add(entry.getName());
							zip.putNextEntry(new ZipEntry(entry.getName()));
							copy(in, zip);
							zip.closeEntry();
						}
					}
				}
				String prefix = prefix(basePath);
				for (File file : files)
				{
					if (filter != null && !filter.accept(file))
					{
						continue;
					}
					String name = prefix + file.getName();
					if (!file.isFile() || !names.add(name))
					{
						all = false;
						continue;
					}
					addFile(zip, file, name);
				}
			}
			Files.move(temp.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			temp.delete();
		}
		return all;
	}

	private static String prefix(String basePath)
	{
		if (basePath == null || basePath.length() == 0)
		{
			return "";
		}
		String p = basePath.replace('\\', '/');
		return p.endsWith("/") ? p : p + "/";
	}

	private static void addDirectory(ZipOutputStream zip, File directory, String prefix, boolean recursive, FileFilter filter, File zipFile) throws IOException
	{
		File[] children = directory.listFiles();
		if (children == null)
		{
			return;
		}
		for (File child : children)
		{
			if (child.isDirectory())
			{
				if (recursive)
				{
					addDirectory(zip, child, prefix + child.getName() + "/", true, filter, zipFile);
				}
			}
			else if ((filter == null || filter.accept(child)) && !child.getCanonicalFile().equals(zipFile))
			{
				addFile(zip, child, prefix + child.getName());
			}
		}
	}

	private static void addFile(ZipOutputStream zip, File file, String name) throws IOException
	{
		zip.putNextEntry(new ZipEntry(name));
		try (InputStream in = new FileInputStream(file))
		{
			copy(in, zip);
		}
		zip.closeEntry();
	}

	private static void copy(InputStream in, ZipOutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}
	}
}
