package com.weldero.server.shutterstock.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.interfaces.ContainerService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.container.bean.ContainerBeanRemoteTest;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ExecutorCaller;
import com.eldanex.test.InServer;
import com.eldanex.test.ServerLog;
import com.weldero.job.Job;
import com.weldero.job.JobContext;
import com.weldero.job.Status;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.mediamanager.shutterstock.RetrieveShutterstockAssetsRequest;
import com.weldero.mediamanager.shutterstock.ShutterstockField;
import com.weldero.mediamanager.shutterstock.ShutterstockFileInfo;
import com.weldero.mediamanager.shutterstock.ShutterstockMetadata;
import com.weldero.mediamanager.shutterstock.TokenValidation;
import com.weldero.mediamanager.shutterstock.interfaces.ShutterstockService;
import com.weldero.server.job.step.export.ExportJobRemoteTest;
import com.weldero.server.job.step.imprt.ProcessImportStep;
import com.weldero.server.job.step.shutterstock.ImportFilesFromShutterstockStep;
import com.weldero.server.job.step.shutterstock.StageFilesFromShutterstockStep;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * ShutterstockBean, whose caller is the web client, with the Shutterstock API's stand-in (shutterstock.api.ShutterstockServer,
 * started by scripts/start.sh, answering from its files). The sign-in: an authorisation code is exchanged for a token (a
 * code sent again is refused), which passes the check with the account's subscriptions, gives two images' details and is
 * logged out. A licensed file is retrieved into the request's folder by the RetrieveShutterstockAssets job
 * (shutterstock.xml), which runs to its first step's login, refused by the licence check; its steps are played after
 * that login with the internal session (ExecutorBean, as the job's Executor calls it): on two images,
 * StageFilesFromShutterstockStep licenses the image (one download of the subscription) and stages its file into a new
 * import job, ImportFilesFromShutterstockStep makes the import of it into the folder and hands it to an Import job
 * (JobExecutorMDBean initiates it as the user: refused), whose import (ProcessImportStep) is played after that login
 * too: the folder holds the two images. A
 * subscription that the account does not hold is refused at the licence, taking no download.
 */
public class ShutterstockBeanRemoteTest
{
	private static final String SUBSCRIPTION = "s10001";

	private static final Map<String, String> NONE = Collections.emptyMap();

	private static JSONObject json(String text) throws Exception
	{
		return (JSONObject) new JSONParser().parse(text);
	}

	/** The downloads left in the subscription, as the token check gives the account's subscriptions. */
	private static long downloadsLeft(ShutterstockService shutterstock, SecuritySession session) throws Exception
	{
		for (Object subscription : (JSONArray) json(shutterstock.validateShutterstockTokens(session).getProviderInfo()).get("data"))
		{
			if (SUBSCRIPTION.equals(((JSONObject) subscription).get("id")))
			{
				return (Long) ((JSONObject) ((JSONObject) subscription).get("allotment")).get("downloads_left");
			}
		}
		throw new AssertionError("no subscription " + SUBSCRIPTION);
	}

	/** Starts the job for the image as the web client does (the file's name, its description, the folder); gives it once it has failed at its first step's login. */
	private static Job start(ShutterstockService shutterstock, String image, String subscription, TeamsIdentifier folder, SecuritySession session)
		throws Exception
	{
		ShutterstockFileInfo file = new ShutterstockFileInfo();
		file.setShutterstockId(image);
		file.setSubscriptionId(subscription);
		file.setFormat("jpg");
		file.setSize("huge");
		file.setFileName("ss" + image + "-" + System.nanoTime() + ".jpg");
		ShutterstockField description = new ShutterstockField();
		description.setKey("description");
		description.setValue((String) json(shutterstock.retrieveShutterstockObjectInfo(image, "image", null, session).getObjectInfo()).get("description"));
		description.setDataType(ShutterstockField.FieldType.STRING);
		ShutterstockMetadata metadata = new ShutterstockMetadata();
		metadata.setFields(new ArrayList<ShutterstockField>(Collections.singletonList(description)));
		file.setMetadata(metadata);
		RetrieveShutterstockAssetsRequest request = new RetrieveShutterstockAssetsRequest();
		request.setFileInfo(file);
		request.setFolderId(folder);
		Long jobId = shutterstock.retrieveShutterstockAssets(request, session);
		Job job = DeployedServer.failedJob(jobId, session);
		assertEquals("RetrieveShutterstockAssets", job.getJobType());
		assertEquals(Status.FAILED, job.getStatus());
		assertEquals("message.error.license.not.found", job.getJobContext().getData().get("statusMessageId"));
		return job;
	}

	@Test
	public void signInChecksAndImageDetails() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ShutterstockService shutterstock = DeployedServer.bean("ShutterstockBean", ShutterstockService.class);
		shutterstock.logoutShutterstockTokens(session);

		TokenValidation validation = shutterstock.validateShutterstockTokens(session);
		assertFalse(validation.isValid());
		assertTrue("the sign-in's redirect to the web layer: " + validation.getRedirectUrl(),
			validation.getRedirectUrl().matches("http://[^/]+/otmmapi/v6/shutterstock/tokens/oauth2"));
		String code = "code-" + UUID.randomUUID();
		shutterstock.generateShutterstockTokens(code, session);
		try
		{
			shutterstock.generateShutterstockTokens(code, session);
			fail("an authorisation code is taken once");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.shutterstock.authorization.failed", e.getMessageId());
		}
		validation = shutterstock.validateShutterstockTokens(session);
		assertTrue(validation.isValid());
		assertTrue(validation.getProviderInfo(), validation.getProviderInfo().contains("\"" + SUBSCRIPTION + "\""));

		JSONObject first = json(shutterstock.retrieveShutterstockObjectInfo("100001", "image", null, session).getObjectInfo());
		JSONObject second = json(shutterstock.retrieveShutterstockObjectInfo("100002", "image", "en", session).getObjectInfo());
		assertEquals("Sky blue to navy gradient", first.get("description"));
		assertEquals(64L, ((JSONObject) ((JSONObject) first.get("assets")).get("huge_jpg")).get("width"));
		assertEquals(60L, ((JSONObject) ((JSONObject) second.get("assets")).get("huge_jpg")).get("height"));

		assertTrue(shutterstock.logoutShutterstockTokens(session));
		assertFalse(shutterstock.validateShutterstockTokens(session).isValid());
	}

	@Test
	public void retrievedFilesAreLicensedStagedAndImportedIntoTheFolder() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ShutterstockService shutterstock = DeployedServer.bean("ShutterstockBean", ShutterstockService.class);
		ExecutorCaller executor = InServer.executor();
		shutterstock.generateShutterstockTokens("code-" + UUID.randomUUID(), session);
		long left = downloadsLeft(shutterstock, session);
		ContainerService containers = DeployedServer.bean("ContainerBean", ContainerService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		TeamsIdentifier folder = containers.createRootContainerByName("Shutterstock" + unique, ContainerConstants.RootType.PUBLIC_ROOT,
			ContainerBeanRemoteTest.newContainerType("Folders" + unique, true).getName(), session);
		Set<String> importedIds = new HashSet<String>();

		for (String image : new String[] { "100001", "100002" })
		{
			Job job = start(shutterstock, image, SUBSCRIPTION, folder, session);
			String name = ((ShutterstockFileInfo) job.getJobContext().getData().get("shutterstockFileInfo")).getFileName();
			Object[] staged = executor.execute(StageFilesFromShutterstockStep.class.getName(), NONE, ExportJobRemoteTest.instanceOf(job),
				job.getJobContext(), session);
			assertEquals("COMPLETED", staged[0]);
			JobContext context = (JobContext) staged[1];
			File file = new File(((ImportJob) context.getData().get("importJob")).getRootContentDirectory(), name);
			JSONObject huge = (JSONObject) ((JSONObject) json(shutterstock.retrieveShutterstockObjectInfo(image, "image", null, session).getObjectInfo())
				.get("assets")).get("huge_jpg");
			assertEquals("the licensed file is staged", huge.get("file_size"), file.length());

			long mark = ServerLog.mark();
			Object[] handedOn = executor.execute(ImportFilesFromShutterstockStep.class.getName(), Collections.singletonMap("mode", "IMPORT"),
				ExportJobRemoteTest.instanceOf(job), context, session);
			assertEquals("COMPLETED", handedOn[0]);
			assertNotNull("the Import job's request, initiated as the user",
				ServerLog.await(mark, 30000, "JobExecutorMDBean - \\S+: \\[message.error.license.not.found\\]"));
			ImportJob importJob = (ImportJob) ((JobContext) handedOn[1]).getData().get("importJob");
			List<ImportAsset> importAssets = importJob.getImportAssetList();
			assertEquals(1, importAssets.size());

			JobContext importContext = new JobContext();
			importContext.getData().put("importJob", importJob);
			importContext.getData().put("isContentStaged", true);
			Object[] imported = executor.execute(ProcessImportStep.class.getName(), NONE, null, importContext, session);
			assertEquals("COMPLETED", imported[0]);
			@SuppressWarnings("unchecked")
			List<AssetIdentifier> assets = ((ListContextWrapper<AssetIdentifier>) ((JobContext) imported[1]).getData().get("assetIds")).getListData();
			assertEquals(1, assets.size());
			assertEquals(name, AssetServices.getInstance().retrieveAsset(assets.get(0), new AssetDataLoadRequest(), session).getName());
			importedIds.add(assets.get(0).asString());
		}
		assertEquals("one download a licensed file", left - 2, downloadsLeft(shutterstock, session));
		Set<String> inFolder = new HashSet<String>();
		for (TeamsIdentifier id : containers.getChildAssetsIds(folder, 0, 10, session))
		{
			inFolder.add(id.asString());
		}
		assertEquals("the folder holds the imported images", importedIds, inFolder);

		Job job = start(shutterstock, "100001", "s99999", null, session);
		try
		{
			executor.execute(StageFilesFromShutterstockStep.class.getName(), NONE, ExportJobRemoteTest.instanceOf(job), job.getJobContext(), session);
			fail("a subscription of another account licenses nothing");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.shutterstock.license-asset.failed", e.getMessageId());
		}
		assertEquals(left - 2, downloadsLeft(shutterstock, session));
	}
}
