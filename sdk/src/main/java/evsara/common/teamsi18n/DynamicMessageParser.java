package evsara.common.teamsi18n;

/**
 * Turns a message written for the web client (HTML line breaks, tags, entities) into plain text for
 * a Java desktop window: line breaks become newlines, other tags go, the common entities are resolved.
 */
public class DynamicMessageParser
{
	/** The message as plain text with newlines; null stays null. */
	public static String formatForJavaApp(String message)
	{
		if (message == null)
			return null;
		String text = message.replaceAll("(?i)<\\s*br\\s*/?\\s*>", "\n");
		text = text.replaceAll("(?i)</?\\s*p\\s*/?\\s*>", "\n");
		text = text.replaceAll("<[^<>]*>", "");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
			.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		return text;
	}
}
