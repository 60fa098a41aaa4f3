// Stand-in for the TeleStream Flip Factory host (its address is the caller's: the stitch transformer's ffHost and ffPort), an outside server that no registry serves.
package telestream.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.telestream.mdml.TimeValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Answers the procedures that the server calls on the host (/Procedure?method=...): getUser&username=NAME gives the
 * user's document with the factories named at the start (NAME:EXTENSION, the file type that the factory's product
 * makes); submitMessage takes an MDML message (MessageHelper, StitchTranscodeTransformer.submitMessageHTTP) and runs it
 * in turn: its source (the content's file path, a local file) is located, transcoded by FFmpeg to the factory's file
 * type, or for a composite the edits of its layer (in and out timecodes at the setup's frame rate) cut from it, joined
 * and made to the setup's frame size and rate, then delivered into the folder of the account's Local Folder connection
 * under the content's name; getMessageStatus&uuid=UUID gives the message's status, its actions so far (monitor,
 * localize, translate, deliver, complete) and, where a step failed, the failure with its detail. The uuid is read as
 * the program sends it (braces unescaped), hence HttpCore's server. Started by scripts/start.sh:
 * {@code java telestream.service.FactoryServer HOST PORT FACTORY:EXTENSION...}.
 */
public class FactoryServer
{
	private static final Log log = LogFactory.getLog(FactoryServer.class);

	private final Map<String, String> factories = new LinkedHashMap<String, String>();
	/** message uuid: its status document's lines, the actions and at most one failure */
	private final Map<String, List<String>> messages = new ConcurrentHashMap<String, List<String>>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public static void main(String[] args) throws Exception
	{
		FactoryServer service = new FactoryServer();
		for (int i = 2; i < args.length; i++)
		{
			service.factories.put(args[i].split(":")[0], args[i].split(":")[1]);
		}
		HttpServer server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getByName(args[0]))
			.setListenerPort(Integer.parseInt(args[1])).registerHandler("/Procedure", service::handle).create();
		server.start();
		log.info("Flip Factory stand-in listening on " + args[0] + ":" + args[1] + " with factories " + service.factories);
	}

	private void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String uri = request.getRequestLine().getUri();
		for (String pair : uri.substring(uri.indexOf('?') + 1).split("&"))
		{
			query.put(pair.split("=", 2)[0], pair.split("=", 2).length > 1 ? pair.split("=", 2)[1] : "");
		}
		String answer;
		if ("getUser".equals(query.get("method")))
		{
			StringBuilder user = new StringBuilder("<user name=\"" + xml(query.get("username")) + "\">");
			for (Map.Entry<String, String> f : factories.entrySet())
			{
				user.append("<factory name=\"").append(xml(f.getKey())).append("\"><product name=\"").append(xml(f.getKey()))
					.append("\" extension=\"").append(xml(f.getValue())).append("\"/></factory>");
			}
			answer = user.append("</user>").toString();
		}
		else if ("submitMessage".equals(query.get("method")) && request instanceof HttpEntityEnclosingRequest)
		{
			answer = submit(EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), StandardCharsets.UTF_8));
		}
		else if ("getMessageStatus".equals(query.get("method")) && messages.containsKey(query.get("uuid")))
		{
			answer = status(query.get("uuid"));
		}
		else
		{
			response.setStatusCode(404);
			return;
		}
		response.setEntity(new StringEntity(answer, ContentType.create("text/xml", StandardCharsets.UTF_8)));
	}

	/** Takes the message and queues it; answers its status. */
	private String submit(String message) throws IOException
	{
		Document doc;
		XPath xpath = XPathFactory.newInstance().newXPath();
		String uuid;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)));
			uuid = xpath.evaluate("/message/@uuid", doc);
		}
		catch (Exception e)
		{
			throw new IOException("Not an MDML message: " + e.getMessage(), e);
		}
		List<String> status = new CopyOnWriteArrayList<String>();
		status.add("<action type=\"monitor\"/>");
		messages.put(uuid, status);
		log.info("Message " + uuid + " accepted");
		worker.submit(() -> {
			try
			{
				run(doc, xpath, status);
				step(status, "complete");
			}
			catch (Exception e)
			{
				log.info("Message " + uuid + " failed: " + e.getMessage());
				status.add("<failure detail=\"" + xml(e.getMessage()) + "\"/>");
			}
		});
		return status(uuid);
	}

	/** Runs the message's steps; a failed step throws with its detail. */
	private void run(Document doc, XPath xpath, List<String> status) throws Exception
	{
		String extension = factories.get(xpath.evaluate("//account/factory/@name", doc));
		String source = xpath.evaluate("//content/file/@path", doc);
		String folder = xpath.evaluate("//connection[@name='Local Folder']/parameter[@name='path']/@value", doc);
		String name = xpath.evaluate("//content/@name", doc);
		step(status, "localize");
		if (extension == null)
		{
			throw new Exception("No factory " + xpath.evaluate("//account/factory/@name", doc));
		}
		if (source.isEmpty() || !new File(source).isFile())
		{
			throw new Exception("Source not found: " + (source.isEmpty() ? xpath.evaluate("//file/@name", doc) : source));
		}
		step(status, "translate");
		File output = File.createTempFile("flip", "." + extension);
		List<String> command = new ArrayList<String>(List.of("ffmpeg", "-y", "-v", "error", "-i", source));
		NodeList edits = (NodeList) xpath.evaluate("//layer/edit", doc, XPathConstants.NODESET);
		if (edits.getLength() > 0)
		{
			double rate = Double.parseDouble(xpath.evaluate("//composite/setup/parameter[@name='frame-rate']/@value", doc));
			StringBuilder filter = new StringBuilder();
			StringBuilder joined = new StringBuilder();
			for (int i = 1; i <= edits.getLength(); i++)
			{
				String edit = "//layer/edit[@sequence='" + i + "']/@";
				filter.append("[0:v]trim=start=").append(new TimeValue(xpath.evaluate(edit + "in", doc), rate).getTime() / 1000.0)
					.append(":end=").append(new TimeValue(xpath.evaluate(edit + "out", doc), rate).getTime() / 1000.0)
					.append(",setpts=PTS-STARTPTS[v").append(i).append("];");
				joined.append("[v").append(i).append(']');
			}
			filter.append(joined).append("concat=n=").append(edits.getLength()).append(":v=1:a=0,scale=")
				.append(xpath.evaluate("//composite/setup/parameter[@name='frame-width']/@value", doc)).append(':')
				.append(xpath.evaluate("//composite/setup/parameter[@name='frame-height']/@value", doc)).append(",fps=").append(rate).append("[out]");
			command.addAll(List.of("-filter_complex", filter.toString(), "-map", "[out]"));
		}
		command.add(output.getPath());
		Process ffmpeg = new ProcessBuilder(command).redirectErrorStream(true).start();
		String errors = new String(ffmpeg.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (ffmpeg.waitFor() != 0)
		{
			output.delete();
			throw new Exception("Transcoding failed: " + errors);
		}
		step(status, "deliver");
		if (folder.isEmpty())
		{
			output.delete();
			throw new Exception("No Local Folder destination");
		}
		new File(folder).mkdirs();
		Files.move(output.toPath(), new File(folder, name.replaceFirst("\\.[^.]*$", "") + "." + extension).toPath(),
			StandardCopyOption.REPLACE_EXISTING);
	}

	private static void step(List<String> status, String action)
	{
		status.add("<action type=\"" + action + "\"/>");
	}

	private String status(String uuid)
	{
		return "<status uuid=\"" + xml(uuid) + "\">" + String.join("", messages.get(uuid)) + "</status>";
	}

	private static String xml(String text)
	{
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
