package com.eldanex.server.creativereview.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.CreativeReviewConstants;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.creativereview.interfaces.CreativeReviewService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

/**
 * CreativeReviewBean on the deployed server: a review gets two reviewers, refuses a selection of no
 * asset, is started and closed, then deleted.
 */
public class CreativeReviewBeanRemoteTest
{
	private static Integer status(CreativeReviewService reviews, TeamsIdentifier reviewId, SecuritySession session) throws Exception
	{
		return reviews.retrieveReviewById(reviewId, CreativeReviewConstants.REVIEWER_RETRIEVAL.NONE, session).getStatus().getId();
	}

	@Test
	public void reviewWithTwoReviewersIsStartedAndClosed() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		CreativeReviewService reviews = DeployedServer.bean("CreativeReviewBean", CreativeReviewService.class);
		CreativeReview review = new CreativeReview();
		review.setName("creative review " + UUID.randomUUID());
		Date due = new Date(System.currentTimeMillis() + 86400000L);
		review.setDueDate(due);
		review.setType(reviews.getAllReviewTypes(session).get(0));
		review.setPriority(reviews.getAllReviewPriorities(session).get(0));
		TeamsIdentifier reviewId = reviews.createReview(review, session);

		TeamsNumberIdentifier role = reviews.getAllReviewerRoles(session).get(0).getId();
		reviews.addUserToReview(reviewId, new UserIdentifier("1"), due, role, false, session);
		reviews.addUserToReview(reviewId, new UserIdentifier("TSERVER"), due, role, true, session);
		Set<String> reviewers = new HashSet<String>();
		for (Reviewer reviewer : reviews.getReviewers(reviewId, null, true, session))
		{
			reviewers.add(reviewer.getUserId().asString());
		}
		assertEquals(new HashSet<String>(Arrays.asList("1", "TSERVER")), reviewers);

		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(Collections.singletonList(new TeamsIdentifier("no-such-asset-" + UUID.randomUUID()))));
		try
		{
			reviews.addAssetsToReview(reviewId, selection, session);
			fail("a selection of no asset adds nothing");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg65546", e.getMessageId());
		}

		Integer draft = status(reviews, reviewId, session);
		reviews.startReview(reviewId, session);
		Integer started = status(reviews, reviewId, session);
		assertNotEquals(draft, started);
		reviews.closeReview(reviewId, "closed by its test", session);
		assertNotEquals(started, status(reviews, reviewId, session));
		Integer closed = status(reviews, reviewId, session);
		reviews.deleteReview(reviewId, session);
		assertNotEquals(closed, status(reviews, reviewId, session));
	}
}
