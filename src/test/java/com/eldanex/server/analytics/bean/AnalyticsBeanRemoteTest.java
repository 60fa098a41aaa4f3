package com.eldanex.server.analytics.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.analytics.AnalyticsDataAgentInfo;
import com.eldanex.analytics.AnalyticsEvent;
import com.eldanex.analytics.AnalyticsReportingConfiguration;
import com.eldanex.analytics.interfaces.AnalyticsService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * AnalyticsBean on the deployed server through its remote interface (AnalyticsService), with the
 * internal session: the reporting configuration is read from its settings (collection OFF), the
 * configured events from OTMM_ANALYTICS_EVENTS; a configuration that turns collection on without a data
 * collector port is refused; one stored with another iHub address, metadata choice and tenant id is
 * read back so (the tenant id is the OTMM_TENANT row that CreateTenantId writes at installation,
 * scripts/start.sh). A seeded event is enabled and disabled again; the data agent's record of a tenant
 * is stored and found by the tenant id.
 */
public class AnalyticsBeanRemoteTest
{
	@Test
	public void reportingConfigurationIsReadAndCheckedBeforeItIsStored() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		AnalyticsService bean = DeployedServer.bean("AnalyticsBean", AnalyticsService.class);
		AnalyticsReportingConfiguration config = new AnalyticsReportingConfiguration();
		config.setTenantId("tenant-" + System.nanoTime());
		config.setDataCollectorHostname("collector");
		config.setDataCollectorPort(0);
		config.enable();
		try
		{
			bean.updateAnalyticsReportingConfiguration(config, session);
			fail("a data collector without a port was stored");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid Data Collector port"));
		}
		AnalyticsReportingConfiguration stored = bean.retrieveAnalyticsReportingConfiguration(session);
		assertFalse(stored.isEnabled());
		assertNotNull(bean.retrieveConfiguredEvents(false, session));

		String tenant = "tenant-" + System.nanoTime();
		stored.setTenantId(tenant);
		stored.setIhubUrl("http://ihub/" + tenant);
		stored.setCustomMetadataOnly(!stored.isCustomMetadataOnly());
		bean.updateAnalyticsReportingConfiguration(stored, session);
		AnalyticsReportingConfiguration read = bean.retrieveAnalyticsReportingConfiguration(session);
		assertEquals(tenant, bean.retrieveTenantId(session));
		assertEquals("http://ihub/" + tenant, read.getIhubUrl());
		assertEquals(stored.isCustomMetadataOnly(), read.isCustomMetadataOnly());
		assertFalse(read.isEnabled());
	}

	private static AnalyticsEvent event(List<AnalyticsEvent> events, String id)
	{
		for (AnalyticsEvent event : events)
		{
			if (id.equals(event.getEventId().asString()))
				return event;
		}
		return null;
	}

	@Test
	public void configuredEventsAreEnabledAndDisabled() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		AnalyticsService bean = DeployedServer.bean("AnalyticsBean", AnalyticsService.class);
		AnalyticsEvent login = event(bean.retrieveConfiguredEvents(true, session), "USER_LOGIN");
		boolean enabled = login.isEnabled();
		login.setEnabled(!enabled);
		bean.updateConfiguredEvents(Arrays.asList(login), session);
		assertEquals(!enabled, event(bean.retrieveConfiguredEvents(false, session), "USER_LOGIN").isEnabled());
		login.setEnabled(enabled);
		bean.updateConfiguredEvents(Arrays.asList(login), session);
		assertEquals(enabled, event(bean.retrieveConfiguredEvents(true, session), "USER_LOGIN").isEnabled());
	}

	@Test
	public void theDataAgentRecordOfATenantIsStored() throws BaseTeamsException
	{
		SecuritySession session = DeployedServer.session();
		AnalyticsService bean = DeployedServer.bean("AnalyticsBean", AnalyticsService.class);
		String tenant = "agent-" + System.nanoTime();
		assertNull(bean.retrieveDataAgentConfiguration(tenant, session));
		AnalyticsDataAgentInfo info = new AnalyticsDataAgentInfo();
		info.setTenantId(tenant);
		bean.updateDataAgentConfiguration(info, session);
		assertEquals(tenant, bean.retrieveDataAgentConfiguration(tenant, session).getTenantId());
	}
}
