/*
 * Exercises the watermark template service in one test: create, list, update, read back, refuse a
 * duplicate name and delete. A per-run suffix ensures only this run's templates are counted.
 */
package com.weldero.server.watermark.template.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.weldero.watermark.template.WatermarkTemplate;
import com.weldero.watermark.template.interfaces.WatermarkTemplateService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * WatermarkTemplateBean on the deployed server: two templates are created and listed, one is
 * updated and read back, a template of a name already taken is refused, and a deleted template
 * is no longer listed.
 */
public class WatermarkTemplateBeanRemoteTest
{
	@Test
	public void watermarkTemplatesAreCreatedUpdatedAndDeleted() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		WatermarkTemplateService bean = DeployedServer.bean("WatermarkTemplateBean", WatermarkTemplateService.class);
		// The suffix separates this run's templates from any already stored; templatesNamed
		// filters on it.
		String unique = Long.toString(System.nanoTime());
		for (String name : new String[] { "draft-" + unique, "confidential-" + unique })
		{
			// Both templates start with the same text and the fixed settings from template.
			bean.createWatermarkTemplate(template(name, "DRAFT"), session);
		}
		Map<String, WatermarkTemplate> stored = templatesNamed(bean, unique, session);
		// Exactly two templates carry the suffix, keyed by name.
		assertEquals(2, stored.size());

		WatermarkTemplate confidential = stored.get("confidential-" + unique);
		confidential.setWatermarkText("CONFIDENTIAL");
		confidential.setRotation(45);
		bean.updateWatermarkTemplate(confidential, session);
		// Reading back by id shows the update was stored, not only changed on the local object.
		WatermarkTemplate read = bean.retriveWatermarkTemplateById(confidential.getId(), session);
		assertEquals("CONFIDENTIAL", read.getWatermarkText());
		// getRotation returns an Integer, so the expected value is boxed for assertEquals.
		assertEquals(Integer.valueOf(45), read.getRotation());

		try
		{
			// The name is reused with different text; the refusal is matched by its error code.
			bean.createWatermarkTemplate(template("draft-" + unique, "AGAIN"), session);
			fail("a second template of the same name was created");
		}
		catch (BaseTeamsException e)
		{
			assertEquals(ErrorCode.WATERMARK_TEMPLATE.ERROR_DUPLICATE_WATERMARK_TEMPLATE_NAME, e.getErrorCode());
		}

		TeamsNumberIdentifier draftId = stored.get("draft-" + unique).getId();
		bean.deleteWatermarkTemplate(draftId, session);
		// After the draft is deleted, only the confidential template remains with the suffix.
		assertEquals(1, templatesNamed(bean, unique, session).size());
	}

	private static WatermarkTemplate template(String name, String text)
	{
		WatermarkTemplate template = new WatermarkTemplate();
		template.setName(name);
		template.setWatermarkText(text);
		template.setTextColour("#FF0000");
		template.setPosition("CENTER");
		template.setRotation(0);
		return template;
	}

	/**
	 * Keeps the templates whose names end with the suffix, keyed by name.
	 */
	private static Map<String, WatermarkTemplate> templatesNamed(WatermarkTemplateService bean, String unique, SecuritySession session) throws BaseTeamsException
	{
		Map<String, WatermarkTemplate> templates = new HashMap<String, WatermarkTemplate>();
		for (WatermarkTemplate template : bean.retrieveAllWatermarkTemplates(session))
		{
			if (template.getName().endsWith(unique))
			{
				templates.put(template.getName(), template);
			}
		}
		return templates;
	}
}
