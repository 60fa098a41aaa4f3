package com.weldero.server.asset.delivery.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.common.exception.BaseTeamsException;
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
import com.eldanex.server.reviewjob.task.PerformReviewJobAssetsSyncTask;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ExecutorCaller;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.ServerLog;
import com.weldero.job.Job;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.export.ExportJobRemoteTest;
import com.weldero.server.job.step.imprt.ProcessImportStep;
import com.weldero.server.job.step.reviewjob.GetContentFromHightailStep;
import com.weldero.server.job.step.reviewjob.HightailAssetsSyncDecider;
import com.weldero.server.job.step.reviewjob.SyncContentStep;
import com.weldero.server.reviewjob.collaborate.HightailCollaborateService;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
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
 * The review job's assets sync (the HightailSync job of PerformReviewJobAssetsSyncTask, hightailsync.xml) finds the two
 * new files of a space, and stops at its first step's login; its steps after that login, played with the internal
 * session, find no new versions, then download the new files (GetContentFromHightailStep) into an import job that
 * SyncContentStep hands to an Import
 * job (initiated as the user: refused), whose import (played) makes the two assets. A review job that is not
 * Hightail's has no sync.
 */
public class DeliveryAssetsBeanRemoteTest
{
	private static final Map<String, String> NONE = Collections.emptyMap();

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

	/** A review job made as the web client makes one (Hightail's or not). */
	private static TeamsIdentifier reviewJob(ReviewJobService reviewJobs, String name, boolean hightail, SecuritySession session) throws Exception
	{
		ReviewJob job = new ReviewJob();
		job.setName(name);
		job.setDueDate(new Date(System.currentTimeMillis() + 86400000L));
		job.setType(reviewJobs.getAllReviewJobTypes(session).get(0));
		job.setPriority(reviewJobs.getAllReviewJobPriorities(session).get(0));
		job.setHightailReviews(hightail);
		return reviewJobs.createReviewJob(job, session);
	}

	/** Links the space to the review job as the outside web layer does (a row); gives the space's upload URL. */
	private static String link(TeamsIdentifier jobId, HightailSpace space) throws Exception
	{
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
			return rs.getString(1) + "/api/v1/upload/resumable/" + space.getId();
		}
	}

	/** As the delivery after its login: each asset's master content (as a stream) to the space's resumable upload with the user's tokens; gives the contents by name. */
	private static Map<String, byte[]> upload(List<AssetIdentifier> assets, String uploadUrl, SecuritySession session) throws Exception
	{
		AssetContentLoadRequest load = new AssetContentLoadRequest();
		load.setLoadMasterContent(true);
		load.setRequestedFormat(ContentData.ContentDataSource.INPUTSTREAM);
		Object tokens = InServer.task(RetrieveOauthTokensByIdTask.class, session, session.getUserId());
		Map<String, byte[]> contents = new TreeMap<String, byte[]>();
		for (AssetIdentifier id : assets)
		{
			AssetContentInfo content = (AssetContentInfo) InServer.task(RetrieveAssetContentTask.class, session, id, load, new ContentDataRequest());
			contents.put(content.getMasterContent().getName(), Files.readAllBytes(content.getMasterContent().getFile().toPath()));
			InServer.handler(HightailCollaborateService.class, "uploadFileToHightailSpace", session, content.getMasterContent(), uploadUrl, tokens, null);
		}
		return contents;
	}

	@Test
	public void hightailUploadOfAddedAssetsRunsBehindTheUsersLogin() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		HightailService hightail = DeployedServer.bean("HightailBean", HightailService.class);
		ReviewJobService reviewJobs = DeployedServer.bean("ReviewJobBean", ReviewJobService.class);
		hightail.generateTokens("business-" + UUID.randomUUID(), session);
		String name = "hightail review " + UUID.randomUUID();
		TeamsIdentifier jobId = reviewJob(reviewJobs, name, true, session);
		HightailSpace space = hightail.createSpace(HightailSpace.SpaceType.APPROVAL, name, null, session);
		String uploadUrl = link(jobId, space);

		List<AssetIdentifier> assets = ImportedAssets.importAssets("delivery", 3);
		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		selection.setAssetIds(Arrays.<TeamsIdentifier>asList(assets.get(0), assets.get(1)));
		long mark = ServerLog.mark();
		assertTrue(reviewJobs.addAssetsToReviewJob(jobId, selection, session).getErrorIdList().isEmpty());
		assertNotNull(ServerLog.await(mark, 30000, "(?s)message.error.license.not.found.{0,20000}Delivery assets failed"));
		assertEquals(2, files(jobId, "IN_PROGRESS"));

		Set<String> names = upload(assets.subList(0, 2), uploadUrl, session).keySet();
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

	@Test
	public void hightailSyncImportsTheSpacesNewFilesBehindTheUsersLogin() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		HightailService hightail = DeployedServer.bean("HightailBean", HightailService.class);
		ReviewJobService reviewJobs = DeployedServer.bean("ReviewJobBean", ReviewJobService.class);
		hightail.generateTokens("business-" + UUID.randomUUID(), session);
		String name = "hightail sync " + UUID.randomUUID();
		TeamsIdentifier jobId = reviewJob(reviewJobs, name, true, session);
		HightailSpace space = hightail.createSpace(HightailSpace.SpaceType.APPROVAL, name, null, session);
		// two files put into the space by others (here by the program's own upload)
		Map<String, byte[]> files = upload(ImportedAssets.importAssets("sync", 2), link(jobId, space), session);
		assertNull(reviewJobs.startReviewJob(jobId, session).getError());

		// the sync job decides on the space's new files and stops at its first step's login
		Long syncJobId = (Long) InServer.task(PerformReviewJobAssetsSyncTask.class, session, jobId, null, null, null);
		Job job = DeployedServer.failedJob(syncJobId, session);
		assertEquals("HightailSync", job.getJobType());
		assertEquals("message.error.license.not.found", job.getJobContext().getData().get("statusMessageId"));

		// after the login: the new files downloaded into an import job, which is handed on and imported
		ExecutorCaller executor = InServer.executor();
		Long instance = ExportJobRemoteTest.instanceOf(job);
		Object[] versions = executor.execute(GetContentFromHightailStep.class.getName(), Collections.singletonMap("fileCategory", "NEW_VERSIONS"), instance,
			job.getJobContext(), session);
		assertEquals("COMPLETED", versions[0]);
		Object[] decided = executor.execute(HightailAssetsSyncDecider.class.getName(), NONE, instance, (JobContext) versions[1], session);
		assertEquals("NEW_FILES", decided[0]);
		Object[] downloaded = executor.execute(GetContentFromHightailStep.class.getName(), Collections.singletonMap("fileCategory", "NEW_FILES"), instance,
			(JobContext) decided[1], session);
		assertEquals("COMPLETED", downloaded[0]);
		File staging = new File(((ImportJob) ((JobContext) downloaded[1]).getData().get("importJob")).getRootContentDirectory());
		for (Map.Entry<String, byte[]> file : files.entrySet())
		{
			assertArrayEquals(file.getValue(), Files.readAllBytes(new File(staging, file.getKey()).toPath()));
		}
		long mark = ServerLog.mark();
		Object[] handedOn = executor.execute(SyncContentStep.class.getName(), Collections.singletonMap("mode", "IMPORT"), instance,
			(JobContext) downloaded[1], session);
		assertEquals("the job stops until its import has run", "STOP", handedOn[0]);
		assertNotNull("the Import job's request, initiated as the user",
			ServerLog.await(mark, 30000, "JobExecutorMDBean - \\S+: \\[message.error.license.not.found\\]"));
		JobContext importContext = new JobContext();
		importContext.getData().put("importJob", ((JobContext) handedOn[1]).getData().get("importJob"));
		importContext.getData().put("isContentStaged", true);
		Object[] imported = executor.execute(ProcessImportStep.class.getName(), NONE, null, importContext, session);
		assertEquals("COMPLETED", imported[0]);
		TreeSet<String> importedNames = new TreeSet<String>();
		@SuppressWarnings("unchecked")
		List<AssetIdentifier> importedIds = ((ListContextWrapper<AssetIdentifier>) ((JobContext) imported[1]).getData().get("assetIds")).getListData();
		for (AssetIdentifier id : importedIds)
		{
			importedNames.add(AssetServices.getInstance().retrieveAsset(id, new AssetDataLoadRequest(), session).getName());
		}
		assertEquals(files.keySet(), importedNames);

		TeamsIdentifier other = reviewJob(reviewJobs, "not hightail " + UUID.randomUUID(), false, session);
		try
		{
			InServer.task(PerformReviewJobAssetsSyncTask.class, session, other, null, null, null);
			fail("a review job that is not Hightail's has no sync");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.reviewjob.invalid-for-style", e.getMessageId());
		}
	}
}
