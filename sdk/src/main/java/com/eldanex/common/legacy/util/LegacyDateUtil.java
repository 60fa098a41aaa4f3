package com.eldanex.common.legacy.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.eldanex.server.system.task.SystemSettingTaskHelper;

/**
 * Dates in the form of the older (legacy) interfaces: metadata dates in the display date format of
 * the COMMON/SERVER/JDK_DISPLAY_DATE_FMT setting (which matches the database's DB_DISPLAY_DATE_FMT),
 * and date-times with the time added.
 */
public final class LegacyDateUtil
{
	private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";

	private LegacyDateUtil()
	{
	}

	/**
	 * @return the date format of metadata date values (e.g. MM/dd/yyyy)
	 */
	public static String getMetadataDateFormat()
	{
		String format = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT");
		return format == null || format.trim().length() == 0 ? DEFAULT_DATE_FORMAT : format.trim();
	}

	/**
	 * @return the date in the metadata date format; null for null
	 */
	public static String formatMetadataDate(Date date)
	{
		return date == null ? null : new SimpleDateFormat(getMetadataDateFormat()).format(date);
	}

	/**
	 * @return the date and time (metadata date format followed by HH:mm:ss); null for null
	 */
	public static String formatDate(Date date)
	{
		return date == null ? null : new SimpleDateFormat(getMetadataDateFormat() + " HH:mm:ss").format(date);
	}
}
