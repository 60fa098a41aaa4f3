/*
 * Checks three FileUtils guards: a path with ".." segments is refused, and moveFile replaces an
 * existing destination only when its last argument is true. Renaming a file that does not exist
 * throws FileNotFoundException.
 */
package com.eldanex.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Paths that climb out with ".." are refused; moving refuses to replace a file unless told to;
 * renaming a missing file reports it as missing.
 */
public class FileUtilsTest
{
	@Test
	public void pathTraversalIsRefused() throws IOException
	{
		// A path without ".." comes back unchanged.
		assertEquals("data/a/b.txt", FileUtils.verifyFilePathForDataTraversal("data/a/b.txt"));
		try
		{
			FileUtils.verifyFilePathForDataTraversal("data/../../etc/passwd");
			fail("a path with .. must be refused");
		}
		catch (IOException expected)
		{
			// refused
		}
	}

	@Test
	public void moveReplacesOnlyWhenAllowed() throws IOException
	{
		File dir = Files.createTempDirectory("fileutils").toFile();
		File source = new File(dir, "source.txt");
		File dest = new File(dir, "dest.txt");
		FileUtils.writeStringToTextFile(source.getPath(), "new");
		FileUtils.writeStringToTextFile(dest.getPath(), "old");
		try
		{
			// With replacement disallowed, the move throws and the source stays in place, so
			// neither file's content is lost.
			FileUtils.moveFile(source, dest, false);
			fail("an existing destination must not be replaced");
		}
		catch (IOException expected)
		{
			assertTrue(source.exists());
		}
		// With replacement allowed, the source is gone and the destination holds the source's
		// text.
		FileUtils.moveFile(source, dest, true);
		assertFalse(source.exists());
		assertEquals("new", FileUtils.readTextFileContents(dest.getPath()));
		FileUtils.deleteDirectory(dir);
	}

	@Test(expected = FileNotFoundException.class)
	public void renamingAMissingFileReportsItMissing() throws IOException
	{
		// The nanoTime suffix gives a name that is very unlikely to exist in the temp directory.
		FileUtils.renameFile(System.getProperty("java.io.tmpdir"), "no-such-file-" + System.nanoTime(), "x");
	}
}
