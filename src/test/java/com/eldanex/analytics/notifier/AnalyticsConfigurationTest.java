/*
 * Fills an AnalyticsConfiguration's event and field lists directly, builds its lookup sets, then
 * checks which event ids and metadata field ids the configuration reports as contained.
 */
package com.eldanex.analytics.notifier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.eldanex.analytics.AnalyticsEvent;
import com.eldanex.analytics.AnalyticsMetadataField;
import com.eldanex.entity.TeamsIdentifier;

/**
 * Tests of the lookup sets: only enabled events and the configured fields are reported.
 */
public class AnalyticsConfigurationTest
{
	@Test
	public void lookupSetsHoldEnabledEventsAndConfiguredFields()
	{
		AnalyticsConfiguration config = new AnalyticsConfiguration();
		// The lists are assigned straight to the fields, so generateLookupSets must run before the
		// contains checks. One event is enabled and one disabled, to show that only enabled events
		// enter the set.
		config._eventList = Arrays.asList(event("ASSET_CREATED", true), event("ASSET_DELETED", false));
		AnalyticsMetadataField field = new AnalyticsMetadataField();
		field.setFieldId("ARTESIA.FIELD.ASSET NAME");
		config._fieldList = Arrays.asList(field);

		config.generateLookupSets();

		// The event is found through a new identifier of equal value, not the instance it was
		// built with.
		assertTrue(config.containsEvent(new TeamsIdentifier("ASSET_CREATED")));
		assertFalse(config.containsEvent(new TeamsIdentifier("ASSET_DELETED")));
		assertTrue(config.containsMetadataField("ARTESIA.FIELD.ASSET NAME"));
		// A field id that is not in the configured list is reported absent.
		assertFalse(config.containsMetadataField("ARTESIA.FIELD.OTHER"));
	}

	private static AnalyticsEvent event(String id, boolean enabled)
	{
		AnalyticsEvent event = new AnalyticsEvent();
		event.setEventId(new TeamsIdentifier(id));
		event.setEnabled(enabled);
		return event;
	}
}
