/*
 * Holds a partition's password rules as a serializable bean, keyed by a user partition name and
 * carrying five int counts. Each count has a plain getter and setter. No password is checked here:
 * the class only carries the numbers that describe the rules.
 */
package com.eldanex.system;

import java.io.Serializable;

/**
 * The password rules of a user partition: minimum length and the least number of digits, upper
 * case, lower case and special characters a password must hold.
 */
public class PasswordRules implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userPartition;
	/**
	 * All five counts default to 0, and the setters accept any int, including negatives. Nothing
	 * here checks that the four class minimums fit within minimumLength. For example, digits 2,
	 * upper 1, lower 1 and special 1 add up to 5, which fits within a length of 8.
	 */
	private int minimumLength;
	private int minimumDigits;
	private int minimumUpperCase;
	private int minimumLowerCase;
	private int minimumSpecialCharacters;

	public String getUserPartition()
	{
		return userPartition;
	}

	public void setUserPartition(String userPartition)
	{
		this.userPartition = userPartition;
	}

	public int getMinimumLength()
	{
		return minimumLength;
	}

	public void setMinimumLength(int minimumLength)
	{
		this.minimumLength = minimumLength;
	}

	public int getMinimumDigits()
	{
		return minimumDigits;
	}

	public void setMinimumDigits(int minimumDigits)
	{
		this.minimumDigits = minimumDigits;
	}

	public int getMinimumUpperCase()
	{
		return minimumUpperCase;
	}

	public void setMinimumUpperCase(int minimumUpperCase)
	{
		this.minimumUpperCase = minimumUpperCase;
	}

	public int getMinimumLowerCase()
	{
		return minimumLowerCase;
	}

	public void setMinimumLowerCase(int minimumLowerCase)
	{
		this.minimumLowerCase = minimumLowerCase;
	}

	public int getMinimumSpecialCharacters()
	{
		return minimumSpecialCharacters;
	}

	public void setMinimumSpecialCharacters(int minimumSpecialCharacters)
	{
		this.minimumSpecialCharacters = minimumSpecialCharacters;
	}
}
