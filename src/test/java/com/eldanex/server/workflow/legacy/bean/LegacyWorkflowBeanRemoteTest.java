/*
 * Checks the legacy workflow service's project and subscription lookups on assets that reach a
 * project through a real import. The test makes a project and writes two small text files into the
 * import job's content directory. It imports them into the project, then asks which projects each
 * imported asset names, and does the same for an asset imported outside any project. Last, the
 * session's user subscribes to the first imported asset through the asset service, and its
 * participant id is checked as subscribed to that asset and not to the other.
 */
package com.eldanex.server.workflow.legacy.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.interfaces.UserService;
import com.eldanex.workflow.ProjectIdentifier;
import com.eldanex.workflow.interfaces.WorkflowService;
import com.eldanex.workflow.legacy.interfaces.LegacyWorkflowService;
import evsara.workflow.ProjectResultSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * LegacyWorkflowBean on the deployed server: two assets imported into a project (AssetImportBean) name it
 * as their project, an asset in no project names none; the user who subscribed to one of them is
 * subscribed to that one only.
 */
public class LegacyWorkflowBeanRemoteTest
{
	@Test
	public void importedAssetsNameTheirProject() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		LegacyWorkflowService legacy = DeployedServer.bean("LegacyWorkflowBean", LegacyWorkflowService.class);
		String projectName = "legacy project " + System.nanoTime();
		ProjectIdentifier project = DeployedServer.bean("WorkflowBean", WorkflowService.class).createProject(projectName, Collections.<TeamsNumberIdentifier>emptyList(), session);

		AssetImportService imports = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = imports.createImportJob(session);
		List<ImportAsset> assets = new ArrayList<ImportAsset>();
		for (int i = 0; i < 2; i++)
		{
			// nanoTime plus the loop index keeps the two names, and so the files, apart within a
			// run and across runs.
			String name = "in-project-" + System.nanoTime() + "-" + i;
			// Each file lies in the job's root content directory, and the content path below names
			// it by file name only, relative to that directory.
			File file = new File(job.getRootContentDirectory(), name + ".txt");
			Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
			Asset asset = new Asset();
			asset.setName(name);
			asset.setMetadata(new MetadataCollection());
			ContentInfo content = new ContentInfo();
			content.setContentPath(file.getName());
			asset.setMasterContentInfo(content);
			assets.add(new ImportAsset(name, asset));
		}
		job.setImportAssetList(assets);
		// Both assets must import; the success map's values are the new asset ids, read with
		// toString.
		AssetImportResult result = imports.importIntoProject(job, project, session);
		assertEquals(2, result.getSuccessfulAssetIdMap().size());
		for (Object assetId : result.getSuccessfulAssetIdMap().values())
		{
			ProjectResultSet projects = legacy.getAssetProjects(assetId.toString(), session);
			// Each imported asset names exactly one project, with the project's own id and name.
			assertArrayEquals(new String[] { project.asString() }, projects.getProjectIds());
			assertArrayEquals(new String[] { projectName }, projects.getProjectNames());
		}

		AssetIdentifier outside = ImportedAssets.importAssets("no-project", 1).get(0);
		// An asset imported outside any project names no project.
		assertEquals(0, legacy.getAssetProjects(outside.asString(), session).size());

		// the session's user subscribes to one of the assets: its participant is subscribed to that one only
		String participant = DeployedServer.bean("UserBean", UserService.class)
			.retrieveTeamsUsers(new UserIdentifier[] { session.getUserId() }, session)[0].getParticipant().getUoiId();
		// The success map's values in its iteration order. Which asset comes first does not
		// matter, since the other one is then checked as not subscribed.
		Object[] imported = result.getSuccessfulAssetIdMap().values().toArray();
		DeployedServer.bean("AssetBean", AssetService.class).subscribeToAsset(new AssetIdentifier(imported[0].toString()), session);
		// The subscription was made by user id, but the legacy check takes the participant id
		// found above.
		assertTrue(legacy.isSubscribed(participant, imported[0].toString(), session));
		assertFalse(legacy.isSubscribed(participant, imported[1].toString(), session));
	}
}
