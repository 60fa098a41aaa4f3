package evsara.common.common;

/**
 * File names for the older tools: special characters and spaces are taken out of a name.
 */
public class FilenameSanitizer
{
	/**
	 * The name with every character other than letters, digits, '.', '-' and '_' replaced by the
	 * replacement ("" strips them); null stays null.
	 */
	public static String sanitizeFilename(String name, String replacement)
	{
		if (name == null)
			return null;
		String with = replacement == null ? "" : replacement;
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_')
				sb.append(c);
			else
				sb.append(with);
		}
		return sb.toString();
	}
}
