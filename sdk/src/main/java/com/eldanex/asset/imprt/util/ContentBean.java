package com.eldanex.asset.imprt.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The content files of an upload: each by its path relative to the upload's content directory, with
 * the name of the asset it becomes.
 */
public class ContentBean implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** One content file of the upload. */
	public static class ContentFile implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String relativePath;
		private final String assetName;

		public ContentFile(String relativePath, String assetName)
		{
			this.relativePath = relativePath;
			this.assetName = assetName;
		}

		public String getRelativePath()
		{
			return relativePath;
		}

		public String getAssetName()
		{
			return assetName;
		}
	}

	private final File contentDirectory;
	private final List<ContentFile> contentFiles = new ArrayList<ContentFile>();

	public ContentBean(File contentDirectory)
	{
		this.contentDirectory = contentDirectory;
	}

	public File getContentDirectory()
	{
		return contentDirectory;
	}

	/**
	 * Adds a content file (the asset is named after the file when no name is given).
	 */
	public void addContentFile(String relativePath, String assetName)
	{
		String name = assetName;
		if (name == null || name.isEmpty())
		{
			name = new File(relativePath).getName();
		}
		contentFiles.add(new ContentFile(relativePath, name));
	}

	public List<ContentFile> getContentFiles()
	{
		return Collections.unmodifiableList(contentFiles);
	}

	/**
	 * The file of a content file, in the content directory.
	 */
	public File getFile(ContentFile contentFile)
	{
		return new File(contentDirectory, contentFile.getRelativePath());
	}
}
