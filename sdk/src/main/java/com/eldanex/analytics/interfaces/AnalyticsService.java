/*
 * Declares the analytics operations that clients call remotely. They read and replace the
 * configured events, metadata fields, reporting configuration, tenant id and data agent record,
 * fetch an analytics session, and record processed fields. Every method takes the caller's
 * SecuritySession and reports failure through BaseTeamsException, so callers need a session before
 * any call.
 */
package com.eldanex.analytics.interfaces;

import com.eldanex.analytics.AnalyticsDataAgentInfo;
import com.eldanex.analytics.AnalyticsEvent;
import com.eldanex.analytics.AnalyticsMetadataField;
import com.eldanex.analytics.AnalyticsReportingConfiguration;
import com.eldanex.analytics.AnalyticsSession;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Remote business interface of AnalyticsBean (the methods it offers to clients).
 */
public interface AnalyticsService
{
	List<AnalyticsEvent> retrieveConfiguredEvents(boolean includeLegacyEvents, SecuritySession session) throws BaseTeamsException;

	void updateConfiguredEvents(List<AnalyticsEvent> eventList, SecuritySession session) throws BaseTeamsException;

	List<AnalyticsMetadataField> retrieveConfiguredMetadataFields(SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes plain MetadataField objects, while the matching retrieve returns
	 * AnalyticsMetadataField, so a read result is not the same list type this method accepts.
	 */
	void updateConfiguredMetadataFields(List<MetadataField> fieldList, SecuritySession session) throws BaseTeamsException;

	AnalyticsReportingConfiguration retrieveAnalyticsReportingConfiguration(SecuritySession session) throws BaseTeamsException;

	void updateAnalyticsReportingConfiguration(AnalyticsReportingConfiguration config, SecuritySession session) throws BaseTeamsException;

	String retrieveTenantId(SecuritySession session) throws BaseTeamsException;

	void updateTenantId(String newTenantId, SecuritySession session) throws BaseTeamsException;

	/**
	 * The tenant id is passed in explicitly here, while retrieveTenantId and updateTenantId work
	 * through the session alone.
	 */
	AnalyticsDataAgentInfo retrieveDataAgentConfiguration(String tenantId, SecuritySession session) throws BaseTeamsException;

	void updateDataAgentConfiguration(AnalyticsDataAgentInfo info, SecuritySession session) throws BaseTeamsException;

	AnalyticsSession retrieveAnalyticsSession(SecuritySession session) throws BaseTeamsException;

	void updateProcessedMetadataFields(List<TeamsIdentifier> newlyProcessedFieldIdList, SecuritySession session) throws BaseTeamsException;
}
