package com.eldanex.common.utils;

import java.util.Calendar;
import java.util.Date;

import com.eldanex.common.ServerConfigurationConstants.DueDateRange;
import com.eldanex.common.ServerConfigurationConstants.DynamicDateRange;
import com.eldanex.common.prefs.Preferences;

/**
 * Date helpers: adding days, and turning a due date range relative to now into start and end
 * dates.
 */
public class DateUtils
{
	/** Days after now that count as "due approaching" (setting COMMON/SERVER/DUE_APPROACHING_DAYS). */
	public static final int DEFAULT_DUE_APPROACHING_DAYS = 3;

	/** Days back of PAST_DAYS / BEFORE_PAST_DAYS (setting JOB/CONFIG/PAST_DAYS_OFFSET). */
	public static final int DEFAULT_PAST_DAYS_OFFSET = 10;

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

	/**
	 * The dates a past range stands for now: [start, end). TODAY is this calendar day, PAST_WEEK the
	 * last 7 days, PAST_MONTH / PAST_YEAR as many days back as the previous month / year has,
	 * PAST_DAYS the last N days and BEFORE_PAST_DAYS everything before them (N: setting
	 * JOB/CONFIG/PAST_DAYS_OFFSET, 10 by default); ALL is {null, null}.
	 */
	public static Date[] getStaticDateRangesFromDynamicRange(DynamicDateRange range)
	{
		return getStaticDateRangesFromDynamicRange(range, new Date(),
				Preferences.getIntPreference("JOB", "CONFIG", "PAST_DAYS_OFFSET", DEFAULT_PAST_DAYS_OFFSET));
	}

	/**
	 * The dates a past range stands for at the given time, with the given N of PAST_DAYS / BEFORE_PAST_DAYS.
	 */
	public static Date[] getStaticDateRangesFromDynamicRange(DynamicDateRange range, Date now, int pastDaysOffset)
	{
		Date[] dates = new Date[2];
		if (range == null)
		{
			return dates;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		switch (range)
		{
			case TODAY:
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				dates[0] = calendar.getTime();
				dates[1] = addDays(dates[0], 1);
				break;
			case PAST_WEEK:
				dates[0] = addDays(now, -7);
				dates[1] = now;
				break;
			case PAST_MONTH:
				calendar.add(Calendar.MONTH, -1);
				dates[0] = addDays(now, -calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				dates[1] = now;
				break;
			case PAST_YEAR:
				calendar.add(Calendar.YEAR, -1);
				dates[0] = addDays(now, -calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
				dates[1] = now;
				break;
			case PAST_DAYS:
				dates[0] = addDays(now, -pastDaysOffset);
				dates[1] = now;
				break;
			case BEFORE_PAST_DAYS:
				dates[0] = new Date(0L);
				dates[1] = addDays(now, -pastDaysOffset);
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
