/*
 * Two tests on the deployed TransformerBean, each creating its own transformer under a
 * nanoTime-based id and name. The first adds two instances in reverse name order and reads them
 * back by transformer id with an ascending name sort, so the sort, not the insertion order,
 * decides the result; it then tries to store an instance with no transformer. The second adds one
 * argument whose data type, option type and display are picked by name from the server's own
 * lists. It reads the transformer back to check the stored argument and its number, and a null
 * argument must throw.
 */
package com.eldanex.server.transformer.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceCriteria;
import com.eldanex.transformer.TransformerInstanceSortOptions;
import com.eldanex.transformer.interfaces.TransformerService;
import com.weldero.common.SortOrder;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * TransformerBean on the deployed server: a transformer with two instances, read back by criteria
 * (the transformer's instances, sorted by name); an instance without its transformer is refused. A download transformer
 * is given an argument of the shipped data type, option type and display; no argument is refused.
 */
public class TransformerBeanRemoteTest
{
	@Test
	public void instancesOfATransformerAreRetrievedByCriteria() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TransformerService bean = DeployedServer.bean("TransformerBean", TransformerService.class);
		// The unique suffix keeps the transformer id and the instance names new on each run.
		String unique = Long.toString(System.nanoTime());
		TransformerInfo info = new TransformerInfo();
		info.setId(new TeamsIdentifier("TEST.TRANSFORMER." + unique));
		info.setName("transformer-" + unique);
		info.setImplementationClass("com.eldanex.server.transformer.impl.ConvertToAsciiTransformer");
		info.setExportTransformer(true);
		TeamsIdentifier transformerId = bean.addTransformerInfo(info, session).getId();
		// b is added before a, so the ascending sort must reverse the insertion order for the
		// checks below to pass.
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

		// The criterion is this run's transformer id, so exactly its two instances match.
		assertEquals(2, instances.size());
		assertEquals("a-" + unique, instances.get(0).getName());
		assertEquals("b-" + unique, instances.get(1).getName());

		// No transformer id is set; the refusal is recognised by its message id.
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

	@Test
	public void anArgumentIsAddedWithTheShippedTypes() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TransformerService bean = DeployedServer.bean("TransformerBean", TransformerService.class);
		String unique = Long.toString(System.nanoTime());
		TransformerInfo info = new TransformerInfo();
		info.setId(new TeamsIdentifier("TEST.DOWNLOAD." + unique));
		info.setName("download-" + unique);
		info.setImplementationClass("com.eldanex.server.transformer.impl.FileDownloadDeliveryTransformer");
		TransformerInfo added = bean.addTransformerInfo(info, session);
		TeamsIdentifier transformerId = added.getId();
		TransformerArgument argument = new TransformerArgument();
		argument.setTransformerID(transformerId);
		// The argument carries both the transformer's identifier and its numeric legacy id, the
		// latter taken from the transformer the server returned.
		argument.setLegacyTransformerId(new TeamsNumberIdentifier(added.getLegacyId()));
		argument.setName("ZIP_FILE_NAME");
		argument.setDefaultValue("download.zip");
		argument.setRequired(true);
		// Each retrieval returns a map; named scans the map's values for the entry whose toString
		// equals the wanted name.
		argument.setDataType(named(bean.retrieveAllArgumentDataTypes(session).values(), "STRING"));
		argument.setOptionType(named(bean.retrieveAllArgumentOptionTypes(session).values(), "TEXT"));
		argument.setDisplay(named(bean.retrieveAllArgumentDisplayModes(session).values(), "EDITABLE"));

		bean.addTransformerArgument(argument, session);

		List<TransformerArgument> arguments = bean.retrieveTransformerInfoById(transformerId, session).getArguments();
		assertEquals(1, arguments.size());
		assertEquals("ZIP_FILE_NAME", arguments.get(0).getName());
		assertEquals("STRING", arguments.get(0).getDataType().getName());
		// The transformer's first argument is numbered 1.
		assertEquals(Integer.valueOf(1), arguments.get(0).getArgumentNumber());
		try
		{
			// Any BaseTeamsException counts as the refusal; unlike the other checks, its message
			// is not examined.
			bean.addTransformerArgument(null, session);
			fail("no argument was added");
		}
		catch (BaseTeamsException expected)
		{
		}
	}

	/** The type of the given name among the shipped ones. */
	private static <T> T named(Collection<T> types, String name)
	{
		// findFirst().get() throws NoSuchElementException when no type has that name, which stops
		// the test before any assertion; when several types match, the first one wins.
		return types.stream().filter(type -> name.equals(type.toString())).findFirst().get();
	}
}
