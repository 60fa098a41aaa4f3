package com.weldero.server.job.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ExecutorCaller;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.ListDataDecider;
import com.weldero.server.job.step.LockAssetsStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * ExecutorBean runs a job's steps and decisions for the job's Executor. The program never reaches it behind the licence
 * check: a step's Executor opens the initiator's session first (refused: JobBeanRemoteTest), and a decision comes only
 * after a step (Executor.decide reads the previous step's execution). The test plays the Executor after that login, with
 * the internal session: a decision on the context's list of two imported assets, then a step that locks them; an empty
 * list decides NO, and a list without data locks nothing.
 */
public class ExecutorBeanRemoteTest
{
	private static JobContext context(ListContextWrapper<AssetIdentifier> assetIds)
	{
		JobContext context = new JobContext();
		context.getData().put("assetIds", assetIds);
		return context;
	}

	private static boolean locked(AssetIdentifier id, SecuritySession session) throws Exception
	{
		return AssetServices.getInstance().retrieveAsset(id, new AssetDataLoadRequest(), session).isLocked();
	}

	@Test
	public void aDecisionOnTheContextsAssetsAndAStepThatLocksThem() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ExecutorCaller executor = InServer.executor();
		List<AssetIdentifier> assets = ImportedAssets.importAssets("exe", 2);
		Map<String, String> none = Collections.emptyMap();
		Map<String, String> lockAssets = Collections.singletonMap("assetIds", "{assetIds}");

		assertEquals("YES", executor.execute(ListDataDecider.class.getName(), none, null,
			context(new ListContextWrapper<AssetIdentifier>(new ArrayList<AssetIdentifier>(assets))), session)[0]);
		assertEquals("NO", executor.execute(ListDataDecider.class.getName(), none, null,
			context(new ListContextWrapper<AssetIdentifier>(new ArrayList<AssetIdentifier>())), session)[0]);

		assertEquals("COMPLETED", executor.execute(LockAssetsStep.class.getName(), lockAssets, null,
			context(new ListContextWrapper<AssetIdentifier>(null)), session)[0]);
		assertFalse(locked(assets.get(0), session));
		assertEquals("COMPLETED", executor.execute(LockAssetsStep.class.getName(), lockAssets, null,
			context(new ListContextWrapper<AssetIdentifier>(new ArrayList<AssetIdentifier>(assets))), session)[0]);
		for (AssetIdentifier id : assets)
		{
			assertTrue(locked(id, session));
		}
	}
}
