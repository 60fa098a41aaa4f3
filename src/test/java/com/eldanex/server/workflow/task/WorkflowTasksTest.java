package com.eldanex.server.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;

import org.junit.Test;

/**
 * The workflow bean's tasks: a workflow id needs a sequence, and assigning policies to no projects
 * changes nothing.
 */
public class WorkflowTasksTest
{
	@Test
	public void workflowIdNeedsASequenceName()
	{
		try
		{
			new GenerateWorkflowIdFromSequenceTask(null).execute(null, null);
			fail("an id was generated without a sequence");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg65546", e.getMessageId());
			assertEquals("sequenceName", e.getData().get("ParameterName"));
		}
	}

	@Test
	public void policiesForNoProjectsChangeNothing() throws Exception
	{
		assertNull(new AssignSecurityPoliciesToProjectsTask(null, null, true).execute(null, null).getResultObject());
	}
}
