/*
 * Registers a named location transformer, then adds two delivery templates on it through the bean
 * and keeps their ids in order. The helper at the end lists every template descriptor on the
 * server and keeps only this run's templates, picked out by the shared suffix. After the first
 * template is deleted, only the second one should remain, and deleting the first again must throw.
 */
package com.eldanex.server.export.template.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportJob;
import com.eldanex.export.interfaces.ExportTemplateService;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.export.templates.DeliveryTemplateDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.interfaces.TransformerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * ExportTemplateBean on the deployed server: two delivery templates of a named location
 * transformer are listed; one is deleted and is no longer listed, and deleting it again fails.
 */
public class ExportTemplateBeanRemoteTest
{
	@Test
	public void deliveryTemplatesAreAddedListedAndDeleted() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ExportTemplateService bean = DeployedServer.bean("ExportTemplateBean", ExportTemplateService.class);
		// One nanoTime suffix goes on the transformer id and name and on both template names, so
		// templatesNamed can ignore templates left by other runs.
		String unique = Long.toString(System.nanoTime());
		TransformerInfo transformer = new TransformerInfo();
		transformer.setId(new TeamsIdentifier("TEST.DELIVERY." + unique));
		transformer.setName("delivery-" + unique);
		transformer.setImplementationClass("com.eldanex.server.transformer.impl.ConvertToAsciiTransformer");
		transformer.setNamedLocationTransformer(true);
		// The templates hang on the id returned here rather than on the one set at 541.
		TeamsIdentifier transformerId = DeployedServer.bean("TransformerBean", TransformerService.class).addTransformerInfo(transformer, session).getId();
		List<TeamsIdentifier> ids = new ArrayList<TeamsIdentifier>();
		for (String name : new String[] { "first-" + unique, "second-" + unique })
		{
			DeliveryTemplate template = new DeliveryTemplate();
			template.setTransformerId(transformerId);
			template.setName(name);
			// Each add returns the new template's id, so ids.get(0) is always the "first-"
			// template.
			ids.add(bean.addDeliveryTemplate(template, session));
		}
		assertEquals(2, templatesNamed(bean, unique, session).size());

		bean.deleteDeliveryTemplate(ids.get(0), session);

		// subList(1, 2) is a one-element list holding only the second template's id.
		assertEquals(ids.subList(1, 2), templatesNamed(bean, unique, session));
		try
		{
			bean.deleteDeliveryTemplate(ids.get(0), session);
			fail("a deleted delivery template was deleted again");
		}
		catch (BaseTeamsException e)
		{
			// no such transformer instance
		}
	}

	private static List<TeamsIdentifier> templatesNamed(ExportTemplateService bean, String unique, SecuritySession session) throws BaseTeamsException
	{
		List<TeamsIdentifier> ids = new ArrayList<TeamsIdentifier>();
		// A blank ExportJob is passed as the listing argument. Only names are compared, so both
		// "first-" and "second-" templates match.
		for (DeliveryTemplateDescriptor descriptor : bean.retrieveDeliveryTemplateDescriptors(new ExportJob(), session))
		{
			if (descriptor.getName().endsWith(unique))
			{
				ids.add(descriptor.getId());
			}
		}
		return ids;
	}
}
