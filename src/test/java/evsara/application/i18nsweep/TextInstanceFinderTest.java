package evsara.application.i18nsweep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TextInstanceFinder's main, run in a folder holding its page "c:\xml\resource_edit.jsp" and its
 * work area "x:\devarea\web\personal.ss\jdoe.wrk": after reading the page it lists the JSPs of the
 * work area, but those under a directory named like an ignored one (links, imports, ...).
 */
public class TextInstanceFinderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainListsTheJspsOutsideTheIgnoredDirectories() throws Exception
	{
		Files.write(tmp.newFile("c:\\xml\\resource_edit.jsp").toPath(),
				"<TEAMSi18n:text>Edit</TEAMSi18n:text>".getBytes(StandardCharsets.UTF_8));
		File area = tmp.newFolder("x:\\devarea\\web\\personal.ss\\jdoe.wrk");
		for (String name : new String[] { "page.jsp", "tools/util.jsp", "links/hidden.jsp", "imports/other.jsp", "notes.txt" })
		{
			File f = new File(area, name);
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
		}
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), TextInstanceFinder.class.getName()).directory(tmp.getRoot())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());

		List<String> listed = new ArrayList<String>();
		for (String line : out.split("\n"))
		{
			if (line.startsWith("FILE: "))
				listed.add(line.substring(6));
		}
		Collections.sort(listed);
		assertEquals(out, Arrays.asList(new File(area, "page.jsp").getAbsolutePath(), new File(area, "tools/util.jsp").getAbsolutePath()),
				listed);
		assertTrue(out, !out.contains("ERROR"));
	}
}
