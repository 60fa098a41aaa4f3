package com.eldanex.server.log;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The server log's main prints its example asset security, security policy and user group log
 * messages, each with its state document.
 */
public class ServerLogTest
{
	@Test
	public void mainPrintsTheExampleMessagesOfEachKind() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			ServerLog.main(new String[0]);
		}
		finally
		{
			System.setOut(saved);
		}
		String text = out.toString("UTF-8");
		assertTrue(text, text.contains("Log AssetSecurityLogMessage - assetId [1], policyId [1], action [AddAsset]"));
		assertTrue(text, text.contains("Log SecurityPolicyLogMessage - "));
		assertTrue(text, text.contains("Log UserGroupLogMessage - "));
		assertTrue(text, text.contains("Test complete."));
	}
}
