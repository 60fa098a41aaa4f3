package com.weldero.server.mediaanalysis.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataModelsByFieldGroupTask;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.weldero.mediaanalysis.MediaAnalysisConfidenceThreshold;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.mediaanalysis.interfaces.MediaAnalysisService;
import com.weldero.mediaanalysis.video.VideoInsightRequest;
import com.weldero.server.mediaanalysis.entity.VideoSpeechTextEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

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

	/** An asset still waiting in the queue that is added once more, for re-analysis, waits there once. */
	@Test
	public void aWaitingAssetAddedForReAnalysisWaitsOnce() throws Exception
	{
		AssetIdentifier id = ImportedAssets.importAssets("ma-again", 1).get(0);
		MediaAnalysisService analysis = DeployedServer.bean("MediaAnalysisBean", MediaAnalysisService.class);
		analysis.addAssettoQueue(id, false, DeployedServer.session());
		analysis.addAssettoQueue(id, true, DeployedServer.session());
		try (Connection db = Database.connect())
		{
			assertEquals(1, rows(db, id));
		}
	}

	/** A speech text that is new, or whose text id is set to none, has no text id. */
	@Test
	public void aSpeechTextWithoutTextIdHasNone()
	{
		VideoSpeechTextEntity entity = new VideoSpeechTextEntity();
		assertNull(entity.getTextId());
		entity.setTextId(null);
		assertNull(entity.getTextId());
	}

	/** A request for a video's speech text alone gets it. */
	@Test
	public void aVideosSpeechTextIsReadAlone() throws Exception
	{
		VideoInsightRequest request = new VideoInsightRequest();
		request.setLoadSpeechText(true);
		assertEquals("hello", speechText(request));
	}

	/** A request for all insights of a video gets its speech text among them. */
	@Test
	public void allInsightsOfAVideoHoldItsSpeechText() throws Exception
	{
		VideoInsightRequest request = new VideoInsightRequest();
		request.setLoadAllInsights(true);
		assertEquals("hello", speechText(request));
	}

	/** The speech text that the request reads of a video whose speech is "hello" (the video analysis field group on the default model meanwhile). */
	private static String speechText(VideoInsightRequest request) throws Exception
	{
		AssetIdentifier id = ImportedAssets.importAssets("insights", 1).get(0);
		try (Connection db = Database.connect())
		{
			Database.prepare(db, "UPDATE UOIS SET CONTENT_TYPE = 'VIDEO' WHERE UOI_ID = ?", id.asString()).executeUpdate();
			Database.prepare(db, "INSERT INTO OTMM_MA_VIDEO_SPEECH_TEXT (SPEECH_ID, ASSET_ID, TEXT_TYPE, TEXT) VALUES (1, ?, 'SPEECH', 'hello')",
				id.asString()).executeUpdate();
			videoGroupOnDefaultModel(db, "INSERT INTO MODEL_CATEGORY_MAP VALUES (?, ?, 9)", true);
			try
			{
				return DeployedServer.bean("MediaAnalysisBean", MediaAnalysisService.class).retrieveVideoInsights(id, request, DeployedServer.session())
					.getSpeechText().get(0).getText();
			}
			finally
			{
				videoGroupOnDefaultModel(db, "DELETE FROM MODEL_CATEGORY_MAP WHERE MODEL_ID = ? AND CATEGORY_ID = ?", false);
			}
		}
	}

	/** Runs the statement on the default model's row of the video analysis field group, clears the server's metadata cache and waits until it shows the group so. */
	private static void videoGroupOnDefaultModel(Connection db, String sql, boolean on) throws Exception
	{
		String group = "ELDANEX.CATEGORY.MEDIA ANALYSIS VIDEO";
		Database.prepare(db, sql, "ELDANEX.MODEL.DEFAULT", group).executeUpdate();
		DeployedServer.send("TEAMS.cache", true, Map.of("CACHE_CATEGORY", "METADATA_INFO"));
		for (int i = 0; i < 60 && (InServer.task(RetrieveMetadataModelsByFieldGroupTask.class, DeployedServer.session(), group) != null) != on; i++)
		{
			Thread.sleep(500);
		}
	}
}
