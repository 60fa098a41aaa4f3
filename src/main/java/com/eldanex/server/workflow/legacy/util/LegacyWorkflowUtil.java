package com.eldanex.server.workflow.legacy.util;

import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.ConfigReader;
import evsara.common.common.DateStringComparer;
import evsara.common.teamsi18n.TeamsI18n;

public class LegacyWorkflowUtil
{
	
	private static final Log log = LogFactory.getLog(LegacyWorkflowUtil.class);

	

	private static String DB_DATE_FORMAT = null;
	private static String DATE_PARSER_FORMAT;
	private static FastDateFormat DISPLAY_DATE_FORMATTER;
	/**
	 * Generates a date range clause based on <B>xlowDate</B> and <B>xhighDate</B> in the format
	 * of the configured database type. A missing bound is replaced by a fixed default date.
	 * @param xdateField String representing the field on which to perform the query - e.g. due_date
	 * @param xlowDate a low value of the range
	 * @param xhighDate a high value of the range
	 * @return String with the actual <i>field</i>, <i>between</i> statement, or <B>null</B> if both dates are missing,
	 *         the DB date format is not available or the database type is not supported
	 */
	public static String getDateBasedWhereClause(String xdateField, Date xlowDate, Date xhighDate)
	{
		String xdateRangeClause = null;
		if ((xlowDate != null || xhighDate != null) && getDBDateFormat() != null)
		{
			// Both bounds must be present for "between", so an open-ended range is closed with
			// fixed far-past and far-future dates.
			final String xdueDateLow = xlowDate != null ? TeamsI18n.formatDate(xlowDate) : "01/01/1970";
			final String xdueDateHigh = xhighDate != null ? TeamsI18n.formatDate(xhighDate) : "01/01/2070";
			
			// For any other database type no branch matches and the method returns null even
			// though a date was given.
			if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle))
			{
				xdateRangeClause = xdateField + " between " +
					"to_date('" + xdueDateLow + "', '" + getDBDateFormat() + "') and " +
					"to_date('" + xdueDateHigh + "', '" + getDBDateFormat() + "')";
			}
			else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql))
			{
				xdateRangeClause = xdateField + " between " +
						"to_date('" + xdueDateLow + "', '" + getDBDateFormat() + "') and " +
						"to_date('" + xdueDateHigh + "', '" + getDBDateFormat() + "')";
			}
			else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer))
			{
				// SQL Server parses the literals with style 101 rather than the configured DB date
				// format, which only gates entry here.
				xdateRangeClause = xdateField + " between " +
				"convert(datetime, '" + xdueDateLow + "', 101) and " +
				"convert(datetime, '" + xdueDateHigh + "', 101)";
			}
		}
		return xdateRangeClause;

	}
	/**
	 * Generates a clause that checks against exact value of the field
	 * @param dbFieldName String representing the field on which to perform the query
	 * @param value String value for this field (e.g. 'a')
	 * @return String with the actual <i>field</i> = <i>fieldvalue</i> (e.g. creator = 'a')
	 */
	public static String getExactMatchWhereClause(String dbFieldName, String value)
	{
		// single quotes are doubled so the value stays inside the SQL literal
		if (dbFieldName != null && value != null) return dbFieldName + "='" + value.replace("'", "''") + "'";
		else return null;
	}

	/**
	 * Returns the DB date format from the system settings, loading it on first use.
	 * @return the DB date format, or null if it could not be read
	 */
	public static String getDBDateFormat()
	{
		// The setting is cached only after a successful read; a failed read returns null and is
		// retried on the next call.
		if (DB_DATE_FORMAT == null)
		{
			try
			{
				String result = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER",
					"DB_DISPLAY_DATE_FMT");
				// A null setting is stored as is, so the next call reads it again.
				DB_DATE_FORMAT = result;
			}
			catch (Exception ex)
			{
				log.error("UpcomingTasksHandler.getDBDateFormat >> error getting DB date format: ", ex);
				return null;
			}
		}

		return DB_DATE_FORMAT;
	}

	public static String getProjectIsActiveClause(String dbFieldName, boolean isActiveOnly)
	{
		// Returns null rather than an empty clause so generateAppendedWhereClause drops it.
		if (!isActiveOnly) return null;
		else return dbFieldName + "='Y'";
	}

	/**
	 * Wraps the clause as an additional "and" condition, or returns an empty string
	 * if the clause is missing or shorter than two characters.
	 */
	public static String generateAppendedWhereClause(String clause)
	{
		// A null, blank or one-character clause adds nothing, so callers can append optional
		// clauses without checks.
		if (clause == null || clause.trim().length() < 2)
			return "";
		return " and (" + clause + ") ";
	}
	
	/**
	 * Constructs a dateFormatter from the default date format, adding a time part
	 * when the default format does not include hours.
	 *
	 * @return DateFormat
	 */
	public static DateFormat createDateTimeFormatter()
	{
		// The pattern is cached but a new SimpleDateFormat is returned on every call, so callers
		// each get their own instance.
		if (DATE_PARSER_FORMAT == null) {
			String xdateTimeFormat = TeamsI18n.getDateFormatString(); // default
			// Without an hour field the pattern gains a time part, e.g. "MM/dd/yyyy" becomes
			// "MM/dd/yyyy HH:mm:ss".
			if ( !DateStringComparer.isDefaultFormatInclusiveOfHours() )
				xdateTimeFormat += " HH:mm:ss";
	
			if (log.isDebugEnabled())
				log.debug("TaskRelatedHandler.getDateTimeFormatter >> creating DateFormat of type: " + xdateTimeFormat);
			
			DATE_PARSER_FORMAT = xdateTimeFormat;
		}
		
		return new SimpleDateFormat(DATE_PARSER_FORMAT);
	}
	
	/**
	 * Formats this date in accordance with the date format from ConfigReader.
	 * @return the formatted date
	 */
	public static String formatDateForDisplay(Date date)
	{
		// The pattern is read once; later changes to the ConfigReader format are not picked up.
		if (DISPLAY_DATE_FORMATTER == null) {
			DISPLAY_DATE_FORMATTER = FastDateFormat.getInstance(ConfigReader.getDateFormat());
		}
		return DISPLAY_DATE_FORMATTER.format(date); 
	}
	
}
