/*
 * Drives the creative review service on the deployed server through three flows. The first builds
 * a review with two reviewers and checks that a selection of no asset is refused. It then adds two
 * imported assets and walks the status through start, close and delete, watching the server log
 * for the failed start mails. The second starts a review for two users who have mail addresses and
 * reads each start mail from the test mailbox by subject. The third hands a review to another
 * owner and expects the session's user to be refused when adding a quick list's users.
 */
package com.eldanex.server.creativereview.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.Mailbox;
import com.eldanex.test.ServerLog;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.quicklist.UserQuickList;
import com.eldanex.user.quicklist.UserQuickListUser;
import com.eldanex.user.quicklist.interfaces.UserQuickListService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * CreativeReviewBean on the deployed server: a review gets two reviewers, refuses a selection of no
 * asset, takes two imported assets, is started and closed, then deleted; its start mails the reviewers
 * (CreativeReviewEventListener), and fails on purpose when they have no mail address.
 */
public class CreativeReviewBeanRemoteTest
{
	/**
	 * Reads the review back without its reviewers and returns its status id. Callers only compare
	 * ids before and after a step, never against fixed values.
	 */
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
		// The due date is one day ahead, 86,400,000 ms from now.
		Date due = new Date(System.currentTimeMillis() + 86400000L);
		review.setDueDate(due);
		// The first type and priority the server offers are used, so at least one of each must be
		// seeded.
		review.setType(reviews.getAllReviewTypes(session).get(0));
		review.setPriority(reviews.getAllReviewPriorities(session).get(0));
		TeamsIdentifier reviewId = reviews.createReview(review, session);

		TeamsNumberIdentifier role = reviews.getAllReviewerRoles(session).get(0).getId();
		// Both users get the first reviewer role. The two adds differ only in the user and the
		// boolean flag.
		reviews.addUserToReview(reviewId, new UserIdentifier("1"), due, role, false, session);
		reviews.addUserToReview(reviewId, new UserIdentifier("TSERVER"), due, role, true, session);
		Set<String> reviewers = new HashSet<String>();
		// Reviewer ids go into a set, so the check ignores the order in which they come back.
		for (Reviewer reviewer : reviews.getReviewers(reviewId, null, true, session))
		{
			reviewers.add(reviewer.getUserId().asString());
		}
		assertEquals(new HashSet<String>(Arrays.asList("1", "TSERVER")), reviewers);

		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		// A fresh random id names no asset, so adding this selection must be refused with the
		// message id checked below.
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
		// The same selection object is reused with two imported assets, and the review's assets
		// must equal them as a set.
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(ImportedAssets.importAssets("creative-review", 2)));
		reviews.addAssetsToReview(reviewId, selection, session);
		assertEquals(new HashSet<TeamsIdentifier>(selection.getAssetIds()),
			new HashSet<TeamsIdentifier>(reviews.getReviewAssets(reviewId, null, true, session)));

		Integer draft = status(reviews, reviewId, session);
		// The log mark is taken before the start, so the await below matches only lines written
		// after it, waiting up to 60 s.
		long mark = ServerLog.mark();
		reviews.startReview(reviewId, session);
		// neither reviewer has a mail address: the start event's mails fail (SendCreativeReviewNotificationEmailTask)
		assertNotNull(ServerLog.await(mark, 60000, "recipient email address list was empty"));
		Integer started = status(reviews, reviewId, session);
		// Each step must change the status id: draft to started, started to closed, and closed to
		// deleted.
		assertNotEquals(draft, started);
		reviews.closeReview(reviewId, "closed by its test", session);
		assertNotEquals(started, status(reviews, reviewId, session));
		// The closed status is read again as the value to compare with after deletion. A deleted
		// review can still be read, and its status must differ.
		Integer closed = status(reviews, reviewId, session);
		reviews.deleteReview(reviewId, session);
		assertNotEquals(closed, status(reviews, reviewId, session));
	}

	/** The reviewers of a started review each get START_REVIEW's mail (email/email-templates.properties). */
	@Test
	public void startedReviewMailsItsReviewers() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		CreativeReviewService reviews = DeployedServer.bean("CreativeReviewBean", CreativeReviewService.class);
		// Users from the mailbox helper have mail addresses, unlike the reviewers of the first
		// test, so their start mails can arrive.
		TeamsUser ann = Mailbox.user("Ann");
		TeamsUser bob = Mailbox.user("Bob");
		CreativeReview review = new CreativeReview();
		String name = "mailed review " + UUID.randomUUID();
		review.setName(name);
		Date due = new Date(System.currentTimeMillis() + 86400000L);
		review.setDueDate(due);
		review.setType(reviews.getAllReviewTypes(session).get(0));
		review.setPriority(reviews.getAllReviewPriorities(session).get(0));
		TeamsIdentifier reviewId = reviews.createReview(review, session);
		TeamsNumberIdentifier role = reviews.getAllReviewerRoles(session).get(0).getId();
		reviews.addUserToReview(reviewId, ann.getUserId(), due, role, false, session);
		reviews.addUserToReview(reviewId, bob.getUserId(), due, role, false, session);

		reviews.startReview(reviewId, session);
		// The subject and body carry the due date in MM/dd/yyyy form, so it is formatted the same
		// way here.
		String dueDate = new SimpleDateFormat("MM/dd/yyyy").format(due);
		// an add event handled after the start also mails its reviewer (ADD_USER_TO_REVIEW): START_REVIEW's mail is read by its subject
		for (TeamsUser reviewer : Arrays.asList(ann, bob))
		{
			// Waits up to 60 s for the mail with the start subject in each reviewer's mailbox.
			// Mails with other subjects, such as those from the add events, do not match.
			List<MimeMessage> mails = Mailbox.await(reviewer.getEmailAddress(), "Review " + name + " is due on " + dueDate, 1, 60000);
			assertEquals(1, mails.size());
			String body = Mailbox.text(mails.get(0));
			// The body must begin with the reviewer line and the start of a link, and end with the
			// review path and id. The host part in between is not checked.
			assertTrue(body, body.startsWith("You are a reviewer of " + name + ", due on " + dueDate + ".\n\nOpen the review: http"));
			assertTrue(body, body.endsWith("/otmm/ux-html/?p=reviews/myReviews@/" + reviewId.asString()));
		}
	}

	/** Only an administrator of a review puts a quick list's users on it: a review handed to another owner refuses the session's user. */
	@Test
	public void quickListUsersAreAddedOnlyByAnAdministratorOfTheReview() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		CreativeReviewService reviews = DeployedServer.bean("CreativeReviewBean", CreativeReviewService.class);
		UserQuickListService quickLists = DeployedServer.bean("UserQuickListBean", UserQuickListService.class);
		CreativeReview review = new CreativeReview();
		review.setName("handed on review " + UUID.randomUUID());
		Date due = new Date(System.currentTimeMillis() + 86400000L);
		review.setDueDate(due);
		review.setType(reviews.getAllReviewTypes(session).get(0));
		review.setPriority(reviews.getAllReviewPriorities(session).get(0));
		TeamsIdentifier reviewId = reviews.createReview(review, session);
		// The stored review is read back and then changed, so the update carries the other fields
		// as the server holds them.
		review = reviews.retrieveReviewById(reviewId, CreativeReviewConstants.REVIEWER_RETRIEVAL.NONE, session);
		// Ownership passes to another user, which leaves the session's user without administration
		// of the review.
		review.setOwnerUserId(Mailbox.user("Ann").getUserId());
		reviews.updateReview(review, session);

		UserQuickList list = new UserQuickList();
		list.setName("reviewers " + UUID.randomUUID());
		list.setDescription(list.getName());
		list.setModuleId("CREATIVE_REVIEW");
		list.setIsPublic("N");
		TeamsIdentifier listId = quickLists.createQuickList(list, session);
		UserQuickListUser bob = new UserQuickListUser();
		bob.setQuicklistId(listId);
		bob.setUserId(Mailbox.user("Bob").getUserId());
		// The quick list user's first data field holds the id of the first reviewer role.
		bob.setData1(reviews.getAllReviewerRoles(session).get(0).getId().asString());
		quickLists.addUsersToQuickList(listId, Collections.singletonList(bob), session);

		try
		{
			// Refusal is expected here, because the session's user no longer administers the
			// review.
			reviews.addQuickListUsersToReview(reviewId, listId, due, session);
			fail("a user who is no administrator of the review added reviewers to it");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.creative.review.not-authorized", e.getMessageId());
		}
		// The review has no reviewers after the refusal, so nothing was added before the call
		// failed.
		assertTrue(reviews.getReviewers(reviewId, null, true, session).isEmpty());
	}
}
