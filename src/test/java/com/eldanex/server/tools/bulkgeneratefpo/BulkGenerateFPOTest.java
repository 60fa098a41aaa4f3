package com.eldanex.server.tools.bulkgeneratefpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The FPO generator refuses to run, before logging in, while the IMAGE.FPO.FPO_GENERATION setting is
 * not ON (its shipped value is OFF).
 */
public class BulkGenerateFPOTest
{
	@Test
	public void refusesWhileFpoGenerationIsOff()
	{
		try
		{
			new BulkGenerateFPO().process("tsuper", "secret", System.getProperty("java.io.tmpdir"),
					new TeamsIdentifier("ELDANEX.CONTENT.FILESYSTEM"));
			fail("the tool ran with FPO generation off");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.common.invalid-configuration", e.getMessageId());
		}
	}
}
