package com.eldanex.server.workflow.legacy.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;

import org.junit.Test;

/**
 * The legacy workflow bean's subscription check needs both the participant and the asset.
 */
public class LegacyWorkflowTasksTest
{
	@Test
	public void subscriptionCheckNeedsTheAsset()
	{
		try
		{
			new LegacyIsSubscribedTask("1001", null).execute(null, null);
			fail("a subscription was checked without an asset");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("assetId", e.getData().get("ParameterName"));
		}
	}
}
