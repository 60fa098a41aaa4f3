/*
 * Checks the packaging tool only through the return codes of run(String[]) and through the static
 * zip(List<File>) helper, with no mail actually sent. Each test builds its inputs under the
 * TemporaryFolder rule, which JUnit creates fresh before each test and removes after it. Paths are
 * passed as absolute strings, since run takes a plain command line.
 */
package evsara.application.tpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TPackage refuses command lines it does not support, reports missing files before mailing, and
 * zips the files for -package_zip.
 */
public class TPackageTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void unsupportedCommandLinesAreRefused()
	{
		TPackage tpackage = new TPackage();
		String zip = new File(folder.getRoot(), "out.zip").getAbsolutePath();
		// All three lines must give RC_USAGE; the third has the same shape as the mail line at 155
		// but puts " ; " where an address goes.
		assertEquals(TPackage.RC_USAGE, tpackage.run(new String[] { "-package_none", "-fz", zip }));
		assertEquals(TPackage.RC_USAGE, tpackage.run(new String[] { "-package_rar", "-fe", "a@x.org", "f@x.org", "s", "@b", "mail" }));
		assertEquals(TPackage.RC_USAGE, tpackage.run(new String[] { "-package_none", "-fe", " ; ", "f@x.org", "s", "@b", "mail" }));
	}

	@Test
	public void missingFileFailsThePackaging()
	{
		// The file is named but never created, so the run has to stop with RC_PACKAGE_FAILED.
		String missing = new File(folder.getRoot(), "missing.txt").getAbsolutePath();
		assertEquals(TPackage.RC_PACKAGE_FAILED, new TPackage().run(
				new String[] { "-package_zip", "-fe", "a@x.org", "f@x.org", "s", "@b", "mail", missing }));
	}

	@Test
	public void zipHoldsEveryFileByName() throws IOException
	{
		List<File> files = new ArrayList<File>();
		for (String name : new String[] { "a.txt", "b.txt" })
		{
			File f = folder.newFile(name);
			try (FileOutputStream out = new FileOutputStream(f))
			{
				out.write(name.getBytes("UTF-8"));
			}
			files.add(f);
		}
		// Entries are expected under the bare file names, not the full paths of the temporary
		// files.
		File zip = TPackage.zip(files);
		try (ZipFile zipFile = new ZipFile(zip))
		{
			List<String> names = new ArrayList<String>();
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();)
			{
				names.add(e.nextElement().getName());
			}
			// Sorting makes the check independent of the order in which the archive lists its
			// entries.
			Collections.sort(names);
			assertEquals(Arrays.asList("a.txt", "b.txt"), names);
		}
		// The archive that zip() returned is deleted here, and the assertion fails if it cannot be
		// removed.
		assertTrue(zip.delete());
	}
}
