package com.eldanex.server.tools.application.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The error-line parser of the dialogs (the calls its main makes): a line "number|message|title" of
 * the error files is an error line and splits into its three parts.
 */
public class ErrLineParserTest
{
	@Test
	public void errorLineSplitsIntoNumberMessageAndTitle()
	{
		ErrLineParser parser = new ErrLineParser();
		String line = "2003|Name is empty|Invalid Name";
		assertTrue(parser.isError(line));
		assertFalse(parser.isComment(line));
		String[] values = parser.getMessage(line);
		assertEquals("2003", values[0]);
		assertEquals("Name is empty", values[1]);
		assertEquals("Invalid Name", values[2]);
	}
}
