package com.weldero.server.mediaanalysis.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.weldero.mediaanalysis.MediaAnalysisConfidenceThreshold;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.mediaanalysis.interfaces.MediaAnalysisService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

/**
 * Assets put in the media analysis queue wait there (QUEUED, as image analysis: no model is in an analysis group, until
 * the processor takes them: STARTED); an asset that is still waiting is not queued again when it is added a second time.
 * Confidence thresholds that the administration changes are the ones read afterwards.
 */
public class MediaAnalysisBeanRemoteTest
{
	private static int rows(Connection db, AssetIdentifier id) throws Exception
	{
		try (PreparedStatement query = db.prepareStatement("SELECT count(*) FROM OTMM_MA_QUEUE WHERE UOI_ID = ?"))
		{
			query.setString(1, id.asString());
			try (ResultSet result = query.executeQuery())
			{
				result.next();
				return result.getInt(1);
			}
		}
	}

	@Test
	public void queuedAssetsWaitOnceInTheQueue() throws Exception
	{
		List<AssetIdentifier> ids = ImportedAssets.importAssets("ma", 2);
		MediaAnalysisService analysis = DeployedServer.bean("MediaAnalysisBean", MediaAnalysisService.class);
		analysis.addAssetstoQueue(ids, false, DeployedServer.session());
		analysis.addAssetstoQueue(new ArrayList<AssetIdentifier>(ids.subList(0, 1)), false, DeployedServer.session());
		try (Connection db = Database.connect())
		{
			for (AssetIdentifier id : ids)
			{
				assertEquals(1, rows(db, id));
				assertTrue(EnumSet.of(MediaAnalysisQueueStatus.QUEUED, MediaAnalysisQueueStatus.STARTED)
					.contains(analysis.retrieveAssetbyAssetId(id, DeployedServer.session()).getStatus()));
			}
		}
	}

	private static Float threshold(MediaAnalysisService analysis, String name) throws Exception
	{
		for (MediaAnalysisConfidenceThreshold threshold : analysis.retrieveAllConfidenceThresholds(DeployedServer.session()))
		{
			if (name.equals(threshold.getConfidenceName()))
			{
				return threshold.getConfidenceValue();
			}
		}
		return null;
	}

	@Test
	public void changedThresholdsAreReadBack() throws Exception
	{
		String name = "threshold" + Long.toString(System.nanoTime(), 36);
		try (Connection db = Database.connect();
			PreparedStatement insert = Database.prepare(db, "INSERT INTO OTMM_MA_CONFIDENCE_THRESHOLDS (CONFIDENCE_NAME, CONFIDENCE_VALUE) VALUES (?, 0.5)", name))
		{
			insert.executeUpdate();
		}
		MediaAnalysisService analysis = DeployedServer.bean("MediaAnalysisBean", MediaAnalysisService.class);
		analysis.updateAllConfidenceThresholds(Collections.singletonMap(name, 0.25f), DeployedServer.session());
		assertEquals(Float.valueOf(0.25f), threshold(analysis, name));
		analysis.updateAllConfidenceThresholds(Collections.singletonMap(name, 0.75f), DeployedServer.session());
		assertEquals(Float.valueOf(0.75f), threshold(analysis, name));
	}
}
