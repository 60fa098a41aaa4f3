package com.eldanex.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * The category assigner logs in through the deployed server (scripts/start.sh) first; without a
 * licence the server refuses the login and the tool stops with that refusal.
 */
public class RandomCategoryAssignerTest
{
	@Test
	public void loginIsRefusedByTheLicenceCheck()
	{
		try
		{
			new RandomCategoryAssigner().process("tsuper", "secret", "categories.xml");
			fail("the login was not refused");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.license.not.found", e.getMessageId());
		}
	}
}
