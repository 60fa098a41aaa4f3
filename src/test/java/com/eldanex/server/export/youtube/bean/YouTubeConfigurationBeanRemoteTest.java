/*
 * Checks how YouTubeConfigurationBean maps YouTube delivery transformer instances to saved
 * credentials on the deployed server. The test registers a new export job transformer through
 * TransformerBean and adds two named instances. It then follows them through the bean's unmapped
 * list, which unmapped narrows to this run's suffix so instances from other runs do not count.
 * Saving credentials for the first instance takes it off the unmapped list and puts it into the
 * mapping info. Deleting that mapping makes both instances unmapped again.
 */
package com.eldanex.server.export.youtube.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.youtube.YouTubeAuthCredentials;
import com.eldanex.export.youtube.interfaces.YouTubeConfigurationService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.interfaces.TransformerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * YouTubeConfigurationBean on the deployed server: of two instances of a YouTube delivery
 * transformer, the one whose credentials are saved is mapped and the other stays unmapped until
 * the mapping is deleted; a mapping of no transformer cannot be deleted.
 */
public class YouTubeConfigurationBeanRemoteTest
{
	@Test
	public void credentialsMapYouTubeTransformerInstances() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		YouTubeConfigurationService bean = DeployedServer.bean("YouTubeConfigurationBean", YouTubeConfigurationService.class);
		TransformerService transformers = DeployedServer.bean("TransformerBean", TransformerService.class);
		// The nanoTime suffix makes the transformer id and the instance names unique to this run,
		// and unmapped filters on it.
		String unique = Long.toString(System.nanoTime());
		TransformerInfo info = new TransformerInfo();
		info.setId(new TeamsIdentifier("TEST.YOUTUBE." + unique));
		info.setName("youtube-" + unique);
		info.setImplementationClass("com.eldanex.server.transformer.impl.DelivertoYouTubeExportJobTransformer");
		info.setExportJobTransformer(true);
		TeamsIdentifier transformerId = transformers.addTransformerInfo(info, session).getId();
		List<String> instanceIds = new ArrayList<String>();
		for (String name : new String[] { "channel-a-" + unique, "channel-b-" + unique })
		{
			TransformerInstance instance = new TransformerInstance();
			instance.setTransformerId(transformerId);
			instance.setName(name);
			instanceIds.add(transformers.addTransformerInstance(instance, session).asString());
		}
		// The expected list is in insertion order, which matches name order here because channel-a
		// precedes channel-b.
		assertEquals(instanceIds, unmapped(bean, unique, session));

		YouTubeAuthCredentials credentials = new YouTubeAuthCredentials();
		// Only the instance id is set on the credentials before they are saved.
		credentials.setTransformerInstanceId(new TeamsIdentifier(instanceIds.get(0)));
		bean.saveYouTubeAuthCredentials(credentials, session);

		// subList(1, 2) is a list holding just the second instance's id.
		assertEquals(instanceIds.subList(1, 2), unmapped(bean, unique, session));
		boolean mapped = false;
		for (YouTubeAuthCredentials stored : bean.retrieveYouTubeMappingInfo(session))
		{
			// OR-accumulates the flag, so it is set if any stored mapping belongs to the first
			// instance.
			mapped |= stored.getTransformerInstanceId().asString().equals(instanceIds.get(0));
		}
		assertTrue(mapped);

		assertTrue(bean.deleteYouTubeMappingInfo(new TeamsIdentifier(instanceIds.get(0)), session));
		assertEquals(instanceIds, unmapped(bean, unique, session));
		try
		{
			bean.deleteYouTubeMappingInfo(null, session);
			fail("a mapping of no transformer was deleted");
		}
		catch (BaseTeamsException e)
		{
			// Parameter YouTube Transformer Id cannot be null
		}
	}

	/** The unmapped instances of this test (their ids), in name order; the rows are String[] (id, name). */
	private static List<String> unmapped(YouTubeConfigurationService bean, String unique, SecuritySession session) throws BaseTeamsException
	{
		List<String> ids = new ArrayList<String>();
		for (String[] row : bean.retrieveUnmappedYouTubeTransformerName(session))
		{
			// The suffix match drops instances of other runs or tests; row[0] is the id that is
			// collected.
			if (row[1].endsWith(unique))
			{
				ids.add(row[0]);
			}
		}
		return ids;
	}
}
