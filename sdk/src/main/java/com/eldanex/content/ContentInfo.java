package com.eldanex.content;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Describes one content (master, supporting or rendition) of an asset: its id, kind, name, MIME
 * type, size, where it is stored (content manager, path, URL, storage attributes) and its data.
 */
public class ContentInfo implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/** Width/height of a content whose resolution cannot be determined. */
	public static final Integer INDETERMINABLE_RESOLUTION = Integer.valueOf(-1);

	private TeamsIdentifier id;
	private String name;
	private String contentKind;
	private String mimeType;
	private String contentPath;
	private String contentFileName;
	private TeamsIdentifier contentManagerId;
	private String url;
	private String relativeUrl;
	private Long contentSize;
	private String unitOfSize;
	private String contentChecksum;
	private String status;
	private String textContent;
	private Integer width;
	private Integer height;
	private Map<String, String> storageAttributesMap;
	private ContentData contentData;

	public ContentInfo()
	{
	}

	/**
	 * A content given as a file: the file is its data and its name the content name.
	 */
	public ContentInfo(File file)
	{
		setFile(file);
		if (file != null)
		{
			name = file.getName();
		}
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getContentKind()
	{
		return contentKind;
	}

	public void setContentKind(String contentKind)
	{
		this.contentKind = contentKind;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getContentPath()
	{
		return contentPath;
	}

	public void setContentPath(String contentPath)
	{
		this.contentPath = contentPath;
	}

	public String getContentFileName()
	{
		return contentFileName;
	}

	public void setContentFileName(String contentFileName)
	{
		this.contentFileName = contentFileName;
	}

	public TeamsIdentifier getContentManagerId()
	{
		return contentManagerId;
	}

	public void setContentManagerId(TeamsIdentifier contentManagerId)
	{
		this.contentManagerId = contentManagerId;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getRelativeUrl()
	{
		return relativeUrl;
	}

	public void setRelativeUrl(String relativeUrl)
	{
		this.relativeUrl = relativeUrl;
	}

	public Long getContentSize()
	{
		return contentSize;
	}

	public void setContentSize(Long contentSize)
	{
		this.contentSize = contentSize;
	}

	public String getUnitOfSize()
	{
		return unitOfSize;
	}

	public void setUnitOfSize(String unitOfSize)
	{
		this.unitOfSize = unitOfSize;
	}

	public String getContentChecksum()
	{
		return contentChecksum;
	}

	public void setContentChecksum(String contentChecksum)
	{
		this.contentChecksum = contentChecksum;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getTextContent()
	{
		return textContent;
	}

	public void setTextContent(String textContent)
	{
		this.textContent = textContent;
	}

	public Integer getWidth()
	{
		return width;
	}

	public void setWidth(Integer width)
	{
		this.width = width;
	}

	public Integer getHeight()
	{
		return height;
	}

	public void setHeight(Integer height)
	{
		this.height = height;
	}

	public Map<String, String> getStorageAttributesMap()
	{
		return storageAttributesMap;
	}

	public void setStorageAttributesMap(Map<String, String> storageAttributesMap)
	{
		this.storageAttributesMap = storageAttributesMap;
	}

	/**
	 * Adds one storage attribute, starting the map when there is none.
	 */
	public void addStorageAttribute(String key, String value)
	{
		if (storageAttributesMap == null)
		{
			storageAttributesMap = new HashMap<String, String>();
		}
		storageAttributesMap.put(key, value);
	}

	public ContentData getContentData()
	{
		return contentData;
	}

	public void setContentData(ContentData contentData)
	{
		this.contentData = contentData;
	}

	/**
	 * The file of the content data (null when the content is not given as a file).
	 */
	public File getFile()
	{
		return contentData == null ? null : contentData.getFile();
	}

	/**
	 * Gives the content as a file; the size is taken from the file.
	 */
	public void setFile(File file)
	{
		if (contentData == null)
		{
			contentData = new ContentData();
		}
		contentData.setFile(file);
		if (file != null && file.isFile())
		{
			contentSize = Long.valueOf(file.length());
		}
	}

	/**
	 * The bytes of the content data (null when the content is not given as bytes).
	 */
	public byte[] getContentBytes()
	{
		return contentData == null ? null : contentData.getContentBytes();
	}

	/**
	 * Gives the content as bytes; the size is taken from them.
	 */
	public void setContentBytes(byte[] bytes)
	{
		if (contentData == null)
		{
			contentData = new ContentData();
		}
		contentData.setContentBytes(bytes);
		if (bytes != null)
		{
			contentSize = Long.valueOf(bytes.length);
		}
	}

	/**
	 * A copy that shares nothing with this one (the content data's stream is not copied).
	 */
	public ContentInfo deepCopy()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(this);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			return (ContentInfo) in.readObject();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot copy content info " + id, e);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException("Cannot copy content info " + id, e);
		}
	}

	public String toString()
	{
		return "ContentInfo[" + (id == null ? null : id.asString()) + ", " + name + ", " + contentKind + "]";
	}

	/**
	 * A shallow copy of this content info (the same file, data and attribute maps).
	 */
	@Override
	public ContentInfo clone()
	{
		try
		{
			return (ContentInfo) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
