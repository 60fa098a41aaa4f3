package com.eldanex.common.internal;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.asset.Asset;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.content.ContentInfo;

/**
 * Makes names safe as file names: characters that file systems refuse (\ / : * ? " &lt; &gt; | and control
 * characters) become "_", and surrounding blanks and trailing dots are dropped.
 */
public final class FilenameSanitizer
{
	private static final Log log = LogFactory.getLog(FilenameSanitizer.class);

	private static final FilenameSanitizer INSTANCE = new FilenameSanitizer();

	private FilenameSanitizer()
	{
	}

	public static FilenameSanitizer getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The name made safe as a file name; null stays null.
	 */
	public String sanitize(String name)
	{
		if (name == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(name.length());
		for (char c : name.toCharArray())
		{
			sb.append(c < 0x20 || c == 0x7F || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		}
		String safe = sb.toString().trim();
		while (safe.endsWith("."))
		{
			safe = safe.substring(0, safe.length() - 1);
		}
		return safe;
	}

	/**
	 * Sanitizes the name of the import asset's master content (the file is found beside it as given).
	 */
	public void sanitizeFilename(ImportAsset importAsset)
	{
		sanitizeFilename(importAsset, null);
	}

	/**
	 * Sanitizes the name of the import asset's master content; when its file (relative to the root
	 * directory, if given) exists under the old name, it is renamed to the new name.
	 */
	public void sanitizeFilename(ImportAsset importAsset, String rootDirectory)
	{
		Asset asset = importAsset == null ? null : importAsset.getAsset();
		ContentInfo master = asset == null ? null : asset.getMasterContentInfo();
		if (master == null || master.getName() == null)
		{
			return;
		}
		String oldName = master.getName();
		String newName = sanitize(oldName);
		if (newName.isEmpty() || newName.equals(oldName))
		{
			return;
		}
		File oldFile = master.getFile();
		if (oldFile == null && master.getContentPath() != null)
		{
			oldFile = rootDirectory == null ? new File(master.getContentPath()) : new File(rootDirectory, master.getContentPath());
		}
		if (oldFile != null && oldFile.isFile() && oldFile.getName().equals(oldName))
		{
			File newFile = new File(oldFile.getParentFile(), newName);
			if (!newFile.exists() && oldFile.renameTo(newFile))
			{
				master.setFile(newFile);
				if (master.getContentPath() != null && master.getContentPath().endsWith(oldName))
				{
					String path = master.getContentPath();
					master.setContentPath(path.substring(0, path.length() - oldName.length()) + newName);
				}
			}
			else
			{
				log.warn("Could not rename " + oldFile + " to " + newName + "; the name is kept");
				return;
			}
		}
		master.setName(newName);
	}
}
