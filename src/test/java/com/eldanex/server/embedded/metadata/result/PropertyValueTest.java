package com.eldanex.server.embedded.metadata.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * The embedded metadata of a transformation response is read into a scalar, list or record list
 * property by the shape of each value, as DefaultEmbeddedMetadataService reads it.
 */
public class PropertyValueTest
{
	@Test
	public void eachPropertyTakesTheKindItsValueHas() throws Exception
	{
		String json = "[{\"name\":\"XMP-dc:x\",\"metadataProperties\":{\"properties\":{"
				+ "\"Title\":\"Sunset\",\"Subject\":[\"sea\",\"sky\"],\"Contact\":[{\"City\":\"Paris\"}]}}}]";
		List<GroupProperties> groups = new ObjectMapper().readValue(json,
				TypeFactory.defaultInstance().constructCollectionType(List.class, GroupProperties.class));

		MetadataProperties properties = groups.get(0).getMetadataProperties();
		assertEquals("Sunset", ((ScalarPropertyValue) properties.getProperties().get("Title")).getValue());
		assertEquals(2, ((ListPropertyValue) properties.getProperties().get("Subject")).getValue().size());
		RecordListPropertyValue contact = (RecordListPropertyValue) properties.getProperties().get("Contact");
		assertEquals("Paris", contact.getValue().get(0).getFields().get("City"));
		assertTrue(PropertyValue.fromJson(null) instanceof ScalarPropertyValue);
	}
}
