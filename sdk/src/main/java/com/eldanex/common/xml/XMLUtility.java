package com.eldanex.common.xml;

/**
 * XML text helpers.
 */
public class XMLUtility
{
	private XMLUtility()
	{
	}

	/**
	 * @return the text with the XML special characters (&amp; &lt; &gt; " ') escaped; null stays null
	 */
	public static String xmlSafe(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
