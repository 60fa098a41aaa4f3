/*
 * Advances a cursor over a job-context value by one position per execution and publishes the
 * result back into the job context, so that repeated runs of the step walk a list. All state
 * between runs lives in context variables: the stored index, the current value and a completion
 * flag, whose names come from the bean properties or fall back to the property keys themselves. A
 * value that is not a ListContextWrapper is treated as a one-element list. The step returns
 * COMPLETED on every run, finished or not, so callers must read the completion flag to know when
 * to stop.
 */
package com.weldero.server.activity.step.common;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IteratorStep extends AbstractBaseStep {

    private static final Log log = LogFactory.getLog(IteratorStep.class);

    private static final String VALUES = "listValues";
    private static final String CURRENT_VALUE = "currentValue";
    private static final String CURRENT_INDEX = "currentIndex";
    private static final String ITERATION_COMPLETE = "iterationComplete";

    /**
     * Initialize properties
     *
     * @param actionProperties
     */
    protected void initializeProperties(Set<ActionProperty> actionProperties) {
        // Only the list property is required; the three outputs default to context variables named
        // after their keys, matching the fallbacks applied in executeBaseStep.
        actionProperties.add(new ActionProperty(VALUES, "The job context variable that stores the list of values to iterate", "Values to iterate", true, PropertyDataType.STRING, "{assetIds}", PropertyType.INPUT));
        actionProperties.add(new ActionProperty(CURRENT_VALUE, "The job context variable to store the current value returns by iterator", "Current Value", false, PropertyDataType.STRING, "{currentValue}", PropertyType.OUTPUT));
        actionProperties.add(new ActionProperty(CURRENT_INDEX, "The job context variable to store the current index", "Current Index", false, PropertyDataType.STRING, "{currentIndex}", PropertyType.OUTPUT));
        actionProperties.add(new ActionProperty(ITERATION_COMPLETE, "The job context variable to store the boolean value indicating if the iteration complete", "Iteration Complete", false, PropertyDataType.STRING, "{iterationComplete}", PropertyType.OUTPUT));
    }


    /**
     * execute
     *
     * @param jobData
     * @param jobContext
     * @param securitySession
     * @return
     * @throws BaseTeamsException
     */
    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeBaseStep()");

        String valueStr = getBeanProperties().get(VALUES);
        String currentIndexStr = getBeanProperties().get(CURRENT_INDEX);
        String currentValueStr = getBeanProperties().get(CURRENT_VALUE);
        String iterationCompleteStr = getBeanProperties().get(ITERATION_COMPLETE);

        if (iterationCompleteStr == null) {
            iterationCompleteStr = ITERATION_COMPLETE;
        }

        // A stored value of any type other than Boolean makes this cast throw ClassCastException;
        // an absent flag counts as not yet complete.
        Boolean iterationCompleted = (Boolean) getDataFromContext(iterationCompleteStr, jobContext);

        if (iterationCompleted == null) {
            iterationCompleted = false;
        }

        // Once the flag is true, later runs change nothing in the context until that variable is
        // no longer true.
        if (!iterationCompleted) {

            Object currentValue = null;

            if (currentIndexStr == null) {
                currentIndexStr = CURRENT_INDEX;
            }

            Integer currentIndex = (Integer) getDataFromContext(currentIndexStr, jobContext);

            // An absent index marks the first run, so it starts at 0; otherwise the previous
            // position is advanced. Example with a three-element list: runs store indexes 0, 1 and
            // 2, and the fourth run computes 3 and finishes.
            if (currentIndex == null) {
                currentIndex = 0;
            }
            else {
                currentIndex = currentIndex + 1;
            }

            Object valueObject = getDataFromContext(valueStr, jobContext);

            if (valueObject instanceof ListContextWrapper) {
                ListContextWrapper listContextWrapper = (ListContextWrapper) valueObject;

                List<Object> listData = listContextWrapper.getListData();

                // A single-element list at index 0 also satisfies the next condition, so both
                // branches give the same result.
                if (listData.size() == 1 && currentIndex == 0) {
                    currentValue = listData.get(currentIndex);
                    setDataToContext(currentIndexStr, currentIndex, jobContext);
                }
                else if (currentIndex < listData.size()) {
                    currentValue = listData.get(currentIndex);
                    setDataToContext(currentIndexStr, currentIndex, jobContext);
                }
                else {
                    iterationCompleted = true;
                }
            }
            else {
                if (currentIndex == 0) {
                    currentValue = valueObject;
                    setDataToContext(currentIndexStr, currentIndex, jobContext);
                }
                else {
                    iterationCompleted = true;
                }
            }

            // When the iteration has finished, or the element is null, the current value is not
            // written and the context keeps the previous one.
            if (currentValue != null) {

                if (currentValueStr == null) {
                    currentValueStr = CURRENT_VALUE;
                }

                setDataToContext(currentValueStr, currentValue, jobContext);
            }

            // The flag is written on every active run, including false, so later runs and other
            // steps always see an explicit value.
            setDataToContext(iterationCompleteStr, iterationCompleted, jobContext);

            log.debug("Current index - " + currentIndex);
            log.debug("Iteration completed - " + iterationCompleted);

        }
        else {
            log.info("Skipping iteration because it is already completed.");
        }

        log.trace("<<executeBaseStep()");
        return StepStatus.COMPLETED;
    }

}
