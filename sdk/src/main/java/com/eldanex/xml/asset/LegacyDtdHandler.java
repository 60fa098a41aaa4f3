package com.eldanex.xml.asset;

import java.io.File;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.DTDHandler;

/**
 * SAX DTD handler for the legacy XML files: records the unparsed entities they declare (files named
 * by "&lt;!ENTITY x SYSTEM "path" NDATA type&gt;") with their system ids resolved to files, relative
 * ones against the folder of the XML file.
 */
public class LegacyDtdHandler implements DTDHandler
{
	private static final Log log = LogFactory.getLog(LegacyDtdHandler.class);

	private boolean expectResolvedPaths = true;

	private File xmlFileFolder;

	private final Map<String, File> unparsedEntities = new LinkedHashMap<String, File>();

	private final Map<String, String> unparsedEntityNotations = new LinkedHashMap<String, String>();

	/** True when the parser resolves system ids to absolute URIs itself; false when they come as written. */
	public void setExpectResolvedPaths(boolean expectResolvedPaths)
	{
		this.expectResolvedPaths = expectResolvedPaths;
	}

	/** The folder against which relative system ids are resolved (null: the working directory). */
	public void setXmlFileFolder(File xmlFileFolder)
	{
		this.xmlFileFolder = xmlFileFolder;
	}

	/** The files of the unparsed entities declared so far, by entity name. */
	public Map<String, File> getUnparsedEntities()
	{
		return unparsedEntities;
	}

	/** The notation (NDATA name, e.g. a mime type or "unspecified") of each unparsed entity, by entity name. */
	public Map<String, String> getUnparsedEntityNotations()
	{
		return unparsedEntityNotations;
	}

	public void notationDecl(String name, String publicId, String systemId)
	{
		log.debug("notation " + name + " " + systemId);
	}

	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
	{
		unparsedEntities.put(name, resolve(systemId));
		unparsedEntityNotations.put(name, notationName);
	}

	private File resolve(String systemId)
	{
		if (expectResolvedPaths && systemId.startsWith("file:"))
			return new File(URI.create(systemId));
		String path = systemId.startsWith("file:") ? systemId.substring("file:".length()) : systemId;
		File file = new File(path);
		if (!file.isAbsolute() && xmlFileFolder != null)
			file = new File(xmlFileFolder, path);
		return file;
	}
}
