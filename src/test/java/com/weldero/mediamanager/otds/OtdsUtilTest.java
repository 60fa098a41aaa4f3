/*
 * Generates passwords from PasswordRules and counts the characters of each class to check that
 * every minimum is met and how the length is chosen.
 */
package com.weldero.mediamanager.otds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.eldanex.system.PasswordRules;

/**
 * Tests of the generated passwords: they meet the partition's password rules.
 */
public class OtdsUtilTest
{
	@Test
	public void generatedPasswordMeetsEveryMinimum()
	{
		PasswordRules rules = new PasswordRules();
		rules.setMinimumLength(12);
		rules.setMinimumDigits(2);
		rules.setMinimumUpperCase(3);
		rules.setMinimumLowerCase(1);
		rules.setMinimumSpecialCharacters(2);

		String password = OtdsUtil.generateUserPassword(rules, "Users");

		// The minimum length of 12 exceeds the sum of the class minimums (2+3+1+2 = 8), so the
		// password is exactly 12 long.
		assertEquals(12, password.length());
		assertTrue(count(password, "0123456789") >= 2);
		assertTrue(count(password, "ABCDEFGHIJKLMNOPQRSTUVWXYZ") >= 3);
		assertTrue(count(password, "abcdefghijklmnopqrstuvwxyz") >= 1);
		assertTrue(count(password, "!#$%&*+-=?@_") >= 2);
	}

	@Test
	public void minimumsAboveTheLengthMakeTheGeneratedPasswordLonger()
	{
		PasswordRules rules = new PasswordRules();
		rules.setMinimumLength(3);
		rules.setMinimumDigits(2);
		rules.setMinimumUpperCase(2);
		rules.setMinimumLowerCase(2);
		rules.setMinimumSpecialCharacters(0);

		// The class minimums sum to 2+2+2+0 = 6, above the minimum length of 3, so the password is
		// 6 long.
		assertEquals(6, OtdsUtil.generateUserPassword(rules, "Users").length());
	}

	/**
	 * Counts the characters of s that appear in alphabet, counting each repeat in s separately.
	 */
	private static int count(String s, String alphabet)
	{
		int n = 0;
		for (char c : s.toCharArray())
		{
			if (alphabet.indexOf(c) >= 0)
			{
				n++;
			}
		}
		return n;
	}
}
