package com.eldanex.server.embedded.metadata.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.embedded.metadata.EmbeddedMetadataService;
import com.eldanex.server.embedded.metadata.ExifEmbeddedMetadataService;

/**
 * The embedded metadata service that the metadata transformers get: by default the server's exiftool
 * service, which reads (for the older EmbeddedMetadataTransformer) and writes (for WriteMetadataTransformer);
 * a configured class that can only read is refused.
 */
public class EmbeddedMetadataFactoryTest
{
	@Test
	public void defaultServiceReadsAndWritesForBothTransformerGenerations() throws Exception
	{
		EmbeddedMetadataService service = EmbeddedMetadataFactory.getInstance().getEmbeddedMetadataService();

		assertTrue(service.getClass().getName(), service instanceof ExifEmbeddedMetadataService);
		assertTrue(service instanceof com.eldanex.embedded.metadata.EmbeddedMetadataService);
	}

	@Test
	public void configuredServiceThatOnlyReadsIsRefused()
	{
		EmbeddedMetadataFactory factory = new EmbeddedMetadataFactory()
		{
			@Override
			protected String getEmbeddedMetadataServiceClassName()
			{
				return "com.eldanex.server.tools.exif.ExifEmbeddedMetadataService";
			}
		};
		try
		{
			factory.getEmbeddedMetadataService();
			fail("a service without writeMetadata was handed out");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.transformer.must-implement-embeddedmetadataservice", e.getMessageId());
		}
	}
}
