/*
 * Checks that both ImageMagick argument tokenizers split on spaces, keep a quoted value containing
 * spaces as one token with its quotes, and leave a lone quote attached to its word.
 */
package com.eldanex.server.transformer.task;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * An export's ImageMagick arguments are split on spaces, a quoted value with spaces staying one argument.
 */
public class ImageMagickCommandsHelperTest
{
	@Test(timeout = 10_000)
	public void quotedValuesStayApart()
	{
		assertEquals(Arrays.asList("-font", "\"DejaVu-Sans\"", "-annotate", "+10+10", "\"Spring sale\"", "out.jpg"),
			ImageMagickCommandsHelper.tokenizeArgs("-font \"DejaVu-Sans\" -annotate +10+10 \"Spring sale\" out.jpg"));
		// An unmatched quote does not join the rest of the line: "12\"" ends at the next space and
		// "wide" is its own token.
		assertEquals(Arrays.asList("-annotate", "+10+10", "12\"", "wide"),
			ImageMagickCommandsHelper.tokenizeArgs("-annotate +10+10 12\" wide"));
	}

	@Test(timeout = 10_000)
	public void toolsHelperKeepsQuotedValuesApart()
	{
		assertEquals(Arrays.asList("-font", "\"DejaVu-Sans\"", "-annotate", "+10+10", "\"Spring sale\"", "out.jpg"),
			com.eldanex.server.tools.imageprocessing.ImageMagickCommandsHelper.tokenizeArgs(
				"-font \"DejaVu-Sans\" -annotate +10+10 \"Spring sale\" out.jpg"));
		// The tools copy gives the same result for the lone-quote case.
		assertEquals(Arrays.asList("12\"", "wide"),
			com.eldanex.server.tools.imageprocessing.ImageMagickCommandsHelper.tokenizeArgs("12\" wide"));
	}
}
