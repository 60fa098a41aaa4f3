package com.eldanex.event.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.eldanex.common.NameValue;

/**
 * An event's data items survive the XML content of the event log, old values of edits included;
 * unreadable content gives no items.
 */
public class EventUtilsXmlContentTest
{
	@Test
	public void dataItemsWithOldValuesRoundTrip()
	{
		NameValue edit = new NameValue("MetadataField Display Value", "new <value> & more");
		edit.setOldValue("old");
		NameValue[] read = EventUtils.extractAttributesFromEventXmlContent(
				EventUtils.createXmlContent(new NameValue[] { new NameValue("MetadataField Id", "ELDANEX.FIELD.ASSET NAME"), edit }));
		assertEquals(2, read.length);
		assertEquals("ELDANEX.FIELD.ASSET NAME", read[0].getValue());
		assertNull(read[0].getOldValue());
		assertEquals("new <value> & more", read[1].getValue());
		assertEquals("old", read[1].getOldValue());
	}

	@Test
	public void unreadableContentGivesNoItems()
	{
		assertNull(EventUtils.extractAttributesFromEventXmlContent("<not closed"));
	}
}
