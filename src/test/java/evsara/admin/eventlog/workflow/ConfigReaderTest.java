/*
 * Builds a temporary TEAMS home that holds a base and a German email template file, points the
 * TEAMS_HOME system property at it, reloads ConfigReader and checks its lookups. The @After method
 * puts the property back and reloads again.
 */
package evsara.admin.eventlog.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * Email templates are found for the most specific locale that has them, named templates fall back
 * to the event's own, and a missing template gives null.
 */
public class ConfigReaderTest
{
	/**
	 * Value of TEAMS_HOME before the test changed it. Null means it was unset, so restore clears
	 * the property rather than setting it.
	 */
	private String oldHome;

	@After
	public void restore()
	{
		if (oldHome == null)
		{
			System.clearProperty("TEAMS_HOME");
		}
		else
		{
			System.setProperty("TEAMS_HOME", oldHome);
		}
		// Reloading after the restore makes ConfigReader read the restored home instead of the
		// temporary one.
		ConfigReader.reload();
	}

	@Test
	public void templatesFallBackByLocaleAndName() throws IOException
	{
		File home = Files.createTempDirectory("teamshome").toFile();
		File email = new File(new File(home, "config"), "email");
		email.mkdirs();
		Files.write(new File(email, "email-templates.properties").toPath(),
				"ADD_ASSET.subject=Asset added\nADD_ASSET.from=teams@example.com\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(email, "email-templates_de.properties").toPath(),
				"ADD_ASSET.subject=Asset hinzugef\u00fcgt\nADD_ASSET.weekly.body=Woche\n".getBytes(StandardCharsets.UTF_8));
		oldHome = System.getProperty("TEAMS_HOME");
		System.setProperty("TEAMS_HOME", home.getPath());
		// The reload is needed after setting the property, so that the new template files are
		// read.
		ConfigReader.reload();

		assertEquals("Asset hinzugef\u00fcgt", ConfigReader.getEmailSubject("ADD_ASSET", "de_DE"));
		// The from key exists only in the base file, so the de_DE lookup falls back to it.
		assertEquals("teams@example.com", ConfigReader.getEmailFrom("ADD_ASSET", "de_DE"));
		assertEquals("Asset added", ConfigReader.getEmailSubject("ADD_ASSET", "en_US"));
		assertEquals("Woche", ConfigReader.getEmailBody("ADD_ASSET", "de_DE", "weekly"));
		// There is no weekly subject, so the named lookup falls back to the event's own subject
		// from the _de file.
		assertEquals("Asset hinzugef\u00fcgt", ConfigReader.getEmailSubject("ADD_ASSET", "de_DE", "weekly"));
		// Neither file has a body key for ADD_ASSET, so the result is null.
		assertNull(ConfigReader.getEmailBody("ADD_ASSET", "en_US"));
	}
}
