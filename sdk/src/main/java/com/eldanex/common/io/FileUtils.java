package com.eldanex.common.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * File helpers of the server: reading, writing, copying, moving and renaming files, and the path traversal check.
 */
public final class FileUtils
{
	private static final Log log = LogFactory.getLog(FileUtils.class);

	private static final int DEFAULT_BUFFER_SIZE = 8192;

	private FileUtils()
	{
	}

	/**
	 * The given path, after checking that none of its segments is "..".
	 *
	 * @throws IOException if the path climbs out of its directory with ".."
	 */
	public static String verifyFilePathForDataTraversal(String path) throws IOException
	{
		if (path == null)
		{
			return null;
		}
		for (String segment : path.split("[/\\\\]"))
		{
			if ("..".equals(segment))
			{
				throw new IOException("Invalid path (path traversal): " + path);
			}
		}
		if (path.indexOf('\0') >= 0)
		{
			throw new IOException("Invalid path (null character): " + path);
		}
		return path;
	}

	/**
	 * The given file, after checking its path with {@link #verifyFilePathForDataTraversal(String)}.
	 */
	public static File verifyFilePathForDataTraversal(File file) throws IOException
	{
		if (file != null)
		{
			verifyFilePathForDataTraversal(file.getPath());
		}
		return file;
	}

	/**
	 * @return true when a file or directory exists at the given path
	 */
	public static boolean verifyPath(String path)
	{
		return path != null && new File(path).exists();
	}

	/**
	 * The whole content of the file at the given path.
	 */
	public static byte[] getByteArrayFromFilePath(String path) throws IOException
	{
		return Files.readAllBytes(new File(verifyFilePathForDataTraversal(path)).toPath());
	}

	/**
	 * Writes the bytes to the file at the given path (replacing its content), making its parent directories.
	 */
	public static void writeByteArrayToFile(String path, byte[] data) throws IOException
	{
		writeByteArrayToFile(new File(verifyFilePathForDataTraversal(path)), data);
	}

	/**
	 * Writes the bytes to the file (replacing its content), making its parent directories.
	 */
	public static void writeByteArrayToFile(File file, byte[] data) throws IOException
	{
		makeParent(file);
		try (OutputStream out = new FileOutputStream(file))
		{
			if (data != null)
			{
				out.write(data);
			}
		}
	}

	/**
	 * Writes the text (UTF-8) to the file at the given path, replacing its content.
	 */
	public static void writeStringToTextFile(String path, String text) throws IOException
	{
		writeByteArrayToFile(path, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The text (UTF-8) of the file at the given path.
	 */
	public static String readTextFileContents(String path) throws IOException
	{
		return new String(getByteArrayFromFilePath(path), StandardCharsets.UTF_8);
	}

	/**
	 * Copies the text of the file (UTF-8) to the writer, leaving out control characters other than tab, line feed and carriage return.
	 */
	public static void readTextFileAndStripControlChars(File file, Writer writer) throws IOException
	{
		try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
		{
			int c;
			while ((c = reader.read()) != -1)
			{
				if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
				{
					writer.write(c);
				}
			}
			writer.flush();
		}
	}

	/**
	 * Converts a UTF-8 text file to UTF-16 (with byte order mark) for databases that store text in UTF-16.
	 * For another database type the text is copied as it is.
	 */
	public static void convertUTF8toUTF16(File source, File dest, String dbType) throws IOException
	{
		if (dbType != null && "SQLSERVER".equalsIgnoreCase(dbType.trim()))
		{
			// SQL Server reads the little-endian form
			convert(source, dest, "UTF-16LE", new byte[] { (byte) 0xFF, (byte) 0xFE });
		}
		else
		{
			convert(source, dest, "UTF-16", null);
		}
	}

	private static void convert(File source, File dest, String charset, byte[] bom) throws IOException
	{
		makeParent(dest);
		try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8));
				OutputStream out = new FileOutputStream(dest))
		{
			if (bom != null)
			{
				out.write(bom);
			}
			Writer writer = new OutputStreamWriter(out, charset);
			char[] buffer = new char[DEFAULT_BUFFER_SIZE];
			int n;
			while ((n = reader.read(buffer)) != -1)
			{
				writer.write(buffer, 0, n);
			}
			writer.flush();
		}
	}

	/**
	 * Copies the stream to the output (neither is closed); a buffer size of 0 or less takes the default.
	 *
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException
	{
		byte[] buffer = new byte[bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	/**
	 * Writes the content of the file to the stream (the stream stays open).
	 *
	 * @throws BaseTeamsException if the file cannot be read
	 */
	public static void writeFileToStream(OutputStream out, File file) throws BaseTeamsException
	{
		try (InputStream in = new FileInputStream(verifyFilePathForDataTraversal(file)))
		{
			copy(in, out, 0);
		}
		catch (IOException e)
		{
			throw new BaseTeamsException("message.error.common.filesystem-error", "Unable to read file " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the stream into the file (closing the stream), replacing an existing file only when overwrite is set.
	 */
	public static void storeFileFromStream(InputStream in, File dest, boolean overwrite) throws IOException
	{
		try
		{
			if (dest.exists() && !overwrite)
			{
				throw new IOException("File already exists: " + dest.getAbsolutePath());
			}
			makeParent(dest);
			try (OutputStream out = new FileOutputStream(dest))
			{
				copy(in, out, 0);
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Copies the file, replacing an existing destination only when overwrite is set.
	 */
	public static void copyFile(File source, File dest, boolean overwrite) throws IOException
	{
		if (dest.exists() && !overwrite)
		{
			throw new IOException("File already exists: " + dest.getAbsolutePath());
		}
		makeParent(dest);
		Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Moves the file (renaming where it can, else copying and deleting), replacing an existing destination only when overwrite is set.
	 */
	public static void moveFile(File source, File dest, boolean overwrite) throws IOException
	{
		if (dest.exists() && !overwrite)
		{
			throw new IOException("File already exists: " + dest.getAbsolutePath());
		}
		makeParent(dest);
		Files.move(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Moves the file into the directory (under its own name), or to the given file path when dest is
	 * not a directory; an existing destination is not replaced.
	 */
	public static void moveFile(File source, File dest) throws IOException
	{
		moveFile(source, dest.isDirectory() ? new File(dest, source.getName()) : dest, false);
	}

	/**
	 * Renames a file of the given directory.
	 *
	 * @throws FileNotFoundException if there is no such file
	 * @throws IOException if it cannot be renamed
	 */
	public static void renameFile(String directory, String fromName, String toName) throws IOException
	{
		File from = new File(directory, fromName);
		if (!from.exists())
		{
			throw new FileNotFoundException(from.getAbsolutePath());
		}
		if (!from.renameTo(new File(directory, toName)))
		{
			throw new IOException("Unable to rename " + from.getAbsolutePath() + " to " + toName);
		}
	}

	/**
	 * Renames a file of the given directory, or copies it under the new name where renaming fails.
	 *
	 * @return true when the file is there under the new name
	 */
	public static boolean renameOrCopyFile(String directory, String fromName, String toName)
	{
		File from = new File(directory, fromName);
		File to = new File(directory, toName);
		if (from.renameTo(to))
		{
			return true;
		}
		try
		{
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			log.warn("Unable to rename or copy " + from.getAbsolutePath() + " to " + to.getAbsolutePath() + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Deletes the file at the given path.
	 *
	 * @return true when the file was deleted
	 */
	public static boolean deleteFile(String path)
	{
		return path != null && new File(path).delete();
	}

	/**
	 * Deletes the directory with all it holds.
	 *
	 * @return true when it is gone
	 */
	public static boolean deleteDirectory(File directory)
	{
		if (directory == null || !directory.exists())
		{
			return true;
		}
		File[] children = directory.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
				{
					deleteDirectory(child);
				}
				else
				{
					child.delete();
				}
			}
		}
		return directory.delete();
	}

	private static void makeParent(File file)
	{
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
	}
}
