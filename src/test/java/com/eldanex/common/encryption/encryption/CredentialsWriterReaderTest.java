/*
 * Checks that the credential writers store user and password in encrypted files under servers/ of
 * TEAMS_HOME, and that the readers get them back, refuse a file missing its password, and see a
 * rewritten value. Each test gets TEAMS_HOME pointed at a new temporary folder before it runs.
 * After it runs, the previous value is restored and the mail reader's cached data is cleared.
 * Files are either written by a writer class or written directly with EncryptDecrypt, then read by
 * the matching reader.
 */
package com.eldanex.common.encryption.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.common.encryption.common.EncryptionException;

/**
 * The credential writers of UpdateCredentialsTask write the encrypted $TEAMS_HOME/servers/*.cfg files
 * that the readers of RetrieveAllCredentialsTask (and the other readers of those files) read back.
 */
public class CredentialsWriterReaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * TEAMS_HOME as it was before the test, so restoreHome can put it back; null means it was not
	 * set.
	 */
	private String previousHome;

	@Before
	public void setHome()
	{
		previousHome = System.getProperty("TEAMS_HOME");
		System.setProperty("TEAMS_HOME", tmp.getRoot().getAbsolutePath());
	}

	@After
	public void restoreHome()
	{
		// the mail login read from the temporary home is not kept for the tests that follow
		SMTPAuthenticationDataReader.clearCachedData();
		// System.setProperty throws on a null value, so a property that was unset before is
		// cleared instead.
		if (previousHome == null)
		{
			System.clearProperty("TEAMS_HOME");
		}
		else
		{
			System.setProperty("TEAMS_HOME", previousHome);
		}
	}

	@Test
	public void writtenIndexerLoginIsReadBackEncrypted() throws Exception
	{
		new IndexerLoginDataWriter().setIndexerLoginCredentials("indexer", "p@ss word");

		File file = new File(tmp.getRoot(), "servers/index_SEC.cfg");
		String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The stored bytes must not hold the user name in plain text, so the file was encrypted
		// and not merely written.
		assertFalse(stored.contains("indexer"));
		IndexerLoginCredentials read = new IndexerLoginDataReader().getIndexerLoginCredentials();
		assertEquals("indexer", read.getUser());
		assertEquals("p@ss word", read.getPassword());
	}

	@Test
	public void rewrittenSmtpLoginReplacesTheCachedOne() throws Exception
	{
		SMTPAuthenticationDataWriter writer = new SMTPAuthenticationDataWriter();
		writer.setSMTPAuthenticationData("mailer", "one");
		// After the second write, the reader must return "two" and not the "one" it read here.
		assertEquals("one", SMTPAuthenticationDataReader.getSMTPAuthenticationData().getPassword());

		writer.setSMTPAuthenticationData("mailer", "two");

		assertEquals("two", SMTPAuthenticationDataReader.getSMTPAuthenticationData().getPassword());
	}

	@Test
	public void rabbitMqFileWithoutPasswordIsRefused() throws Exception
	{
		File servers = tmp.newFolder("servers");
		// A single encrypted line with only the user, so the reader finds no password line and
		// must throw.
		Files.write(new File(servers, "RabbitMQ_SEC_Srv.cfg").toPath(),
				(EncryptDecrypt.encryptString("onlyuser") + "\n").getBytes(StandardCharsets.UTF_8));
		try
		{
			RabbitMQCredentialsReader.getRabbitMQCredentials();
			fail("a file with the user alone has no password");
		}
		catch (EncryptionException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("no user and password"));
		}
	}

	@Test
	public void blankPasswordIsNotWritten() throws Exception
	{
		try
		{
			RabbitMQCredentialsWriter.setRabbitMQCredentials("rabbit", " ");
			fail("the readers could not split a blank password off");
		}
		catch (EncryptionException e)
		{
			// The refused write must leave no file behind for the readers to find.
			assertFalse(new File(tmp.getRoot(), "servers/RabbitMQ_SEC_Srv.cfg").exists());
		}
	}
}
