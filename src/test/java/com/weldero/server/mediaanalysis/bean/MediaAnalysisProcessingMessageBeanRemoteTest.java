/*
 * Drives the media analysis queue of a deployed server from end to end: assets with generated
 * previews are imported, queued, and watched until each entry reaches STARTED and the server logs
 * the refused session. The test then does the submitter's posting itself through submit, while a
 * local HTTP endpoint on the callback address collects the results the analysis service sends
 * back, keyed by job id. setting supplies both URLs from the system settings and
 * importWithPreviews supplies the asset ids. The assertions compare the stored queue state with
 * the results that were posted.
 */
package com.weldero.server.mediaanalysis.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ServerLog;
import com.sun.net.httpserver.HttpServer;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.mediaanalysis.interfaces.MediaAnalysisService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * MediaAnalysisProcessingMessageBean on imported assets with previews: queueing them (MediaAnalysisBean, whose broadcast
 * reaches the bean) makes its processor take them (STARTED) and hand each to a request submitter, which opens the
 * requester's session first: the licence check refuses it. What a submitter does after that is tried with the internal
 * session: the preview is read and posted, as the submitter posts it, to the analysis service at MEDIAANALYSIS_ACCESS_URL
 * (the stand-in that scripts/start.sh starts), its answer is stored with the queue entry, and the service sends the result
 * computed from the image to OTMM_CALLBACK_URL, the web layer's endpoint (outside this program), which the test plays.
 * A preview that is no image is refused by the service, which the submitter stores as the entry's error.
 */
public class MediaAnalysisProcessingMessageBeanRemoteTest
{
	/**
	 * Reads a value from the system settings under the MEDIAANALYSIS and GENERAL keys, so the test
	 * uses the service and callback addresses the server is configured with.
	 */
	private static String setting(String name) throws Exception
	{
		return DeployedServer.bean("SystemBean", SystemService.class)
			.retrieveSystemSettingsByPrefDataId(new PrefDataId("MEDIAANALYSIS", "GENERAL", name), DeployedServer.session()).getValue();
	}

	/** Imports one asset per preview file (made in the import's directory by the given command, whose last word, the file's extension, becomes its path), the master file a copy. */
	private static List<AssetIdentifier> importWithPreviews(String[]... commands) throws Exception
	{
		AssetImportService service = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = service.createImportJob(DeployedServer.session());
		List<ImportAsset> imports = new ArrayList<ImportAsset>();
		for (String[] command : commands)
		{
			// The nanoTime suffix keeps asset names distinct between runs and between the commands
			// of one call.
			String name = "ma-" + System.nanoTime();
			File preview = new File(job.getRootContentDirectory(), name + "-preview" + command[command.length - 1]);
			// The command's last word is overwritten in the caller's own array with the preview's
			// full path, so the command writes its output to that path.
			command[command.length - 1] = preview.getPath();
			// Each command must exit with 0; otherwise the test fails before anything is imported.
			assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
			// The extension is cut from the preview path at its last dot, so for name ma-5 and
			// .png the preview is ma-5-preview.png and the master copy is ma-5.png, both in the
			// import's root content directory.
			File file = new File(preview.getParentFile(), name + command[command.length - 1].substring(preview.getPath().lastIndexOf('.')));
			Files.copy(preview.toPath(), file.toPath());
			Asset asset = new Asset();
			asset.setName(name);
			asset.setMetadata(new MetadataCollection());
			// Both content paths are bare file names, relative to the import's root content
			// directory.
			ContentInfo master = new ContentInfo();
			master.setContentPath(file.getName());
			asset.setMasterContentInfo(master);
			ContentInfo previewContent = new ContentInfo();
			previewContent.setContentPath(preview.getName());
			RenditionContentInfo renditions = new RenditionContentInfo();
			renditions.setPreviewContent(previewContent);
			asset.setRenditionContent(renditions);
			imports.add(new ImportAsset(name, asset));
		}
		job.setImportAssetList(imports);
		AssetImportResult result = service.performLegacyImportJob(job, DeployedServer.session());
		List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
		for (ImportAsset asset : imports)
		{
			// Ids come back in the order of the commands, looked up by each asset's local
			// reference id; an asset missing from the successful map gives null here and ends the
			// test with a NullPointerException.
			ids.add(new AssetIdentifier(result.getSuccessfulAssetIdMap().get(asset.getLocalReferenceId()).asString()));
		}
		return ids;
	}

	/** What the submitter does once it has a session: posts the preview with the job settings, stores the answer. */
	@SuppressWarnings("unchecked")
	private static MediaAnalysisQueue submit(MediaAnalysisQueue entry, String callbackUrl, SecuritySession session) throws Exception
	{
		// The preview is loaded as a byte array so its bytes can be posted as they are.
		RenditionLoadRequest load = new RenditionLoadRequest();
		load.setRequestedFormat(ContentData.ContentDataSource.BYTE_ARRAY);
		load.setLoadPreview(true);
		RenditionContentInfo renditions = DeployedServer.bean("AssetContentBean", AssetContentService.class)
			.retrieveRenditionContent(entry.getAssetId(), load, null, session);
		// The jobs path is appended directly to the configured access URL.
		HttpPost post = new HttpPost(setting("MEDIAANALYSIS_ACCESS_URL") + "rest/analytics/jobs");
		JSONObject settings = new JSONObject();
		settings.put("callback_url", callbackUrl);
		settings.put("language", "en_US");
		// The multipart body holds the preview bytes as the file part and a JSON job_settings part
		// carrying the callback URL and language.
		post.setEntity(MultipartEntityBuilder.create()
			.addBinaryBody("file", new ByteArrayInputStream(renditions.getPreviewContent().getContentData().getContentBytes()), ContentType.MULTIPART_FORM_DATA, null)
			.addTextBody("job_settings", settings.toJSONString(), ContentType.APPLICATION_JSON).build());
		HttpResponse response = HttpClientBuilder.create().build().execute(post);
		MediaAnalysisQueue update = new MediaAnalysisQueue();
		update.setId(entry.getId());
		update.setAssetId(entry.getAssetId());
		// Only status 201 counts as an accepted job: the parsed answer gives the job id, and its
		// status message goes into the error details field. Any other code marks the entry ERROR,
		// with the HTTP reason phrase as its details.
		if (response.getStatusLine().getStatusCode() == 201)
		{
			JSONObject answer = (JSONObject) new JSONParser().parse(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
			update.setStatus(MediaAnalysisQueueStatus.INPROGRESS);
			update.setJobId((String) answer.get("job_id"));
			update.setErrorDetails((String) ((JSONObject) answer.get("status")).get("message"));
		}
		else
		{
			update.setStatus(MediaAnalysisQueueStatus.ERROR);
			update.setErrorDetails(response.getStatusLine().getReasonPhrase());
		}
		// The update is stored, so later reads of the entry, by asset id or by job id, see the new
		// status.
		DeployedServer.bean("MediaAnalysisBean", MediaAnalysisService.class).updateAssetinQueue(update, session);
		return update;
	}

	@Test
	public void queuedImagesAreAnalysedByTheServiceBehindTheRefusedRequesterSession() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		MediaAnalysisService analysis = DeployedServer.bean("MediaAnalysisBean", MediaAnalysisService.class);
		// Three previews: a plain red 40x30 image, a white 40x30 image with a blue rectangle from
		// 10,5 to 29,19 (20 by 15 pixels), and a text file that is no image.
		List<AssetIdentifier> ids = importWithPreviews(new String[] { "convert", "-size", "40x30", "xc:red", ".png" },
			new String[] { "convert", "-size", "40x30", "xc:white", "-fill", "blue", "-draw", "rectangle 10,5 29,19", ".png" },
			new String[] { "cp", "/etc/hostname", ".txt" });

		// The mark taken before queueing limits the later log search to lines written after it.
		long mark = ServerLog.mark();
		analysis.addAssetstoQueue(ids, false, session);
		for (AssetIdentifier id : ids)
		{
			// Each entry is polled every 500 ms for at most 120 rounds, about a minute, while it
			// is QUEUED; after that it must be exactly STARTED.
			for (int i = 0; i < 120 && analysis.retrieveAssetbyAssetId(id, session).getStatus() == MediaAnalysisQueueStatus.QUEUED; i++)
			{
				Thread.sleep(500);
			}
			assertEquals(MediaAnalysisQueueStatus.STARTED, analysis.retrieveAssetbyAssetId(id, session).getStatus());
		}
		// The submitter's log line must appear within 20 seconds of the mark; a null from await
		// fails the test.
		assertNotNull(ServerLog.await(mark, 20000, "MediaAnalysisAsyncRequestSubmitter - [^\\n]*Unable to create local session to process Media Analysis"));

		URI callback = URI.create(setting("OTMM_CALLBACK_URL"));
		Map<String, JSONObject> results = new ConcurrentHashMap<String, JSONObject>();
		// The endpoint binds to the host and port of the configured callback URL so the service's
		// posts reach this test; a backlog of 0 leaves the queue length to the system default.
		HttpServer endpoint = HttpServer.create(new InetSocketAddress(callback.getHost(), callback.getPort()), 0);
		// Results are keyed by job_id in a concurrent map because the handler runs on the HTTP
		// server's threads while the test reads the map. A body that fails to parse gets 400; any
		// other gets 200 with no body (length -1).
		endpoint.createContext(callback.getPath(), exchange -> {
			try
			{
				JSONObject result = (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
				results.put((String) result.get("job_id"), result);
				exchange.sendResponseHeaders(200, -1);
			}
			catch (Exception e)
			{
				exchange.sendResponseHeaders(400, -1);
			}
			exchange.close();
		});
		endpoint.start();
		try
		{
			List<MediaAnalysisQueue> submitted = new ArrayList<MediaAnalysisQueue>();
			for (AssetIdentifier id : ids)
			{
				// Submitted entries keep the order of ids, so index 0 is the red image and index 1
				// the boxed one.
				submitted.add(submit(analysis.retrieveAssetbyAssetId(id, session), callback.toString(), session));
			}
			// The text preview is refused with HTTP 415, and submit stored its reason phrase as
			// the error details.
			MediaAnalysisQueue text = analysis.retrieveAssetbyAssetId(ids.get(2), session);
			assertEquals(MediaAnalysisQueueStatus.ERROR, text.getStatus());
			assertEquals("Unsupported Media Type", text.getErrorDetails());
			// Waits at most 40 rounds of 250 ms, 10 seconds in all, for two results, one per
			// image.
			for (int i = 0; i < 40 && results.size() < 2; i++)
			{
				Thread.sleep(250);
			}

			// Looking the entry up by job id checks that the job id stored by submit leads back to
			// the first asset.
			MediaAnalysisQueue red = analysis.retrieveAssetbyJobId(submitted.get(0).getJobId(), session);
			assertEquals(ids.get(0), red.getAssetId());
			assertEquals(MediaAnalysisQueueStatus.INPROGRESS, red.getStatus());
			JSONObject redResult = results.get(red.getJobId());
			// json-simple parses whole numbers as Long and decimals as Double, hence 40L here and
			// 1.0 below.
			assertEquals(40L, ((JSONObject) redResult.get("summary")).get("width"));
			assertEquals(30L, ((JSONObject) redResult.get("summary")).get("height"));
			// A single-colour image yields one score: red at full weight.
			JSONObject onlyColour = (JSONObject) ((JSONArray) redResult.get("color_scores")).get(0);
			assertEquals("#FF0000", onlyColour.get("color_id"));
			assertEquals(1.0, onlyColour.get("score"));

			JSONObject boxResult = results.get(submitted.get(1).getJobId());
			JSONObject area = (JSONObject) ((JSONObject) boxResult.get("summary")).get("area_of_interest");
			// The area of interest is the rectangle as a fraction of the image: left 10/40 = 0.25,
			// width 20/40 = 0.5, height 15/30 = 0.5.
			assertEquals(0.25, area.get("left"));
			assertEquals(0.5, area.get("width"));
			assertEquals(0.5, area.get("height"));
			// Two colours: the white ground and the blue rectangle.
			assertEquals(2, ((JSONArray) boxResult.get("color_scores")).size());
			assertTrue(((JSONArray) boxResult.get("color_scores")).toString().contains("\"color_id\":\"#0000FF\""));
		}
		finally
		{
			// Stopping the endpoint in finally frees the callback port even when an assertion
			// fails.
			endpoint.stop(0);
		}
	}
}
