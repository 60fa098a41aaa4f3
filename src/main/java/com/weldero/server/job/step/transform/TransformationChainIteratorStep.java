package com.weldero.server.job.step.transform;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Iterates through the context data to load next data for iteration. The iteration may happen in two scenarios: 1. Multiple
 * transformer ids for the mime type. 2. Multiple pdf were generated for thumbnail and preview while transforming the original file.
 */
public class TransformationChainIteratorStep extends AbstractBaseStep
{

	/** The Constant log. */
	private static final Log log = LogFactory.getLog(TransformationChainIteratorStep.class);

	/**
	 * Iterates through the context to load next data for processing based on the current index.
	 * 
	 * @param jobData
	 *            the job data
	 * @param jobContext
	 *            the job context
	 * @param securitySession
	 *            the security session
	 * 
	 * @return the step status
	 * 
	 * @throws BaseTeamsException
	 *             the base teams exception
	 */
	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext,
			SecuritySession securitySession)
			throws BaseTeamsException
	{
		log.trace(">>executeBaseStep()");

		Boolean iterationCompleted = (Boolean) getDataFromContext("{iterationComplete}", jobContext);

		// When the flag is missing, as on the first pass, the iteration counts as not yet
		// complete.
		if (iterationCompleted == null)
		{
			iterationCompleted = Boolean.valueOf(false);
		}

		if (!iterationCompleted)
		{
			Object currentValue = null;

			Integer currentIndex = (Integer) getDataFromContext("{currentIndex}", jobContext);

			// The first pass starts at index 0, and each later pass moves on by one.
			if (currentIndex == null)
			{
				currentIndex = Integer.valueOf(0);
			}
			else
			{
				currentIndex = Integer.valueOf(currentIndex.intValue() + 1);
			}

			Object valueObject = getDataFromContext("{transformationJobData}", jobContext);

			if ((valueObject instanceof ListContextWrapper))
			{
				@SuppressWarnings("unchecked")
				ListContextWrapper<Object> wrapper = (ListContextWrapper<Object>) valueObject;
				List<Object> listData = wrapper.getListData();

				// Running one past the last element ends the iteration without changing the
				// current value. An empty list ends it at once.
				if (currentIndex.intValue() == listData.size())
				{
					iterationCompleted = Boolean.valueOf(true);
				}
				else
				{
					currentValue = listData.get(currentIndex.intValue());

					setDataToContext("{currentIndex}", currentIndex, jobContext);
				}
			}
			else
			{
				// A value that is not a list is treated as the only item and is processed once.
				currentValue = valueObject;
				iterationCompleted = Boolean.valueOf(true);
				setDataToContext("{currentIndex}", currentIndex, jobContext);
			}

			if (currentValue != null)
			{
				setDataToContext("{currentValue}", currentValue, jobContext);
			}

			setDataToContext("{iterationComplete}", iterationCompleted, jobContext);

			// This resets TransformAssetStep's guard so the newly selected entry is transformed.
			setDataToContext("transformAssetStepInitated", new Boolean(false), jobContext);

			log.debug("Current index - " + currentIndex);
			log.debug("Iteration completed - " + iterationCompleted);
		}
		else
		{
			log.info("Skipping iteration because it is already completed.");
		}

		log.trace("<<executeBaseStep()");

		return StepStatus.COMPLETED;
	}
}
