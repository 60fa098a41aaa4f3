package evsara.application.i18nsweep;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The i18n sweep as its main runs it: keys found in the JSPs and the SDK's MsgToken.java are looked up
 * in the existing bundles; the new bundles list them sorted, a missing text key as itself, a
 * missing message key as {{NO ENTRY}}, and a text whose value differs from its key is marked; the log lists the
 * keys missing from each file.
 */
public class SweepI18nTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String path, String text) throws Exception
	{
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void newBundlesListEveryKeyTheSourcesUse() throws Exception
	{
		write("props/TextMsgBundle.properties", "Search = Search\nAsset Name = Name of the asset\n");
		write("props/ImageBundle.properties", "search.gif = search.gif\n");
		write("props/MessageResources.properties", "message.ok = OK\n");
		write("src/web/jsp/assets/search.jsp", "<TEAMSi18n:text>Search</TEAMSi18n:text> <TEAMSi18n:text>Asset Name</TEAMSi18n:text>"
				+ " <TEAMSi18n:text>Missing Label</TEAMSi18n:text>");
		write("src/java/sdk/src/sdk/MsgToken.java", "String A = \"message.ok\"; String B = \"message.notthere\";");
		write("src/web/images/buttons/search.gif", "GIF89a");
		write("src/web/personalization/assets/view.xml", "<field prompt=\"Missing Prompt\"/><view title=\"Missing Title\"/>");
		write("src/java/common/src/evsara/common/properties/MenuBar.properties", "file = &File\n");
		File out = tmp.newFolder("out");

		new SweepI18n().run(new String[] { out.getPath(), new File(tmp.getRoot(), "props").getPath(),
				new File(tmp.getRoot(), "src").getPath() });

		String text = new String(Files.readAllBytes(new File(out, "TextMsgBundle.properties.new").toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.matches("(?s).*Asset Name = Name of the asset\n### previous key not equal to value ###.*"
				+ "Missing Label = Missing Label\nMissing Prompt = Missing Prompt\nMissing Title = Missing Title\nSearch = Search\n.*file = &File.*"));
		String messages = new String(Files.readAllBytes(new File(out, "MessageResources.properties.new").toPath()), StandardCharsets.UTF_8);
		assertTrue(messages, messages.contains("message.notthere = {{NO ENTRY}}\nmessage.ok = OK"));
		// the report by file keeps what every pass over a file found missing (the XML files are read in four passes)
		String log = new String(Files.readAllBytes(new File(out, "sweeplog.txt").toPath()), StandardCharsets.UTF_8);
		String byFile = log.substring(log.indexOf("MISSING KEYS, BY FILE"), log.indexOf("LIST OF SCANNED FILES"));
		assertTrue(byFile, byFile.matches("(?s).*FILE: [^\n]*view.xml\nMissing Prompt\nMissing Title\n.*"));
	}
}
