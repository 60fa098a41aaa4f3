// Stand-in for the media analysis service (the "RMA server" at MEDIAANALYSIS/GENERAL MEDIAANALYSIS_ACCESS_URL), an outside HTTP service that no registry serves.
package rma.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Takes the analysis jobs that the server posts: an image as the multipart part "file" with the JSON part "job_settings"
 * (rest/analytics/jobs and its color-scores and area-of-interest forms, MediaAnalysisAsyncRequestSubmitter) or a JSON
 * body naming a "video_url" (rest/videoanalytics/jobs, AsyncVideoAnalysisRequestSubmitter). It answers 201 with the job
 * id, or 415 for media that ImageMagick or ffprobe cannot read, then posts the result (frame size, duration, colour
 * scores, area of interest) as JSON to the job's callback_url. A DELETE of a job (MediaAnalysisServiceNotifier)
 * forgets it. Started by scripts/start.sh: {@code java rma.service.MediaAnalysisServer HOST PORT}.
 */
public class MediaAnalysisServer
{
	private static final Log log = LogFactory.getLog(MediaAnalysisServer.class);

	private final Set<String> jobs = ConcurrentHashMap.newKeySet();
	private final ExecutorService callbacks = Executors.newSingleThreadExecutor();
	private final HttpClient client = HttpClient.newHttpClient();

	public static void main(String[] args) throws IOException
	{
		MediaAnalysisServer service = new MediaAnalysisServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
		server.createContext("/rest/analytics/jobs", exchange -> service.handle(exchange, false));
		server.createContext("/rest/videoanalytics/jobs", exchange -> service.handle(exchange, true));
		server.start();
		log.info("Media analysis service listening on " + args[0] + ":" + args[1]);
	}

	private void handle(HttpExchange exchange, boolean video) throws IOException
	{
		try
		{
			if ("DELETE".equals(exchange.getRequestMethod()))
			{
				String path = exchange.getRequestURI().getPath();
				exchange.sendResponseHeaders(jobs.remove(path.substring(path.lastIndexOf('/') + 1)) ? 204 : 404, -1);
				return;
			}
			JSONObject settings;
			JSONObject result;
			if (video)
			{
				JSONObject request = parse(exchange.getRequestBody());
				settings = (JSONObject) request.get("job_settings");
				result = probeVideo((String) request.get("video_url"));
			}
			else
			{
				MimeMultipart form = new MimeMultipart(new ByteArrayDataSource(exchange.getRequestBody(), exchange.getRequestHeaders().getFirst("Content-Type")));
				File file = File.createTempFile("rma", ".media");
				settings = null;
				try
				{
					for (int i = 0; i < form.getCount(); i++)
					{
						BodyPart part = form.getBodyPart(i);
						String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
						if ("file".equals(name))
						{
							Files.copy(part.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
						else if ("job_settings".equals(name))
						{
							settings = parse(part.getInputStream());
						}
					}
					result = analyseImage(file);
				}
				finally
				{
					file.delete();
				}
			}
			if (result == null)
			{
				exchange.sendResponseHeaders(415, -1);
				return;
			}
			String jobId = UUID.randomUUID().toString();
			jobs.add(jobId);
			result.put("job_id", jobId);
			result.put("status", status("COMPLETED", "Analysis completed"));
			JSONObject accepted = new JSONObject();
			accepted.put("job_id", jobId);
			accepted.put("status", status("QUEUED", "Analysis job accepted"));
			byte[] answer = accepted.toJSONString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(201, answer.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(answer);
			}
			String callbackUrl = settings == null ? null : (String) settings.get("callback_url");
			callbacks.submit(() -> callBack(callbackUrl, result));
		}
		catch (Exception e)
		{
			log.error("Analysis request failed", e);
			exchange.sendResponseHeaders(400, -1);
		}
		finally
		{
			exchange.close();
		}
	}

	/** Frame size, colour scores (the share of each of up to 4 colours in a 64x64 sample) and area of interest (the part that differs from the border) of an image; null if unreadable. */
	private static JSONObject analyseImage(File file) throws Exception
	{
		String size = run("identify", "-format", "%w %h", file + "[0]");
		String box = run("convert", file + "[0]", "-format", "%@", "info:");
		String histogram = run("convert", file + "[0]", "-sample", "64x64!", "-colors", "4", "-format", "%c", "histogram:info:-");
		if (size == null || box == null || histogram == null)
		{
			return null;
		}
		double width = Double.parseDouble(size.split(" ")[0]);
		double height = Double.parseDouble(size.split(" ")[1]);
		// WxH+X+Y; an image of one colour has no box (0x0)
		String[] geometry = box.split("[x+]");
		double[] area = Double.parseDouble(geometry[0]) == 0 ? new double[] { 0, 0, width, height }
			: new double[] { Double.parseDouble(geometry[3]), Double.parseDouble(geometry[2]), Double.parseDouble(geometry[0]), Double.parseDouble(geometry[1]) };
		JSONObject areaOfInterest = new JSONObject();
		areaOfInterest.put("top", area[0] / height);
		areaOfInterest.put("left", area[1] / width);
		areaOfInterest.put("width", area[2] / width);
		areaOfInterest.put("height", area[3] / height);
		JSONObject summary = new JSONObject();
		summary.put("width", (long) width);
		summary.put("height", (long) height);
		summary.put("area_of_interest", areaOfInterest);
		// histogram lines: "count: (r,g,b) #RRGGBB name"
		Matcher colors = Pattern.compile("(\\d+):.*?(#\\p{XDigit}+)").matcher(histogram);
		JSONArray scores = new JSONArray();
		while (colors.find())
		{
			JSONObject score = new JSONObject();
			score.put("color_id", colors.group(2));
			score.put("score", Double.parseDouble(colors.group(1)) / (64 * 64));
			scores.add(score);
		}
		JSONObject result = new JSONObject();
		result.put("summary", summary);
		result.put("color_scores", scores);
		return result;
	}

	/** Duration and frame size of a video or sound read from its URL by ffprobe; null if unreadable. */
	private static JSONObject probeVideo(String url) throws Exception
	{
		String output = url == null ? null
			: run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=width,height", "-of", "default=noprint_wrappers=1", url);
		if (output == null)
		{
			return null;
		}
		JSONObject summary = new JSONObject();
		for (String word : output.split("\\s+"))
		{
			String[] entry = word.split("=");
			if (!summary.containsKey(entry[0]) && !"N/A".equals(entry[1]))
			{
				summary.put(entry[0], "duration".equals(entry[0]) ? (Object) Double.valueOf(entry[1]) : (Object) Long.valueOf(entry[1]));
			}
		}
		JSONObject result = new JSONObject();
		result.put("summary", summary);
		return result;
	}

	private void callBack(String callbackUrl, JSONObject result)
	{
		if (callbackUrl == null)
		{
			return;
		}
		try
		{
			HttpResponse<Void> response = client.send(HttpRequest.newBuilder(URI.create(callbackUrl)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(result.toJSONString())).build(), HttpResponse.BodyHandlers.discarding());
			log.info("Result of job " + result.get("job_id") + " sent to " + callbackUrl + ": " + response.statusCode());
		}
		catch (Exception e)
		{
			log.warn("Callback " + callbackUrl + " failed: " + e);
		}
	}

	/** A command's output, or null if it fails. */
	private static String run(String... command) throws Exception
	{
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		return process.waitFor() == 0 && !output.isEmpty() ? output : null;
	}

	private static JSONObject parse(InputStream in) throws Exception
	{
		return (JSONObject) new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	private static JSONObject status(String code, String message)
	{
		JSONObject status = new JSONObject();
		status.put("code", code);
		status.put("message", message);
		return status;
	}
}
