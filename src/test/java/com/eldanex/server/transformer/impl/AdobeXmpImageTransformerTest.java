/*
 * Builds a byte stream shaped like a JPEG with an XMP packet whose thumbnail element carries
 * base64 data. It runs the transformer's main on that stream in a separate JVM whose working
 * directory is the temporary root, and checks that exactly one file holding the thumbnail's bytes
 * lands in "c:". The plain image is run second, so the count still being one shows it wrote
 * nothing.
 */
package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XMP thumbnail transformer's main, run on an image whose XMP packet holds a thumbnail, writes
 * the decoded thumbnail into the directory "c:" of its working directory; an image without XMP is
 * reported.
 */
public class AdobeXmpImageTransformerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void thumbnailOfTheXmpPacketIsWritten() throws Exception
	{
		byte[] thumbnail = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9 };
		// The MIME encoder breaks the 12 base64 characters of these 9 bytes into three lines of 4.
		// Each break becomes the XML reference &#xA;, so the transformer has to cope with escaped
		// line breaks before decoding.
		String base64 = Base64.getMimeEncoder(4, new byte[] { '\n' }).encodeToString(thumbnail).replace("\n", "&#xA;");
		String xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ "<rdf:Description xmlns:xap=\"http://ns.adobe.com/xap/1.0/\" xmlns:xapGImg=\"http://ns.adobe.com/xap/1.0/g/img/\">"
				+ "<xap:Thumbnails><rdf:Alt><rdf:li rdf:parseType=\"Resource\"><xapGImg:format>JPEG</xapGImg:format>"
				+ "<xapGImg:image>" + base64 + "</xapGImg:image>\n</rdf:li></rdf:Alt></xap:Thumbnails>"
				+ "</rdf:Description></rdf:RDF></x:xmpmeta>";
		File withXmp = tmp.newFile("photo.jpg");
		Files.write(withXmp.toPath(), ("\u00FF\u00D8<?xpacket begin=\"\"?>" + xmp + "<?xpacket end=\"w\"?>\u00FF\u00D9").getBytes(StandardCharsets.ISO_8859_1));
		File plain = tmp.newFile("plain.jpg");
		Files.write(plain.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		File out = tmp.newFolder("c:");

		// An empty string means the child printed nothing at all, since its error stream is merged
		// into its output.
		assertEquals("", run(withXmp));
		File[] written = out.listFiles();
		assertEquals(1, written.length);
		assertTrue(written[0].getName().startsWith("XmpImage-"));
		assertArrayEquals(thumbnail, Files.readAllBytes(written[0].toPath()));

		assertTrue(run(plain).startsWith("no XMP data found"));
		assertEquals(1, out.listFiles().length);
	}

	private String run(File image) throws Exception
	{
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), AdobeXmpImageTransformer.class.getName(), image.getPath())
				.directory(tmp.getRoot()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe cannot stall the child.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return output;
	}
}
