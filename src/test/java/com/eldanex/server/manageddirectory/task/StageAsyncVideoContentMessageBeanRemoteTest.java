/*
 * The test imports two assets, makes two directories in the video staging area and raises one
 * staging message for each: proxies into one, masters into the other. The message is handled
 * asynchronously, so the test polls the masters directory until both files appear, and then
 * expects the proxies directory to be empty.
 */
package com.eldanex.server.manageddirectory.task;

import static org.junit.Assert.assertEquals;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetIdentifierArray;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * StageAsyncVideoContentMessageBean on the deployed server, sent its message by
 * ManagedDirectoryBean.raiseAsyncStageVideoMessage: the master files of two imported assets are staged
 * into a directory of the seeded video staging area; asked for proxies, which these assets lack, it
 * stages nothing.
 */
public class StageAsyncVideoContentMessageBeanRemoteTest
{
	@Test
	public void masterFilesOfTwoAssetsAreStagedAndMissingProxiesAreNot() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ManagedDirectoryService directories = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("stage-video", 2);
		AssetIdentifierArray assets = new AssetIdentifierArray();
		assets.setAssetIdentifiers(ids.toArray(new AssetIdentifier[0]));
		long unique = System.nanoTime();
		// Both directories share the run's nanoTime suffix and differ only by prefix.
		TeamsIdentifier masters = directories.createManagedDirectory(new ManagedDirectory("VIDEO_FILE_STAGING_AREA", null, "masters-" + unique), session).getManagedDirectoryId();
		TeamsIdentifier proxies = directories.createManagedDirectory(new ManagedDirectory("VIDEO_FILE_STAGING_AREA", null, "proxies-" + unique), session).getManagedDirectoryId();

		// With true the message asks for proxies and with false for master files.
		directories.raiseAsyncStageVideoMessage(assets, proxies, true, session);
		directories.raiseAsyncStageVideoMessage(assets, masters, false, session);
		Set<String> staged = new TreeSet<String>();
		// Polls at most 60 times at 500 ms, about 30 s, and stops as soon as two names are seen.
		for (int i = 0; i < 60 && staged.size() < 2; i++)
		{
			Thread.sleep(500);
			// Cleared each round so the set holds only the current listing.
			staged.clear();
			for (String path : directories.retrieveFiles(masters, true, session))
			{
				// Removes digit runs between dashes, so "stage-video-123-0.txt" becomes
				// "stage-video-0.txt" and can be compared with the fixed names below.
				staged.add(new File(path).getName().replaceAll("-\\d+-", "-"));
			}
		}
		assertEquals(new TreeSet<String>(Arrays.asList("stage-video-0.txt", "stage-video-1.txt")), staged);
		// The proxies directory is checked only once, after the masters are in place.
		assertEquals(0, directories.retrieveFiles(proxies, true, session).length);
	}
}
