package com.eldanex.server.workflow.legacy.util;

import com.eldanex.common.prefs.PreferenceException;
import com.eldanex.common.prefs.TPrefJApi;
import com.eldanex.server.common.entity.DatabaseConfiguration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.ConfigReader;
import evsara.common.common.DateStringComparer;
import evsara.common.teamsi18n.TeamsI18n;

/**
 * Static helpers that build SQL where-clause fragments and date formats for workflow queries.
 * Every format is read once and kept in a static field for the life of the class.
 */
public class LegacyWorkflowUtil {

    private static final Log log = LogFactory.getLog(LegacyWorkflowUtil.class);

    /**
     * Each of these caches starts as null and is filled on first use. The check and the assignment
     * are not synchronized, so concurrent first calls may each compute the value.
     */
    private static String DB_DATE_FORMAT = null;
    private static String DATE_PARSER_FORMAT = null;
    private static FastDateFormat DISPLAY_DATE_FORMATTER = null;


    /**
     * Returns a valid date based where clause using the db field name and the
     * given low and high dates. If the low date is null, the smallest date
     * used. If the high date is null, either the largest date used. If both
     * dates are null, null is returned. The resulting where clause looks like
     * this: <br>
     *
     * TDueDate between to_date('08-NOV-2008', 'DD-MON-YYYY') and <br>
     * to_date('08-NOV-2009', 'DD-MON-YYYY')
     *
     * @param xdateField
     * @param xlowDate
     * @param xhighDate
     * @return
     */
    public static String getDateBasedWhereClause(String xdateField,
                                                    Date xlowDate,
                                                    Date xhighDate){

        String xdateRangeClause = null;

        // With both bounds null no range applies, so the method returns null rather than a clause.
        if ((xlowDate != null) || (xhighDate != null)){
            // If the preference lookup failed there is no format to give to_date, so the clause
            // stays null. The SQL Server branch also sits behind this check, even though it does
            // not use the format.
            if (getDBDateFormat() != null){

                // convert the dates to strings to insert into the query
                String xdueDateLow = xlowDate != null
                    ? TeamsI18n.formatDate(xlowDate) : "01/01/1970";
                // A missing bound is replaced by a fixed wide limit. The fixed strings only parse
                // correctly if TeamsI18n.formatDate produces the same month/day/year layout as the
                // stored format.
                String xdueDateHigh = xhighDate != null
                    ? TeamsI18n.formatDate(xhighDate) : "01/01/2070";

                // For any database type other than Oracle or SQL Server, the result is null even
                // when dates are given.
                if (DatabaseConfiguration.DB_TYPE.equals(
                        DatabaseConfiguration.DatabaseType.Oracle)){
                    xdateRangeClause = xdateField
                        + " between "
                        + "to_date('" + xdueDateLow + "', '" + getDBDateFormat()
                            + "') " + "and "
                        + "to_date('" + xdueDateHigh + "', '"
                            + getDBDateFormat() + "')";
                } else if (DatabaseConfiguration.DB_TYPE.equals(
                        DatabaseConfiguration.DatabaseType.SQLServer)){
                    // Style 101 in SQL Server's convert reads mm/dd/yyyy, so the formatted dates
                    // must use that layout.
                    xdateRangeClause = xdateField
                        + " between "
                        + "convert(datetime, '" + xdueDateLow + "', 101) and "
                        + "convert(datetime, '" + xdueDateHigh + "', 101)";
                }
            }
        }

        return xdateRangeClause;
    }

    /**
     * Creates the end portion of a simple exact match where clause using the
     * following pattern:<br>
     * dbFieldName='value'
     *
     * @param dbFieldName
     * @param value
     * @return
     */
    public static String getExactMatchWhereClause(String dbFieldName,
                                                  String value){

        String xexactMatchClause = null;

        // A null field name or null value gives null. An empty value gives field=''.
        if ((dbFieldName != null) && (value != null)){
            // escape single quotes so the value stays a literal
            xexactMatchClause = dbFieldName + "=" + "'" + value.replace("'", "''") + "'";
        }

        return xexactMatchClause;
    }

    /**
     * Retrieves and returns the date format string used for storing dates in
     * the database. If the format cannot be determined, null is returned.
     *
     * @return
     */
    public static String getDBDateFormat(){

        // A failed lookup leaves the cache null, so the next call queries the preferences again.
        if (DB_DATE_FORMAT == null){
            try {
                // retrieve the date format from the prefs
                TPrefJApi pref = new TPrefJApi();
                DB_DATE_FORMAT = pref.TPrefGetString("COMMON", "SERVER",
                    "DB_DISPLAY_DATE_FMT");
            } catch (PreferenceException e){
                log
                    .error(
                            "UpcomingTasksHandler.getDBDateFormat >> error getting DB date format: ",
                            e);
            }
        }
        return DB_DATE_FORMAT;
    }

    /**
     * Returns the portion of a where clause, specifically, the part for
     * selecting only active projects. DOES NOT include the beginning
     * "...and...". If all projects will be selected, null is returned.<br>
     *
     * The resulting where clause looks like this: dbFieldName='Y'
     *
     * The dbFieldName is not validated for existence or correctness.
     *
     * @param dbFieldName
     * @param isActiveOnly
     * @return
     */
    public static String getProjectIsActiveClause(String dbFieldName,
                                                   boolean isActiveOnly){

        // A null return means no filter. The field name is used unchecked, and a null name yields
        // "null='Y'".
        if (!isActiveOnly){
            return null;
        }

        return dbFieldName + "='Y'";
    }

    /**
     * Given a where clause, generates a string to be appended to a select
     * query. If the clause has a valid pattern, then "&nbsp;and&nbsp;" is
     * prepended, and if the clause string portion is null, or the string is
     * not 2 or more characters long, an empty string is returned.
     *
     * @param clause
     * @return
     */
    public static String generateAppendedWhereClause(String clause){

        // Blank clauses and one-character clauses give an empty string, so callers can always
        // concatenate the result. A valid clause is wrapped in parentheses so any OR inside it
        // stays grouped.
        if ((clause == null) || (clause.trim().length() < 2)){
            return "";
        }

        String xappendedWhereClause = " and (" + clause + ") ";

        return xappendedWhereClause;
    }

    /**
     * Generates and returns a dateTimeFormat for parsing dates using the
     * locale that is configured on the current system. Generally, the format
     * for US is "MM/dd/yyyy HH:mm:ss"
     *
     */
    public static DateFormat createDateTimeFormatter(){
        // Only the pattern string is cached. SimpleDateFormat is not thread-safe, so a new
        // instance is built on every call.
        if (DATE_PARSER_FORMAT == null){
            String xdateTimeFormat = TeamsI18n.getDateFormatString();

            // Adds a time part when the locale date pattern lacks hours, for example "MM/dd/yyyy"
            // becomes "MM/dd/yyyy HH:mm:ss".
            if( !DateStringComparer.isDefaultFormatInclusiveOfHours())
                xdateTimeFormat += " HH:mm:ss";

            if (log.isDebugEnabled()){
                log.debug("TaskRelatedHandler.getDateTimeFormatter >> creating DateFormat of type: "
                    + xdateTimeFormat);
            }

            DATE_PARSER_FORMAT = xdateTimeFormat;
        }

        return new SimpleDateFormat(DATE_PARSER_FORMAT);
    }

    /**
     * This method will simply be a wrapper of
     * FastDateFormat.getInstance(format).format(xdate); in order to provide
     * some flexibility in changing how this is done.
     *
     * @param xdate
     * @return
     */
    public static String formatDateForDisplay(Date xdate){
        // FastDateFormat is thread-safe, so one shared instance is reused. The configured format
        // is read only once, so later changes to it are ignored.
        if (DISPLAY_DATE_FORMATTER == null){
            DISPLAY_DATE_FORMATTER = FastDateFormat.getInstance(ConfigReader
                .getDateFormat());
        }

        return DISPLAY_DATE_FORMATTER.format(xdate);
    }
}
