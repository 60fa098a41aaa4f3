package com.weldero.server.asset.delivery.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.HightailFileData;
import com.eldanex.hightail.HightailSpace;
import com.eldanex.hightail.interfaces.HightailService;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.interfaces.ReviewJobService;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentTask;
import com.eldanex.server.hightail.tasks.RetrieveOauthTokensByIdTask;
import com.eldanex.server.hightail.tasks.RetrieveSpaceFileDataTask;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.ServerLog;
import com.weldero.server.reviewjob.collaborate.HightailCollaborateService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.Test;

/**
 * DeliveryAssetsBean on the deployed server with the Hightail service's stand-in (hightail.api.HightailServer): the user
 * signs in to Hightail and makes an approval space (HightailBean, as the web client does), which the outside web layer
 * links to a Hightail review job (a row). Two assets added to the job (ReviewJobBean addAssetsToReviewJob) are recorded as
 * Hightail files in progress and sent to the bean, whose upload (HightailCollaborateService) finds the user's tokens and
 * then logs the user in, which the licence check refuses (the delivery rolls back: both files stay in progress, and the
 * message is delivered again up to the messaging server's attempts). Its upload after that login is
 * played with the internal session: each asset's master content to the space's resumable upload, after which the
 * space's files (RetrieveSpaceFileDataTask) are the two. Logged out of Hightail, an added asset's upload stops at once.
 */
public class DeliveryAssetsBeanRemoteTest
{
	private static int files(TeamsIdentifier jobId, String status) throws Exception
	{
		try (Connection db = Database.connect();
			PreparedStatement files = db.prepareStatement("SELECT COUNT(*) FROM OTMM_RVJOB_HT_FILES WHERE REVIEW_JOB_ID = ? AND UPLOAD_STATUS = ?"))
		{
			files.setString(1, jobId.asString());
			files.setString(2, status);
			ResultSet rs = files.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void hightailUploadOfAddedAssetsRunsBehindTheUsersLogin() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		HightailService hightail = DeployedServer.bean("HightailBean", HightailService.class);
		ReviewJobService reviewJobs = DeployedServer.bean("ReviewJobBean", ReviewJobService.class);
		hightail.generateTokens("code-" + UUID.randomUUID(), session);
		ReviewJob job = new ReviewJob();
		job.setName("hightail review " + UUID.randomUUID());
		job.setDueDate(new Date(System.currentTimeMillis() + 86400000L));
		job.setType(reviewJobs.getAllReviewJobTypes(session).get(0));
		job.setPriority(reviewJobs.getAllReviewJobPriorities(session).get(0));
		job.setHightailReviews(true);
		TeamsIdentifier jobId = reviewJobs.createReviewJob(job, session);
		HightailSpace space = hightail.createSpace(HightailSpace.SpaceType.APPROVAL, job.getName(), null, session);
		String uploadUrl;
		try (Connection db = Database.connect();
			PreparedStatement link = db.prepareStatement("INSERT INTO OTMM_RVJOB_HT_SPACES (SPACE_ID, REVIEW_JOB_ID, NAME, URL) VALUES (?, ?, ?, ?)");
			PreparedStatement setting = db.prepareStatement("SELECT VALUE FROM SYSTEM_SETTINGS WHERE NAME = 'HIGHTAIL_UPLOAD_API_BASE_URL'"))
		{
			link.setString(1, space.getId());
			link.setString(2, jobId.asString());
			link.setString(3, space.getName());
			link.setString(4, space.getUrl());
			link.executeUpdate();
			ResultSet rs = setting.executeQuery();
			rs.next();
			uploadUrl = rs.getString(1) + "/api/v1/upload/resumable/" + space.getId();
		}

		List<AssetIdentifier> assets = ImportedAssets.importAssets("delivery", 3);
		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		selection.setAssetIds(Arrays.<TeamsIdentifier>asList(assets.get(0), assets.get(1)));
		long mark = ServerLog.mark();
		assertTrue(reviewJobs.addAssetsToReviewJob(jobId, selection, session).getErrorIdList().isEmpty());
		assertNotNull(ServerLog.await(mark, 30000, "(?s)message.error.license.not.found.{0,20000}Delivery assets failed"));
		assertEquals(2, files(jobId, "IN_PROGRESS"));

		// after the login: each asset's master content (as a stream) to the space's resumable upload with the user's tokens
		AssetContentLoadRequest load = new AssetContentLoadRequest();
		load.setLoadMasterContent(true);
		load.setRequestedFormat(ContentData.ContentDataSource.INPUTSTREAM);
		Object tokens = InServer.task(RetrieveOauthTokensByIdTask.class, session, session.getUserId());
		TreeSet<String> names = new TreeSet<String>();
		for (AssetIdentifier id : assets.subList(0, 2))
		{
			AssetContentInfo content = (AssetContentInfo) InServer.task(RetrieveAssetContentTask.class, session, id, load, new ContentDataRequest());
			names.add(content.getMasterContent().getName());
			InServer.handler(HightailCollaborateService.class, "uploadFileToHightailSpace", session, content.getMasterContent(), uploadUrl, tokens, null);
		}
		@SuppressWarnings("unchecked")
		List<HightailFileData> uploaded = (List<HightailFileData>) InServer.task(RetrieveSpaceFileDataTask.class, session, space.getId());
		TreeSet<String> uploadedNames = new TreeSet<String>();
		for (HightailFileData file : uploaded)
		{
			uploadedNames.add(file.getFileName());
		}
		assertEquals(names, uploadedNames);

		assertTrue(hightail.logoutTokens(session));
		selection.setAssetIds(Arrays.<TeamsIdentifier>asList(assets.get(2)));
		mark = ServerLog.mark();
		assertTrue(reviewJobs.addAssetsToReviewJob(jobId, selection, session).getErrorIdList().isEmpty());
		assertNotNull(ServerLog.await(mark, 30000, "(?s)Unable to retrieve access token to upload the assets.{0,400}Delivery assets failed"));
		assertEquals(3, files(jobId, "IN_PROGRESS"));
	}
}
