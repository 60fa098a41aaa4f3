package com.eldanex.server.transformer.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceCriteria;
import com.eldanex.transformer.TransformerInstanceSortOptions;
import com.eldanex.transformer.interfaces.TransformerService;
import com.weldero.common.SortOrder;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * TransformerBean on the deployed server: a transformer with two instances, read back by criteria
 * (the transformer's instances, sorted by name); an instance without its transformer is refused.
 */
public class TransformerBeanRemoteTest
{
	@Test
	public void instancesOfATransformerAreRetrievedByCriteria() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TransformerService bean = DeployedServer.bean("TransformerBean", TransformerService.class);
		String unique = Long.toString(System.nanoTime());
		TransformerInfo info = new TransformerInfo();
		info.setId(new TeamsIdentifier("TEST.TRANSFORMER." + unique));
		info.setName("transformer-" + unique);
		info.setImplementationClass("com.eldanex.server.transformer.impl.ConvertToAsciiTransformer");
		info.setExportTransformer(true);
		TeamsIdentifier transformerId = bean.addTransformerInfo(info, session).getId();
		for (String name : new String[] { "b-" + unique, "a-" + unique })
		{
			TransformerInstance instance = new TransformerInstance();
			instance.setTransformerId(transformerId);
			instance.setName(name);
			bean.addTransformerInstance(instance, session);
		}

		TransformerInstanceSortOptions byName = new TransformerInstanceSortOptions();
		byName.setSortBy(TransformerInstanceSortOptions.SORT_BY.NAME);
		byName.setSortOrder(SortOrder.ASCENDING);
		List<TransformerInstance> instances = bean.retrieveTransformerInstanceByCriteria(new TransformerInstanceCriteria(
				TransformerInstanceCriteria.RetrivalCriteria.TRANSFORMER_ID, transformerId, Arrays.asList(byName)), session);

		assertEquals(2, instances.size());
		assertEquals("a-" + unique, instances.get(0).getName());
		assertEquals("b-" + unique, instances.get(1).getName());

		TransformerInstance orphan = new TransformerInstance();
		orphan.setName("orphan-" + unique);
		try
		{
			bean.addTransformerInstance(orphan, session);
			fail("an instance without a transformer was stored");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("TRANSFORM_MUST_BE_DEFINED", e.getMessageId());
		}
	}
}
