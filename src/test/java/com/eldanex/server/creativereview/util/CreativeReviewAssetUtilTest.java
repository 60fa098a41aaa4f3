/*
 * Checks that CreativeReviewAssetUtil.reviewObjectToJobEntity copies the values a review sets and
 * fills the lookup values it leaves unset with defaults.
 */
package com.eldanex.server.creativereview.util;

import static org.junit.Assert.assertEquals;

import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.ReviewPriority;
import com.eldanex.server.creativereview.entity.CreativeReviewJobEntity;

import org.junit.Test;

/**
 * Storing a creative review: what the review does not say takes the default mode, priority,
 * status and type.
 */
public class CreativeReviewAssetUtilTest
{
	@Test
	public void missingLookupValuesTakeTheDefaultsAndGivenOnesAreKept() throws Exception
	{
		CreativeReview review = new CreativeReview();
		review.setName("Spring campaign");
		ReviewPriority high = new ReviewPriority();
		high.setId(Integer.valueOf(3));
		review.setPriority(high);
		// Only the name and priority are set, so mode, status and type must come from defaults.
		CreativeReviewJobEntity job = CreativeReviewAssetUtil.reviewObjectToJobEntity(review);
		assertEquals("Spring campaign", job.getName());
		// The given priority id 3 passes through unchanged rather than being replaced by the
		// default.
		assertEquals(Integer.valueOf(3), job.getPriority());
		// Mode, status and type were never set, and each comes back as 1.
		assertEquals(Integer.valueOf(1), job.getMode());
		assertEquals(Integer.valueOf(1), job.getStatus());
		assertEquals(Integer.valueOf(1), job.getType());
	}
}
