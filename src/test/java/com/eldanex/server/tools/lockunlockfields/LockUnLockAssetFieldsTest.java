package com.eldanex.server.tools.lockunlockfields;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The field locking tool logs in through the deployed server (scripts/start.sh) before it reads its
 * file; without a licence the server refuses the root administrator's login and the tool reports it.
 */
public class LockUnLockAssetFieldsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loginIsRefusedByTheLicenceCheck() throws Exception
	{
		File xml = tmp.newFile("fields.xml");
		Files.write(xml.toPath(), "<Assets/>".getBytes("UTF-8"));
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream saved = System.err;
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try
		{
			new LockUnLockAssetFields().process("tsuper", "secret", xml.getPath());
		}
		finally
		{
			System.setErr(saved);
		}
		assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("[message.error.license.not.found]"));
	}
}
