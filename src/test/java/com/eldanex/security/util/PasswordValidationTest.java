package com.eldanex.security.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The password rules: length, white space, letters and digits, not the domain name.
 */
public class PasswordValidationTest
{
	@Test
	public void goodPasswordIsOK()
	{
		PasswordValidation v = new PasswordValidation("s3cretPass", "corp");
		assertTrue(v.passwordIsOK());
		assertNull(v.getErrorMessage());
	}

	@Test
	public void emptyPasswordIsRefused()
	{
		assertFalse(new PasswordValidation(null, "corp").passwordIsOK());
	}

	@Test
	public void shortPasswordIsRefused()
	{
		assertFalse(new PasswordValidation("ab1", "corp").passwordIsOK());
	}

	@Test
	public void passwordWithWhiteSpaceIsRefused()
	{
		assertFalse(new PasswordValidation("abc 12345", "corp").passwordIsOK());
	}

	@Test
	public void passwordWithoutDigitIsRefused()
	{
		assertFalse(new PasswordValidation("abcdefghij", "corp").passwordIsOK());
	}

	@Test
	public void domainNameAsPasswordIsRefused()
	{
		assertFalse(new PasswordValidation("Corp2024x", "corp2024x").passwordIsOK());
	}
}
