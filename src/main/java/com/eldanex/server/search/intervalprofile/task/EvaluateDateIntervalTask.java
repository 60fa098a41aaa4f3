/*
 * Turns one date interval into readable text such as "On or after <date> 00:00:00 (Fixed)" or
 * "<date> (Fixed) to <date> (Relative)". The constructor stores the interval and
 * validateRequestAndParameters rejects null. executeTask then loads the relative-date base-unit
 * and adjustment-unit maps from the storage manager and checks the interval against them through
 * SolrFacetHelper. It then builds the start and end parts; each relative bound is rebuilt as a
 * date-math string and evaluated to a concrete date. The finished string is placed in the
 * TaskResult's details.
 */
package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.DateInterval;
import com.eldanex.search.intervalprofile.RelativeDateAdjustmentUnit;
import com.eldanex.search.intervalprofile.RelativeDateBaseUnit;
import com.eldanex.search.intervalprofile.RelativeDateIntervalValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.intervalprofile.RelativeDateEvaluatorDateFormatter;
import com.eldanex.server.search.intervalprofile.entity.IntervalFacetProfileStorageManager;
import com.eldanex.server.search.plugin.helper.SolrFacetHelper;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.solr.SolrDateMathParser;
import com.eldanex.solr.SolrSdkDateFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to evaluate a date Interval object and convert it to a descriptive string.
 */
public final class EvaluateDateIntervalTask extends TeamsTask<String> {

    /**
     * Log init.
     */
    private static final Log log = LogFactory.getLog(EvaluateDateIntervalTask.class); 

    /**
     * Set only through the constructor or the setter; executeTask reads it after
     * validateRequestAndParameters has rejected null.
     */
    private DateInterval _dateInterval;

    /**
     * Class constructor. Execute task using props.
     * @param dateInterval A DTO containing the date interval contents.
     */
    public EvaluateDateIntervalTask(DateInterval dateInterval) {
        super();
        setDateInterval(dateInterval);

    } // public EvaluateDateIntervalTask

    /**
     * Validate the task request.
     *
     * @param request Task request object.
     *
     * @throws BaseTeamsException Thrown if there is an input validation error.
     */
    @Override
    public void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only null is rejected here; the interval's contents are checked in executeTask, where
        // the unit maps from storage are available.
        if (_dateInterval == null) {
            throw new IllegalArgumentException("Cannot evaluate a null Date Interval.");
        }

    } // validateRequestAndParameters

    /**
     * Evaluate a Date Interval.
     *
     * @param request Task request object.
     *
     * @return For success, returns a TaskResult object with the evaluated
     * interval description in the result details. For failure, throws
     * an exception.
     *
     * @throws BaseTeamsException Thrown if the date interval is invalid or a
     * relative date cannot be parsed.
     */
    @Override
    protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        // Get a storage manager instance.
        // The storage manager interfaces with the database and knows all about our persistence classes.
        IntervalFacetProfileStorageManager storageManager = IntervalFacetProfileStorageManager.getInstance();
        StorageContext context = request.getStorageContext();

        // Both maps are keyed by unit id and are used twice: to validate the interval and to turn
        // its relative bounds into date-math text.
        Map<TeamsIdentifier, RelativeDateBaseUnit> baseUnitMap =
            storageManager.retrieveRelativeDateBaseUnitMap(context, session);
        Map<TeamsIdentifier, RelativeDateAdjustmentUnit> adjustmentUnitMap =
            storageManager.retrieveRelativeDateAdjustmentUnitMap(context, session);

        // The helper takes a list, so the single interval is wrapped; a validation failure
        // surfaces as the helper's exception before any text is built.
        List<DateInterval> validationList = new ArrayList<DateInterval>();
        validationList.add(_dateInterval);
        SolrFacetHelper.validateDateIntervalRequestParams(validationList, false, baseUnitMap, adjustmentUnitMap);

        StringBuffer returnBuf = new StringBuffer();

        // A bound counts as present if either its fixed or its relative form is set; when both are
        // set the fixed form wins, because the branches below check it first.
        boolean haveStart = ((_dateInterval.getFixedStartDate() != null) ||
                             (_dateInterval.getRelativeStartDate() != null));
        boolean haveEnd = ((_dateInterval.getFixedEndDate() != null) ||
                           (_dateInterval.getRelativeEndDate() != null));

        if (haveStart) {
            // With no end, the start reads as an open lower bound, e.g. "On or after <date>
            // 00:00:00 (Fixed)".
            if (!haveEnd) {
                returnBuf.append("On or after ");
            }

            if (_dateInterval.getFixedStartDate() != null) {
                returnBuf.append(SolrSdkDateFormatter.formatDate(_dateInterval.getFixedStartDate()));
                returnBuf.append(" 00:00:00");
                returnBuf.append(" (Fixed)");
            } else {
                RelativeDateIntervalValue relativeStartDate = _dateInterval.getRelativeStartDate();
                StringBuffer dateMathBuf = new StringBuffer();
    
                // The base unit's date-math expression is looked up by the interval's base unit
                // id, and only the part from the first '/' onward is kept. An expression like
                // NOW/DAY contributes /DAY, while one with no '/', or with '/' as its first
                // character, contributes nothing.
                RelativeDateBaseUnit baseUnit = baseUnitMap.get(relativeStartDate.getBaseTimeUnit());
                String internalId = baseUnit.getDateMathExpression();
                int idx = internalId.indexOf('/');
                if (idx > 0) {
                    dateMathBuf.append(internalId.substring(idx));
                }

                // Integer toString gives negatives their '-' but positives no sign, so '+' is
                // added for zero and above. With unit text DAYS, offset -7 yields /DAY-7DAYS and
                // offset 2 yields /DAY+2DAYS.
                if (relativeStartDate.getAdjustmentOffset() != null) {
                    if (relativeStartDate.getAdjustmentOffset().intValue() >= 0) {
                        dateMathBuf.append("+");
                    }
                    dateMathBuf.append(relativeStartDate.getAdjustmentOffset().toString());
                    RelativeDateAdjustmentUnit adjustmentUnit = adjustmentUnitMap.get(relativeStartDate.getAdjustmentUnits());
                    dateMathBuf.append(adjustmentUnit.getDateMathExpression());
                }

                if (log.isDebugEnabled()) {
                    log.debug("Raw relative start date: " + dateMathBuf.toString());
                }
                try {
                    // The expression is evaluated with the JVM default time zone and the US
                    // locale, then formatted for display; a ParseException becomes a
                    // BaseTeamsException with the invalid facet request message key.
                    SolrDateMathParser dateMathParser = new SolrDateMathParser(TimeZone.getDefault(), Locale.US);
                    Date calculatedDate = dateMathParser.parseMath(dateMathBuf.toString());
                    returnBuf.append(RelativeDateEvaluatorDateFormatter.formatDate(calculatedDate));
                } catch (ParseException pe) {
                    throw new BaseTeamsException("message.error.search.invalid.facet.request","Relative start date for date interval cannot be parsed.");
                }
                returnBuf.append(" (Relative)");
            }
        }

        if (haveEnd) {
            // Without a start, the end reads as an open upper bound; with both, the two parts are
            // joined by " to ".
            if (!haveStart) {
                returnBuf.append("On or before ");
            } else {
                returnBuf.append(" to ");
            }

            // A fixed end is labelled as the last second of its day, mirroring the 00:00:00 given
            // to a fixed start.
            if (_dateInterval.getFixedEndDate() != null) {
                returnBuf.append(SolrSdkDateFormatter.formatDate(_dateInterval.getFixedEndDate()));
                returnBuf.append(" 23:59:59");
                returnBuf.append(" (Fixed)");
            } else {
                RelativeDateIntervalValue relativeEndDate = _dateInterval.getRelativeEndDate();
                StringBuffer dateMathBuf = new StringBuffer();

                // Built the same way as the relative start: the base unit suffix from '/' onward,
                // then the signed offset and the adjustment unit.
                RelativeDateBaseUnit baseUnit = baseUnitMap.get(relativeEndDate.getBaseTimeUnit());
                String internalId = baseUnit.getDateMathExpression();
                int idx = internalId.indexOf('/');
                if (idx > 0) {
                    dateMathBuf.append(internalId.substring(idx));
                }

                if (relativeEndDate.getAdjustmentOffset() != null) {
                    if (relativeEndDate.getAdjustmentOffset().intValue() >= 0) {
                        dateMathBuf.append("+");
                    }
                    dateMathBuf.append(relativeEndDate.getAdjustmentOffset().toString());
                    RelativeDateAdjustmentUnit adjustmentUnit = adjustmentUnitMap.get(relativeEndDate.getAdjustmentUnits());
                    dateMathBuf.append(adjustmentUnit.getDateMathExpression());
                }

                // Subtracting one second keeps the end inside the interval rather than on the next
                // boundary; e.g. /DAY+1DAYS-1SECOND lands on 23:59:59 instead of midnight of the
                // following day.
                dateMathBuf.append("-1");
                dateMathBuf.append("SECOND");
                if (log.isDebugEnabled()) {
                    log.debug("Raw relative end date: " + dateMathBuf.toString());
                }
                try {
                    SolrDateMathParser dateMathParser = new SolrDateMathParser(TimeZone.getDefault(), Locale.US);
                    Date calculatedDate = dateMathParser.parseMath(dateMathBuf.toString());
                    returnBuf.append(RelativeDateEvaluatorDateFormatter.formatDate(calculatedDate));
                } catch (ParseException pe) {
                    throw new BaseTeamsException("message.error.search.invalid.facet.request","Relative end date for date interval cannot be parsed.");
                }
                returnBuf.append(" (Relative)");

            }
        }

        // Create task result object, add result to task result object, return task result object.
        TaskResult<String> taskResult = new TaskResult<String>();
        // When neither bound is set nothing is appended, and the result is an empty string.
        taskResult.getResultDetails().setResultObject(returnBuf.toString());
        log.trace("<<executeTask()");
        return taskResult; 

    } // executeTask

    // Properties.

    public void setDateInterval(DateInterval dateInterval) { _dateInterval = dateInterval; }

} // public final class EvaluateDateIntervalTask
