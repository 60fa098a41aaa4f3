/*
 * Saves an export list through the bean, which returns its new id, then reads it back by that id.
 * It checks the stored name, the state, and the kind and order of its two elements. A second save
 * under the same name must fail with a specific message id. After deletion, reading the same id
 * gives null.
 */
package com.eldanex.server.export.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.ExportList;
import com.eldanex.export.SearchExportElement;
import com.eldanex.export.SetExportElement;
import com.eldanex.export.interfaces.ExportListService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import org.junit.Test;

/**
 * ExportListBean on the deployed server: an export list of a search and a set is stored and read
 * back, a second list of the same name is refused, and a deleted list is gone.
 */
public class ExportListBeanRemoteTest
{
	@Test
	public void exportListIsStoredReadAndDeleted() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ExportListService bean = DeployedServer.bean("ExportListBean", ExportListService.class);
		// The nanoTime suffix makes the name new on every run, so the duplicate-name refusal below
		// can only come from this test's own first save.
		String name = "export-list-" + System.nanoTime();
		ExportList list = new ExportList(name, false, "two elements", null);
		list.getElementList().add(new SearchExportElement(new TeamsNumberIdentifier(11)));
		list.getElementList().add(new SetExportElement(new TeamsNumberIdentifier(12)));

		TeamsNumberIdentifier id = bean.saveExportList(list, session);

		// Retrieval takes an array of ids and returns an array, so index 0 is the single list
		// asked for.
		ExportList stored = bean.retrieveExportListById(new TeamsNumberIdentifier[] { id }, false, session)[0];
		assertEquals(name, stored.getName());
		assertEquals("NORMAL", stored.getState());
		assertEquals(2, stored.getElementList().size());
		// Elements come back in the order they were added: the search element first, then the set
		// element.
		assertTrue(stored.getElementList().get(0) instanceof SearchExportElement);
		assertTrue(stored.getElementList().get(1) instanceof SetExportElement);
		try
		{
			// Only the name matches the stored list, and that alone is enough for the bean to
			// refuse it.
			bean.saveExportList(new ExportList(name, false, "same name", null), session);
			fail("a second list of the same name was stored");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.exportlist.name.not.unique", e.getMessageId());
		}

		bean.deleteExportList(id, session);
		// Once deleted, retrieving by the old id yields null rather than an empty array.
		assertNull(bean.retrieveExportListById(new TeamsNumberIdentifier[] { id }, false, session));
	}
}
