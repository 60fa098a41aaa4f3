/*
 * Runs DirectoryUtilityTurbo's main in a child JVM whose working directory holds the test tree,
 * then compares the absolute paths it prints with the expected JSPs.
 */
package evsara.application.i18nsweep;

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
 * DirectoryUtilityTurbo's main, run in a folder holding its directory "d:\dap": it lists the JSPs
 * found at any depth (by a case-insensitive ".jsp" in the path), twice, skipping names with '~'.
 */
public class DirectoryUtilityTurboTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainListsTheJspsOfItsDirectory() throws Exception
	{
		// The folder name is used as is, backslash included, as the relative directory the program
		// lists.
		File dir = tmp.newFolder("d:\\dap");
		// Expected hits are a.jsp and the upper-case sub/b.JSP; c.txt has no .jsp, and old~/d.jsp
		// holds a '~'.
		for (String name : new String[] { "a.jsp", "sub/b.JSP", "c.txt", "old~/d.jsp" })
		{
			File f = new File(dir, name);
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
		}
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), DirectoryUtilityTurbo.class.getName()).directory(tmp.getRoot())
				.redirectErrorStream(true).start();
		// Closing stdin gives the child end of input at once.
		p.getOutputStream().close();
		// All output is read before waitFor so a full pipe cannot block the child.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());

		String a = new File(dir, "a.jsp").getAbsolutePath();
		String b = new File(dir, "sub/b.JSP").getAbsolutePath();
		List<String> listed = new ArrayList<String>();
		for (String line : out.split("\n"))
		{
			if (line.startsWith("file "))
				listed.add(line.substring(line.indexOf(": ") + 2));
		}
		Collections.sort(listed);
		// After sorting, each path appears twice, with a before b.
		assertEquals(out, Arrays.asList(a, a, b, b), listed);
	}
}
