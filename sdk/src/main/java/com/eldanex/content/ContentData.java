package com.eldanex.content;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * The bytes of a content, given in one of several forms (file, byte array, stream or URL); the
 * form last set is the data source.
 */
public class ContentData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The form in which the content data is given. */
	public static enum ContentDataSource { NO_CONTENT, FILE, BYTE_ARRAY, INPUTSTREAM, URL }

	private ContentDataSource dataSource = ContentDataSource.NO_CONTENT;
	private File file;
	private byte[] contentBytes;
	private transient InputStream inputStream;
	private URL url;
	private String relativeUrl;
	private boolean tempFile;

	public ContentDataSource getDataSource()
	{
		return dataSource;
	}

	/**
	 * Names the data source explicitly (e.g. the form in which the content is wanted).
	 */
	public void setDataSource(ContentDataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * Makes the file the data source (a null file leaves no content).
	 */
	public void setFile(File file)
	{
		this.file = file;
		dataSource = file == null ? ContentDataSource.NO_CONTENT : ContentDataSource.FILE;
	}

	public byte[] getContentBytes()
	{
		return contentBytes;
	}

	/**
	 * Makes the byte array the data source (a null array leaves no content).
	 */
	public void setContentBytes(byte[] contentBytes)
	{
		this.contentBytes = contentBytes;
		dataSource = contentBytes == null ? ContentDataSource.NO_CONTENT : ContentDataSource.BYTE_ARRAY;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	/**
	 * Makes the stream the data source (a null stream leaves no content).
	 */
	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
		dataSource = inputStream == null ? ContentDataSource.NO_CONTENT : ContentDataSource.INPUTSTREAM;
	}

	public URL getUrl()
	{
		return url;
	}

	/**
	 * Makes the URL the data source (a null URL leaves no content).
	 */
	public void setUrl(URL url)
	{
		this.url = url;
		dataSource = url == null ? ContentDataSource.NO_CONTENT : ContentDataSource.URL;
	}

	public String getRelativeUrl()
	{
		return relativeUrl;
	}

	public void setRelativeUrl(String relativeUrl)
	{
		this.relativeUrl = relativeUrl;
	}

	/**
	 * True when the file is a temporary one that may be deleted once the content is stored.
	 */
	public boolean isTempFile()
	{
		return tempFile;
	}

	public void setTempFile(boolean tempFile)
	{
		this.tempFile = tempFile;
	}
}
