/*
 * Covers the two ExportUtil helpers: joining argument values into one string, and copying caller
 * values onto a list of transformer arguments as their defaults.
 */
package com.eldanex.export.util;

import static org.junit.Assert.assertEquals;

import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArguments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Transformer argument values of export elements: stored joined by spaces, and put onto a
 * transformer's arguments by position.
 */
public class ExportUtilTest
{
	@Test
	public void valuesAreJoinedBySpaces()
	{
		// A null item becomes an empty slot between separators, so [a, null, c] gives a, two
		// spaces, c; a null list gives an empty string.
		assertEquals("a  c", ExportUtil.buildTransformerArgsString(Arrays.asList("a", null, "c")));
		assertEquals("", ExportUtil.buildTransformerArgsString(null));
	}

	@Test
	public void callerValuesReplaceDefaultsByPosition()
	{
		List<TransformerArgument> args = new ArrayList<TransformerArgument>();
		for (String d : new String[] { "d0", "d1", "d2" })
		{
			TransformerArgument arg = new TransformerArgument();
			arg.setDefaultValue(d);
			args.add(arg);
		}
		TransformerArguments given = new TransformerArguments();
		given.setArguments(Arrays.asList("v0", null));

		// Value i replaces argument i's default. A null value keeps the default, and so does any
		// argument past the end of the given values (here index 2).
		ExportUtil.buildTransformerArguments(given, args);

		assertEquals("v0", args.get(0).getDefaultValue());
		assertEquals("d1", args.get(1).getDefaultValue());
		assertEquals("d2", args.get(2).getDefaultValue());
	}
}
