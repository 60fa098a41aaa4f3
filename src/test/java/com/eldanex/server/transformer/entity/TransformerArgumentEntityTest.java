/*
 * Checks TransformerArgumentEntity in both directions. getTransformerArgument builds a
 * TransformerArgument from the row's columns, resolving the data type through a map keyed by id
 * and the option type through a second map. setTransformerArgument writes an argument back into
 * the row's columns. The tests pin the Y/N conversion of the required column, including its case
 * and the null case, and check that ids left unset stay null.
 */
package com.eldanex.server.transformer.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.transformer.ArgumentDataType;
import com.eldanex.transformer.ArgumentDisplay;
import com.eldanex.transformer.ArgumentOptionType;
import com.eldanex.transformer.TransformerArgument;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The mapping of a transformer argument row to and from TransformerArgument: the Y/N required
 * flag, the type lookups by id, and the null ids.
 */
public class TransformerArgumentEntityTest
{
	/**
	 * Empty lookup maps, so any option type or display id on a row finds nothing. They can be
	 * shared across tests because Collections.emptyMap is immutable.
	 */
	private static final Map<Long, ArgumentOptionType> NO_OPTIONS = Collections.emptyMap();
	private static final Map<Long, ArgumentDisplay> NO_DISPLAYS = Collections.emptyMap();

	@Test
	public void rowBecomesArgumentWithItsDataType()
	{
		ArgumentDataType text = new ArgumentDataType();
		text.setId(3L);
		text.setName("TEXT");
		Map<Long, ArgumentDataType> types = new HashMap<Long, ArgumentDataType>();
		types.put(3L, text);

		TransformerArgumentEntity row = new TransformerArgumentEntity();
		row.setId(11L);
		row.setDataTypeId(3L);
		// Id 99 is absent from NO_OPTIONS, so the argument is expected to carry a null option type
		// rather than the call failing.
		row.setOptionTypeId(99L);
		row.setRequired("Y");
		row.setArgumentNumber(2);
		row.setArgumentOption("-resize");
		row.setTransformerId("ELDANEX.TRANSFORMER.IMAGEMAGICK");

		TransformerArgument arg = row.getTransformerArgument(types, NO_OPTIONS, NO_DISPLAYS);
		// The row's Long id comes back wrapped in an identifier whose getTeamsNumberId gives 11.
		assertEquals(Long.valueOf(11L), arg.getId().getTeamsNumberId());
		assertEquals("TEXT", arg.getDataType().getName());
		assertNull(arg.getOptionType());
		assertTrue(arg.getRequired());
		assertEquals(Integer.valueOf(2), arg.getArgumentNumber());
		// The transformer id string becomes an identifier object whose asString gives back the
		// same text.
		assertEquals("ELDANEX.TRANSFORMER.IMAGEMAGICK", arg.getTransformerID().asString());
	}

	@Test
	public void onlyUpperCaseYIsRequired()
	{
		TransformerArgumentEntity row = new TransformerArgumentEntity();
		// The test expects false for lowercase 'y', so the match against Y is case-sensitive.
		row.setRequired("y");
		assertFalse(row.getTransformerArgument(new HashMap<Long, ArgumentDataType>(), NO_OPTIONS, NO_DISPLAYS).getRequired());
	}

	@Test
	public void nullRequiredColumnStaysUnknown()
	{
		TransformerArgumentEntity row = new TransformerArgumentEntity();
		// With no setRequired call the column is null, and the required flag stays null rather
		// than false, so callers must handle three values.
		assertNull(row.getTransformerArgument(new HashMap<Long, ArgumentDataType>(), NO_OPTIONS, NO_DISPLAYS).getRequired());
	}

	@Test
	public void unknownRequiredIsStoredAsN()
	{
		TransformerArgumentEntity row = new TransformerArgumentEntity();
		// A fresh TransformerArgument has a null required flag, and writing it back stores 'N'
		// rather than null. Its null id and transformer id pass through as null.
		row.setTransformerArgument(new TransformerArgument());
		assertEquals("N", row.getRequired());
		assertNull(row.getId());
		assertNull(row.getTransformerId());
	}
}
