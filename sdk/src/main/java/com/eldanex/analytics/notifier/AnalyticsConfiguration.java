package com.eldanex.analytics.notifier;

import com.eldanex.analytics.AnalyticsDataAgentInfo;
import com.eldanex.analytics.AnalyticsEvent;
import com.eldanex.analytics.AnalyticsMetadataField;
import com.eldanex.analytics.AnalyticsReportingConfiguration;
import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What an analytics notifier reports: the reporting settings, the data collector's info, and the
 * events and metadata fields configured to be reported, with lookup sets of their ids.
 */
public class AnalyticsConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The reporting settings (data collector host, port, tenant id). */
	protected AnalyticsReportingConfiguration _config;
	/** The data collector's info for the tenant. */
	protected AnalyticsDataAgentInfo _info;
	/** The metadata fields configured to be reported. */
	protected List<AnalyticsMetadataField> _fieldList;
	/** The events configured to be reported. */
	protected List<AnalyticsEvent> _eventList;
	/** Ids of the enabled events of _eventList. */
	protected Set<TeamsIdentifier> _eventIdSet = new HashSet<TeamsIdentifier>();
	/** Ids of the fields of _fieldList. */
	protected Set<String> _fieldIdSet = new HashSet<String>();

	/**
	 * Rebuilds the id lookup sets from the event and field lists.
	 */
	protected void generateLookupSets()
	{
		Set<TeamsIdentifier> eventIds = new HashSet<TeamsIdentifier>();
		if (_eventList != null)
		{
			for (AnalyticsEvent event : _eventList)
			{
				if (event != null && event.isEnabled() && event.getEventId() != null)
				{
					eventIds.add(event.getEventId());
				}
			}
		}
		Set<String> fieldIds = new HashSet<String>();
		if (_fieldList != null)
		{
			for (AnalyticsMetadataField field : _fieldList)
			{
				if (field != null && field.getFieldId() != null)
				{
					fieldIds.add(field.getFieldId());
				}
			}
		}
		_eventIdSet = eventIds;
		_fieldIdSet = fieldIds;
	}

	/** True when the event is one to report. */
	public boolean containsEvent(TeamsIdentifier eventId)
	{
		return eventId != null && _eventIdSet.contains(eventId);
	}

	/** True when the metadata field is one to report. */
	public boolean containsMetadataField(String fieldId)
	{
		return fieldId != null && _fieldIdSet.contains(fieldId);
	}

	/** The tenant id of the reporting settings, null before they are loaded. */
	public String getTenantId()
	{
		return _config == null ? null : _config.getTenantId();
	}
}
