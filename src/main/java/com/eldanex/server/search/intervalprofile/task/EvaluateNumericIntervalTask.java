package com.eldanex.server.search.intervalprofile.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.intervalprofile.NumericInterval;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.plugin.helper.SolrFacetHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to convert a numeric Interval object to a component string.
 */
public final class EvaluateNumericIntervalTask extends TeamsTask<String> {

    /**
     * Log init.
     */
    private static final Log log = LogFactory.getLog(EvaluateNumericIntervalTask.class); 

    private NumericInterval _numericInterval;

    /**
     * Class constructor. Execute task using props.
     * @param numericInterval A DTO containing the Numeric Interval contents.
     */
    public EvaluateNumericIntervalTask(NumericInterval numericInterval) {
        super();
        setNumericInterval(numericInterval);

    } // public EvaluateNumericIntervalTask

    /**
     * Validate the task request.
     *
     * @param request Task request object.
     *
     * @throws BaseTeamsException Thrown if there is an input validation error.
     */
    @Override
    public void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Null is rejected before validation, which needs a one-element list to check.
        if (_numericInterval == null) {
            throw new IllegalArgumentException("Cannot evaluate a null Numeric Interval.");
        }

        List<NumericInterval> validationList = new ArrayList<NumericInterval>();
        validationList.add(_numericInterval);
        // false here, while profile validation passes true.
        SolrFacetHelper.validateNumericIntervalRequestParams(validationList, false);

    } // validateRequestAndParameters

    /**
     * Evaluate a Numeric Interval.
     *
     * @param request Task request object.
     *
     * @return For success, returns a TaskResult object with the evaluated
     * interval description in the result details. For failure, throws
     * an exception.
     *
     * @throws BaseTeamsException Thrown if there is a problem evaluating a 
     * Numeric Interval.
     */
    @Override
    protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        StringBuffer returnBuf = new StringBuffer();

        // A null bound is left out; with both null the result is an empty string.
        if (_numericInterval.getStartValue() != null) {
            if (_numericInterval.isStartInclusive()) {
                returnBuf.append(">= ");
            } else {
                returnBuf.append("> ");
            }
            // US number format uses a comma grouping separator, so 1234.5 reads as "1,234.5"
            // whatever the server locale.
            returnBuf.append(NumberFormat.getNumberInstance(Locale.US).format(_numericInterval.getStartValue()));
        }

        if (_numericInterval.getEndValue() != null) {
            if (_numericInterval.getStartValue() != null) {
                // Both bounds give e.g. ">= 10 AND < 20".
                returnBuf.append(" AND ");
            }
            if (_numericInterval.isEndInclusive()) {
                returnBuf.append("<= ");
            } else {
                returnBuf.append("< ");
            }
            returnBuf.append(NumberFormat.getNumberInstance(Locale.US).format(_numericInterval.getEndValue()));
        }

        // Create task result object, add result to task result object, return task result object.
        TaskResult<String> taskResult = new TaskResult<String>();
        taskResult.getResultDetails().setResultObject(returnBuf.toString());
        log.trace("<<executeTask()");
        return taskResult; 

    } // executeTask

    // Properties.

    public void setNumericInterval(NumericInterval numericInterval) { _numericInterval = numericInterval; }

} // public final class EvaluateNumericIntervalTask
