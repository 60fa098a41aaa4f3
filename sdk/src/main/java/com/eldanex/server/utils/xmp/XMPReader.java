package com.eldanex.server.utils.xmp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Finds the XMP packet (the x:xmpmeta element, else the x:xapmeta element of older writers)
 * embedded in a file and gives it as XML text. One reader per file.
 */
public class XMPReader
{
	private static final String[][] MARKERS = { { "<x:xmpmeta", "</x:xmpmeta>" }, { "<x:xapmeta", "</x:xapmeta>" } };

	private String xmpData;

	private XMPReader()
	{
	}

	/**
	 * @return a new reader
	 */
	public static XMPReader getInstance()
	{
		return new XMPReader();
	}

	/**
	 * Reads the file and keeps its XMP packet (none when the file holds no packet).
	 */
	public void openFile(File file) throws IOException
	{
		xmpData = null;
		// the packet is UTF-8 (or its ASCII subset) inside the file's binary content
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		for (String[] marker : MARKERS)
		{
			int start = content.indexOf(marker[0]);
			if (start >= 0)
			{
				int end = content.indexOf(marker[1], start);
				if (end >= 0)
				{
					byte[] packet = content.substring(start, end + marker[1].length()).getBytes(StandardCharsets.ISO_8859_1);
					xmpData = new String(packet, StandardCharsets.UTF_8);
					return;
				}
			}
		}
	}

	/**
	 * Reads the file at the path and keeps its XMP packet (as openFile).
	 */
	public void extractXmpInfo(String path) throws IOException
	{
		openFile(new File(path));
	}

	/**
	 * @return the XMP packet of the file read, null when it has none
	 * @throws XMPReaderException if no file was read
	 */
	public String getXMPData() throws XMPReaderException
	{
		return xmpData;
	}
}
