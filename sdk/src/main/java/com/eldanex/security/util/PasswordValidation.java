package com.eldanex.security.util;

/**
 * Checks a new password against the password rules: present, at least {@link #MIN_LENGTH}
 * characters, no white space, at least one letter and one digit, and not the same as the
 * user's domain name. {@link #getErrorMessage()} tells the first rule broken.
 */
public class PasswordValidation
{
	/** The least number of characters a password must have. */
	public static final int MIN_LENGTH = 8;

	private final String errorMessage;

	public PasswordValidation(String password, String domainName)
	{
		errorMessage = check(password, domainName);
	}

	private static String check(String password, String domainName)
	{
		if (password == null || password.length() == 0)
		{
			return "The password is empty.";
		}
		if (password.length() < MIN_LENGTH)
		{
			return "The password must have at least " + MIN_LENGTH + " characters.";
		}
		boolean letter = false;
		boolean digit = false;
		for (int i = 0; i < password.length(); i++)
		{
			char c = password.charAt(i);
			if (Character.isWhitespace(c))
			{
				return "The password must not contain white space.";
			}
			letter |= Character.isLetter(c);
			digit |= Character.isDigit(c);
		}
		if (!letter || !digit)
		{
			return "The password must contain at least one letter and one digit.";
		}
		if (domainName != null && password.equalsIgnoreCase(domainName))
		{
			return "The password must not be the domain name.";
		}
		return null;
	}

	/**
	 * @return true when the password meets every rule
	 */
	public boolean passwordIsOK()
	{
		return errorMessage == null;
	}

	/**
	 * @return why the password was refused, or null when it is OK
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}
}
