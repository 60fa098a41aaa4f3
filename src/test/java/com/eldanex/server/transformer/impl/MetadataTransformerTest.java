/*
 * Feeds MetadataTransformer.retrieveMetadata a list of mapping configurations and a list of
 * extracted tags, then checks the returned map, keyed by field id. A single call covers five
 * mappings: one qualified by group, one with a lowercase type and identifier and no group, and one
 * selecting a structure member by a two-word identifier. The other two name a tag that is absent
 * and use the REGEX type.
 */
package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.EmbeddedMetadataElement;

/**
 * Which embedded tag fills which field on import: an EMBEDDED mapping names its tag (in any case) in a
 * group, or without a group takes the tag wherever it stands; a list of structures becomes one list per
 * member ("tag member"); REGEX mappings fill nothing.
 */
public class MetadataTransformerTest
{
	/**
	 * Builds one extracted tag. Its value may be a plain string or, as for Contact, a list of
	 * maps.
	 */
	private static EmbeddedMetadataElement tag(String group, String name, Object value)
	{
		EmbeddedMetadataElement element = new EmbeddedMetadataElement();
		element.setGroupName(group);
		element.setTagName(name);
		element.setTagValue(value);
		return element;
	}

	private static EmbeddedMetadataConfiguration mapping(String type, String group, String identifier, String fieldId)
	{
		EmbeddedMetadataConfiguration configuration = new EmbeddedMetadataConfiguration();
		configuration.setMappingType(type);
		configuration.setGroupName(group);
		configuration.setIdentifier(identifier);
		configuration.setFieldId(fieldId);
		return configuration;
	}

	@Test
	public void embeddedMappingsPickTheirTagsAndRegExMappingsFillNothing() throws Exception
	{
		// Alice has no Role, so her place in the member list is expected to hold null rather than
		// be dropped.
		Map<String, Object> alice = new HashMap<String, Object>();
		alice.put("Name", "Alice");
		Map<String, Object> bob = new HashMap<String, Object>();
		bob.put("Name", "Bob");
		bob.put("Role", "Editor");
		List<EmbeddedMetadataElement> tags = Arrays.asList(
			tag("IPTC", "Headline", "Harbour at dawn"),
			tag("XMP", "Headline", "other headline"),
			tag("EXIF", "Make", "Acme"),
			tag("XMP", "Contact", Arrays.asList(alice, bob)));

		Map<String, Object> values = new MetadataTransformer().retrieveMetadata(Arrays.asList(
			mapping("EMBEDDED", "IPTC", "HEADLINE", "F.HEADLINE"),
			mapping("embedded", null, "make", "F.MAKE"),
			mapping("EMBEDDED", "XMP", "Contact Role", "F.ROLE"),
			mapping("EMBEDDED", "EXIF", "Model", "F.MODEL"),
			mapping("REGEX", "IPTC", "Headline", "F.REGEX")), tags);

		assertEquals("Harbour at dawn", values.get("F.HEADLINE"));
		assertEquals("Acme", values.get("F.MAKE"));
		assertEquals(Arrays.asList(null, "Editor"), values.get("F.ROLE"));
		assertFalse(values.containsKey("F.MODEL"));
		assertFalse(values.containsKey("F.REGEX"));
		// Three keys remain (headline, make and role), since the missing tag and the REGEX mapping
		// add nothing.
		assertEquals(3, values.size());
	}
}
