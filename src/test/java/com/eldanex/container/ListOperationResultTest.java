/*
 * Two tests drive a fresh ListOperationResult through appendError and addValidChild, then read
 * back the reasons per child, the failed list and the overall SUCCESS value. Each test builds its
 * own result, so the two identifier constants are the only shared state.
 */
package com.eldanex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Tests how a list operation sums up its children: reasons gathered per child and the overall outcome.
 */
public class ListOperationResultTest {

	/**
	 * Fixed child identifiers used by both tests; B never gets an error in the first test, which
	 * makes it the check for a child with no entry.
	 */
	private static final TeamsIdentifier A = new TeamsIdentifier("A");
	private static final TeamsIdentifier B = new TeamsIdentifier("B");

	@Test
	public void reasonsAreGatheredPerChildOnce() {
		ListOperationResult r = new ListOperationResult();
		// A gets CIRCULAR twice: the expected reason list keeps first-seen order, CIRCULAR then
		// WRONG_TREE, with the repeat dropped, and A appears only once in the failed list.
		r.appendError(A, ContainerConstants.ERROR.CIRCULAR);
		r.appendError(A, ContainerConstants.ERROR.WRONG_TREE);
		r.appendError(A, ContainerConstants.ERROR.CIRCULAR);
		assertEquals(Arrays.asList(ContainerConstants.ERROR.CIRCULAR, ContainerConstants.ERROR.WRONG_TREE), r.getError(A).getReasons());
		assertEquals(Arrays.asList(A), r.getFailedList());
		assertNull(r.getError(B));
	}

	@Test
	public void outcomeFollowsValidAndFailedChildren() {
		ListOperationResult r = new ListOperationResult();
		// An empty result reports ALL, a single failure reports ERROR, and one valid child beside
		// that failure reports PARTIAL, so each assertion depends on the calls made before it.
		assertEquals(ListOperationResult.SUCCESS.ALL, r.getResult());
		r.appendError(A, ContainerConstants.ERROR.NOT_EXIST);
		assertEquals(ListOperationResult.SUCCESS.ERROR, r.getResult());
		r.addValidChild(true, B, B, null);
		assertEquals(ListOperationResult.SUCCESS.PARTIAL, r.getResult());
	}
}
