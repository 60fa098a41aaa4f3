/*
 * Runs FileSearch's main in a child JVM on this test's classpath, with the temporary folder as its
 * working directory, so the directory name the tool searches resolves to the folder built here.
 * The test reads the combined output, checks the exit code and the file count line, then compares
 * the listed paths.
 */
package com.eldanex.bulkdataloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileSearch's main, run in a folder holding its directory "C:\sample": it lists the files whose
 * names match its filters (*.log, *.java, *.XML, *.txt) down to four levels below the directory.
 */
public class FileSearchTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainListsTheMatchingFilesFourLevelsDeep() throws Exception
	{
		File dir = tmp.newFolder("C:\\sample");
		// Only a.log (depth 0), c.txt (depth 1) and d.java (depth 4) should be listed. b.pdf
		// matches no filter, and e.txt lies five levels down, below the limit.
		for (String name : new String[] { "a.log", "b.pdf", "1/c.txt", "1/2/3/4/d.java", "1/2/3/4/5/e.txt" })
		{
			File f = new File(dir, name);
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
		}
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), FileSearch.class.getName()).directory(tmp.getRoot())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is the failure message, so a crash shows its trace.
		assertEquals(out, 0, p.waitFor());

		assertTrue(out, out.contains("  files 3\n"));
		List<String> listed = new ArrayList<String>();
		for (String line : out.split("\n"))
		{
			// Listed lines begin with digits before the path, and the substring drops them. The
			// sort below removes any dependence on the order of listing.
			if (line.matches("\\d+C:.*"))
				listed.add(line.substring(line.indexOf("C:")));
		}
		Collections.sort(listed);
		// Sorted order: '1' sorts before 'a', and in "1/2" against "1/c", '2' sorts before 'c'.
		assertEquals(out, Arrays.asList("C:\\sample/1/2/3/4/d.java", "C:\\sample/1/c.txt", "C:\\sample/a.log"), listed);
	}
}
