package com.eldanex.bulkdataloader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads a Windows-style INI file ("[section]" headers, "name=value" lines, ';' or '#' comments)
 * for the bulk data loader's word lists.
 */
public class INIFile
{
	private static final Log log = LogFactory.getLog(INIFile.class);

	private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	/** Reads the file; a file that cannot be read gives an empty INI (every property null). */
	public INIFile(String path)
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)))
		{
			Map<String, String> section = null;
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith(";") || line.startsWith("#"))
					continue;
				if (line.startsWith("[") && line.endsWith("]"))
				{
					section = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim().toLowerCase(), k -> new HashMap<String, String>());
					continue;
				}
				int eq = line.indexOf('=');
				if (section != null && eq > 0)
					section.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
			}
		}
		catch (IOException e)
		{
			log.error("Unable to read INI file " + path + ": " + e);
		}
	}

	/** The value of the property in the section (names without regard to case), or null. */
	public String getStringProperty(String section, String property)
	{
		if (section == null || property == null)
			return null;
		Map<String, String> values = sections.get(section.trim().toLowerCase());
		return values == null ? null : values.get(property.trim().toLowerCase());
	}
}
