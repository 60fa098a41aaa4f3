package com.eldanex.server.export.transformer;

import static org.junit.Assert.assertFalse;

import com.eldanex.export.ExportList;
import com.eldanex.transformer.TransformerArgument;

import java.util.Collections;

import org.junit.Test;

/**
 * The video delivery reads its destination from the delivery profile named by its first argument; a profile that the
 * profiles do not hold fails the delivery.
 */
public class VideoDeliveryTransformerTest
{
	@Test
	public void anUnknownProfileFailsTheDelivery() throws Exception
	{
		TransformerArgument profile = new TransformerArgument();
		profile.setArgumentOption("none");

		assertFalse(new VideoDeliveryTransformer().transformJobContent(Collections.emptyList(), Collections.emptyList(), null, null,
				Collections.singletonList(profile), new ExportList("videos", false, null, null), null).isTransformationSuccessful());
	}
}
