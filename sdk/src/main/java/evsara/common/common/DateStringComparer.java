package evsara.common.common;

import evsara.common.teamsi18n.TeamsI18n;

/**
 * Facts about the date strings of the older (evsara) code.
 */
public final class DateStringComparer
{
	private DateStringComparer()
	{
	}

	/**
	 * @return true when the default date format ({@link TeamsI18n#getDateFormatString()}) has an hour field (H, h, k or K outside quotes)
	 */
	public static boolean isDefaultFormatInclusiveOfHours()
	{
		String format = TeamsI18n.getDateFormatString();
		if (format == null)
		{
			return false;
		}
		boolean quoted = false;
		for (char c : format.toCharArray())
		{
			if (c == '\'')
			{
				quoted = !quoted;
			}
			else if (!quoted && (c == 'H' || c == 'h' || c == 'k' || c == 'K'))
			{
				return true;
			}
		}
		return false;
	}
}
