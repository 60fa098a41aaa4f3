/*
 * Runs ListDataDecider on a context whose assetIds entry is a wrapped list, a plain list, an empty
 * wrapped list or absent. It expects YES only when a list with an element is present and NO in the
 * other cases.
 */
package com.weldero.server.job.step;

import static org.junit.Assert.assertEquals;

import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The branch that job definitions take on whether the job still has assets ({assetIds}).
 */
public class ListDataDeciderTest {

	/**
	 * A null argument leaves the key out of the context rather than storing null. The decider gets
	 * no step execution.
	 */
	private static String decide(Object assetIds) throws Exception {
		JobContext context = new JobContext();
		if (assetIds != null) {
			context.getData().put("assetIds", assetIds);
		}
		return new ListDataDecider<String>().executeDecider(null, context).getStatus();
	}

	@Test
	public void assetsInAWrapperOrAPlainListGoOnAndNoneOrAnEmptyListStop() throws Exception {
		assertEquals("YES", decide(new ListContextWrapper<String>(Arrays.asList("a1"))));
		// A plain list with no wrapper must still count as assets.
		assertEquals("YES", decide(Arrays.asList("a1")));
		assertEquals("NO", decide(new ListContextWrapper<String>(Collections.<String>emptyList())));
		// An absent key gives NO, just as an empty list does.
		assertEquals("NO", decide(null));
	}
}
