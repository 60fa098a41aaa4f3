package com.eldanex.common.utils;

import java.util.Calendar;
import java.util.Date;

import com.eldanex.common.ServerConfigurationConstants.DueDateRange;
import com.eldanex.common.prefs.Preferences;

/**
 * Date helpers: adding days, and turning a due date range relative to now into start and end
 * dates.
 */
public class DateUtils
{
	/** Days after now that count as "due approaching" (setting COMMON/SERVER/DUE_APPROACHING_DAYS). */
	public static final int DEFAULT_DUE_APPROACHING_DAYS = 3;

	private DateUtils()
	{
	}

	/**
	 * @return the date this many days (may be negative) after the given one
	 */
	public static Date addDays(Date date, int days)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/**
	 * The dates a range stands for now: [start, end), either of them null when the range is
	 * open on that side. ALL is {null, null}, OVERDUE {null, now}, DUE_APPROACHING {now, now +
	 * approaching days}, NOT_YET_DUE {now + approaching days, null}.
	 */
	public static Date[] getStaticDateRangesFromDynamicRange(DueDateRange range)
	{
		return getStaticDateRangesFromDynamicRange(range, new Date(), getDueApproachingDays());
	}

	/**
	 * The dates a range stands for at the given time, with the given approaching period.
	 */
	public static Date[] getStaticDateRangesFromDynamicRange(DueDateRange range, Date now, int approachingDays)
	{
		Date[] dates = new Date[2];
		if (range == null)
		{
			return dates;
		}
		switch (range)
		{
			case OVERDUE:
				dates[1] = now;
				break;
			case DUE_APPROACHING:
				dates[0] = now;
				dates[1] = addDays(now, approachingDays);
				break;
			case NOT_YET_DUE:
				dates[0] = addDays(now, approachingDays);
				break;
			case ALL:
			default:
				break;
		}
		return dates;
	}

	private static int getDueApproachingDays()
	{
		return Preferences.getIntPreference("COMMON", "SERVER", "DUE_APPROACHING_DAYS", DEFAULT_DUE_APPROACHING_DAYS);
	}
}
