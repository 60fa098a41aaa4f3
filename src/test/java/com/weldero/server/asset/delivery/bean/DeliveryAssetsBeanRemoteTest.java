package com.weldero.server.asset.delivery.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.interfaces.ReviewJobService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.ServerLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;

/**
 * DeliveryAssetsBean on the deployed server: two assets added to a Hightail review job (ReviewJobBean
 * addAssetsToReviewJob) are recorded as Hightail files in progress and sent to the bean, whose Hightail
 * upload (HightailCollaborateService) stops at the program's own refusal: the user has no tokens of the
 * outside Hightail service. The job's Hightail space is linked as the outside web layer links it (a row).
 */
public class DeliveryAssetsBeanRemoteTest
{
	@Test
	public void hightailUploadOfAddedAssetsStopsWithoutTokens() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ReviewJobService reviewJobs = DeployedServer.bean("ReviewJobBean", ReviewJobService.class);
		ReviewJob job = new ReviewJob();
		job.setName("hightail review " + UUID.randomUUID());
		job.setDueDate(new Date(System.currentTimeMillis() + 86400000L));
		job.setType(reviewJobs.getAllReviewJobTypes(session).get(0));
		job.setPriority(reviewJobs.getAllReviewJobPriorities(session).get(0));
		job.setHightailReviews(true);
		TeamsIdentifier jobId = reviewJobs.createReviewJob(job, session);
		try (Connection db = Database.connect();
			PreparedStatement space = db.prepareStatement("INSERT INTO OTMM_RVJOB_HT_SPACES (SPACE_ID, REVIEW_JOB_ID, NAME, URL) VALUES (?, ?, ?, ?)"))
		{
			space.setString(1, "space-" + UUID.randomUUID());
			space.setString(2, jobId.asString());
			space.setString(3, job.getName());
			space.setString(4, "https://spaces.hightail.example/space");
			space.executeUpdate();
		}

		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(ImportedAssets.importAssets("delivery", 2)));
		long mark = ServerLog.mark();
		assertTrue(reviewJobs.addAssetsToReviewJob(jobId, selection, session).getErrorIdList().isEmpty());
		assertNotNull(ServerLog.await(mark, 30000, "(?s)Unable to retrieve access token to upload the assets.{0,400}Delivery assets failed"));
		try (Connection db = Database.connect();
			PreparedStatement files = db.prepareStatement("SELECT COUNT(*) FROM OTMM_RVJOB_HT_FILES WHERE REVIEW_JOB_ID = ? AND UPLOAD_STATUS = 'IN_PROGRESS'"))
		{
			files.setString(1, jobId.asString());
			ResultSet rs = files.executeQuery();
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}
}
