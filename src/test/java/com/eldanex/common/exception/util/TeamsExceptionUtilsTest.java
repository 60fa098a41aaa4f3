/*
 * Builds a failed bulk result with one identifier mapped to its exception, then checks what
 * TeamsExceptionUtils makes of it. The built exception must keep the message id and list the
 * failed identifier. Its debug message must start with the given text and contain the cause's
 * message, and its cause must be that same exception.
 */
package com.eldanex.common.exception.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The exception of a failed bulk operation names the failed objects and carries the first failure as cause.
 */
public class TeamsExceptionUtilsTest
{
	@Test
	public void exceptionNamesTheFailedObjects()
	{
		BulkProcessingResult<TeamsIdentifier> result = new BulkProcessingResult<TeamsIdentifier>();
		TeamsIdentifier failed = new TeamsIdentifier("asset-1");
		Exception cause = new IllegalStateException("locked");
		// The failed list and the exception map share the same identifier object, so the failed
		// object can be looked up in the map to find its cause.
		result.setFailedObjects(Collections.singletonList(failed));
		result.setFailedObjectToExceptionMap(Collections.singletonMap(failed, cause));
		result.setResultCode(BulkProcessingResult.FAILURE);

		BaseTeamsException e = TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131075", "Unable to lock asset", result);
		assertEquals("ComponentMsg131075", e.getMessageId());
		assertTrue(e.getDebugMessage(), e.getDebugMessage().startsWith("Unable to lock asset") && e.getDebugMessage().contains("locked"));
		assertArrayEquals(new TeamsIdentifier[] { failed }, e.getIdsOfFailedUnits());
		assertSame(cause, e.getCause());
	}
}
