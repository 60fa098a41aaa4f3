/*
 * Writes a temporary file in which an XMP packet sits between a few leading bytes and two trailing
 * zero bytes, and reads it back through the shared XMPReader instance. It then overwrites the same
 * file with the leading bytes alone and reopens it with the same reader, so openFile must replace
 * what the earlier call found.
 */
package com.eldanex.server.utils.xmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The XMP packet is found inside a file's binary content; a file without one has no XMP data.
 */
public class XMPReaderTest
{
	@Test
	public void packetIsFoundInBinaryContent() throws Exception
	{
		String packet = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"r\"><dc:title xmlns:dc=\"d\">Caf\u00e9</dc:title></rdf:RDF></x:xmpmeta>";
		File file = File.createTempFile("xmp", ".jpg");
		byte[] head = { (byte) 0xFF, (byte) 0xD8, 0, 1, 2 };
		byte[] body = packet.getBytes(StandardCharsets.UTF_8);
		// The two extra bytes stay zero, so the packet is followed by more binary data rather than
		// ending the file.
		byte[] all = new byte[head.length + body.length + 2];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(body, 0, all, head.length, body.length);
		Files.write(file.toPath(), all);
		XMPReader reader = XMPReader.getInstance();
		reader.openFile(file);
		assertEquals(packet, reader.getXMPData());

		// The file now holds no packet at all, so getXMPData must give null rather than the packet
		// read before.
		Files.write(file.toPath(), head);
		reader.openFile(file);
		assertNull(reader.getXMPData());
		file.delete();
	}
}
