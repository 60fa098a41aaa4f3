package com.eldanex.server.tools.exif;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.eldanex.embedded.metadata.EmbeddedMetadataElement;

/**
 * exiftool's grouped JSON ("-struct -j -g") as extractMetadata reads it: a tag per group, list values
 * as lists, struct fields as maps under "tag field", plain top-level values without a group.
 */
public class ExifEmbeddedMetadataServiceTest
{
	@Test
	public void groupedExiftoolOutputBecomesElements()
	{
		String json = "[{\"SourceFile\":\"/in/a.jpg\",\"IPTC\":{\"Keywords\":[\"alpha\",\"beta\"]},"
				+ "\"XMP\":{\"Title\":\"Harbour\",\"RegionInfo\":{\"RegionList\":[{\"Name\":\"Ann\",\"Type\":\"Face\"}]}}}]";
		Map<String, EmbeddedMetadataElement> byTag = new HashMap<String, EmbeddedMetadataElement>();
		for (EmbeddedMetadataElement e : new ExifEmbeddedMetadataService().retrieveEmbeddedMetadata(json))
			byTag.put(e.getTagName(), e);

		assertEquals(null, byTag.get("SourceFile").getGroupName());
		assertEquals(Arrays.asList("alpha", "beta"), byTag.get("Keywords").getTagValue());
		assertEquals("IPTC", byTag.get("Keywords").getGroupName());
		assertEquals("Harbour", byTag.get("Title").getTagValue());
		List<?> regions = (List<?>) byTag.get("RegionInfo RegionList").getTagValue();
		assertEquals("Ann", ((Map<?, ?>) regions.get(0)).get("Name"));
	}

	@Test
	public void nestedListsOfSeveralStructsAreAllKept()
	{
		String json = "[{\"XMP\":{\"RegionInfo\":{\"RegionList\":[{\"Name\":\"Ann\",\"Keys\":[\"a\",\"b\"]},"
				+ "{\"Name\":\"Bo\",\"Keys\":[\"c\"]}]}}}]";
		Map<String, EmbeddedMetadataElement> byTag = new HashMap<String, EmbeddedMetadataElement>();
		for (EmbeddedMetadataElement e : new ExifEmbeddedMetadataService().retrieveEmbeddedMetadata(json))
			byTag.put(e.getTagName(), e);

		assertEquals(Arrays.asList("a", "b", "c"), byTag.get("RegionInfo RegionList Keys").getTagValue());
	}
}
