/*
 * Unit tests of BaseActivityAction's context helpers and property set-up, run on a RecordingAction
 * and a JobContext that holds assetId=a1, both made fresh for each test. A braced string such as
 * "{assetId}" is read as the context entry under the key inside the braces. An unbraced string or
 * a non-string object comes back as it is, and a missing key gives null. A braced write stores its
 * value under the bare key. getActionProperties is expected to call the base initializer before
 * the action one on every call.
 */
package com.weldero.server.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.weldero.activity.ActionProperty;
import com.weldero.job.JobContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules of the job actions' context access and property set-up (BaseActivityAction, 004_com).
 */
public class BaseActivityActionTest {

	/** An action that records its property initializers in order. */
	static class RecordingAction extends BaseActivityAction {
		/**
		 * Names of the initializers in call order; its size just after each add also numbers the
		 * property ids.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		protected void initializeProperties(Set<ActionProperty> actionProperties) {
			calls.add("action");
			ActionProperty property = new ActionProperty();
			// The suffix is the call count so far, so ids stay distinct across calls: the first
			// call adds action2, the second adds action4.
			property.setId("action" + calls.size());
			actionProperties.add(property);
		}

		@Override
		protected void initializeBaseProperties(Set<ActionProperty> actionProperties) {
			calls.add("base");
			ActionProperty property = new ActionProperty();
			property.setId("base" + calls.size());
			actionProperties.add(property);
		}
	}

	private RecordingAction action;
	private JobContext context;

	@Before
	public void setUp() {
		// Rebuilt before each test, so neither the call list nor a context write from one test
		// reaches another.
		action = new RecordingAction();
		context = new JobContext();
		context.getData().put("assetId", "a1");
	}

	@Test
	public void bracedKeyReadsTheContextValue() {
		assertEquals("a1", action.getDataFromContext("{assetId}", context));
	}

	@Test
	public void unbracedStringIsTheLiteralValue() {
		assertEquals("assetId", action.getDataFromContext("assetId", context));
	}

	@Test
	public void bracedKeyMissingFromTheContextGivesNull() {
		assertNull(action.getDataFromContext("{folderId}", context));
	}

	@Test
	public void nonStringValueIsPassedThrough() {
		Long value = Long.valueOf(7);
		// assertSame: the very object must come back, not a copy or its string form.
		assertSame(value, action.getDataFromContext(value, context));
	}

	@Test
	public void setWithBracedKeyWritesTheEntryThatTheBracedReadFinds() {
		action.setDataToContext("{folderId}", "f9", context);
		assertEquals("f9", context.getData().get("folderId"));
		assertEquals("f9", action.getDataFromContext("{folderId}", context));
	}

	@Test
	public void baseInitializerRunsBeforeTheActionOneOnEveryCall() {
		action.getActionProperties();
		Set<ActionProperty> properties = action.getActionProperties();
		// Two calls give four initializer runs: base1, action2, then base3, action4.
		assertEquals(Arrays.asList("base", "action", "base", "action"), action.calls);
		assertEquals("base1", properties.iterator().next().getId());
		// Four properties after two calls means the second call adds to the set built by the
		// first; the base1 check above expects the set to keep insertion order.
		assertEquals(4, properties.size());
	}
}
