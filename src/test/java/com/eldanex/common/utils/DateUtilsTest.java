/*
 * Turns each DueDateRange into a start and an end Date around a fixed now, with a three-day
 * approaching period. A null bound leaves that side of the range open.
 */
package com.eldanex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

import com.eldanex.common.ServerConfigurationConstants.DueDateRange;

/**
 * The due date ranges that review job and task searches filter by.
 */
public class DateUtilsTest
{
	/**
	 * A fixed instant keeps the ranges independent of the clock.
	 */
	private static final Date NOW = new Date(1000000000000L);

	@Test
	public void overdueEndsNowAndIsOpenToThePast()
	{
		Date[] dates = DateUtils.getStaticDateRangesFromDynamicRange(DueDateRange.OVERDUE, NOW, 3);
		assertNull(dates[0]);
		assertEquals(NOW, dates[1]);
	}

	@Test
	public void approachingAndNotYetDueMeetAtTheEndOfTheApproachingPeriod()
	{
		// DUE_APPROACHING runs from now to now plus 3 days, and NOT_YET_DUE starts exactly where
		// it ends, so the two ranges meet with no gap.
		Date[] approaching = DateUtils.getStaticDateRangesFromDynamicRange(DueDateRange.DUE_APPROACHING, NOW, 3);
		Date[] notYetDue = DateUtils.getStaticDateRangesFromDynamicRange(DueDateRange.NOT_YET_DUE, NOW, 3);
		assertEquals(NOW, approaching[0]);
		assertEquals(DateUtils.addDays(NOW, 3), approaching[1]);
		assertEquals(approaching[1], notYetDue[0]);
		assertNull(notYetDue[1]);
	}

	@Test
	public void allIsOpenOnBothSides()
	{
		Date[] dates = DateUtils.getStaticDateRangesFromDynamicRange(DueDateRange.ALL, NOW, 3);
		assertNull(dates[0]);
		assertNull(dates[1]);
	}
}
