/*
 * Calls the static email helpers of TransformerUtil directly: placeholder substitution in a
 * template, splitting an address list, and the refusal in sendEmail when no recipient is left,
 * which returns false.
 */
package com.eldanex.server.transformer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * The email rules of TransformerUtil that need no mail server: template placeholders, address
 * lists, and refusing a mail without recipients.
 */
public class TransformerUtilTest
{
	@Test
	public void placeholdersTakeBodyAndSubject()
	{
		// The argument order is template, body, subject, so $BODY takes the second argument and
		// $SUBJECT the third.
		assertEquals("<h1>Files</h1><p>see below</p>",
				TransformerUtil.replaceEmailPlaceHolders("<h1>$SUBJECT</h1><p>$BODY</p>", "see below", "Files"));
	}

	@Test
	public void missingValuesBecomeEmptyAndMissingTemplateStaysNull()
	{
		// A null body and subject replace their placeholders with empty text, leaving only the
		// brackets.
		assertEquals("[]", TransformerUtil.replaceEmailPlaceHolders("[$BODY$SUBJECT]", null, null));
		assertNull(TransformerUtil.replaceEmailPlaceHolders(null, "b", "s"));
	}

	@Test
	public void addressListsAreSplitOnSemicolonsWithBlanksDropped()
	{
		// Entries are trimmed, and empty ones between or after semicolons are dropped.
		assertEquals(Arrays.asList("a@x.org", "b@x.org"), TransformerUtil.splitAddresses(" a@x.org ; ;b@x.org;"));
		assertEquals(0, TransformerUtil.splitAddresses(null).size());
	}

	@Test
	public void mailWithoutRecipientsIsNotSent()
	{
		// The recipient string holds only a semicolon and blanks, so it splits to no addresses and
		// the call returns false.
		assertFalse(TransformerUtil.sendEmail(null, " ; ", null, "from@x.org", null, "mail.example", "body", "subject", null));
	}
}
