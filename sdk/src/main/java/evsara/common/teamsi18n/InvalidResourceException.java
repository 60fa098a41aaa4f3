package evsara.common.teamsi18n;

/**
 * A localized resource (text, menu label, image) is missing or malformed: the key, the value found
 * for it (or the class it belongs to) and what is wrong.
 */
public class InvalidResourceException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String key;

	private final String value;

	public InvalidResourceException(String key, String value, String message)
	{
		super(message);
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}
}
