/*
 * Serializable bean that carries a master file's path, mime type and content size, with the unit
 * that size is given in.
 */
package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The master-file fields of a legacy UOI: master path, mime type, content size and the unit the size is reported in.
 */
public class MasterFields implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String masterPath;
	private String mimeType;
	/**
	 * Stored exactly as given; nothing here converts between units, so callers must read
	 * contentSize and contentSizeUnit together.
	 */
	private long contentSize;
	private String contentSizeUnit;

	/**
	 * Leaves the strings null and the size 0.
	 */
	public MasterFields()
	{
	}

	public MasterFields(String masterPath, String mimeType, long contentSize, String contentSizeUnit)
	{
		this.masterPath = masterPath;
		this.mimeType = mimeType;
		this.contentSize = contentSize;
		this.contentSizeUnit = contentSizeUnit;
	}

	public String getMasterPath()
	{
		return masterPath;
	}

	public void setMasterPath(String masterPath)
	{
		this.masterPath = masterPath;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getContentSize()
	{
		return contentSize;
	}

	public void setContentSize(long contentSize)
	{
		this.contentSize = contentSize;
	}

	public String getContentSizeUnit()
	{
		return contentSizeUnit;
	}

	public void setContentSizeUnit(String contentSizeUnit)
	{
		this.contentSizeUnit = contentSizeUnit;
	}

	/**
	 * Lists all four fields; a null string prints as "null".
	 */
	@Override
	public String toString()
	{
		return "MasterFields[" + "masterPath=" + masterPath + ", " + "mimeType=" + mimeType + ", " + "contentSize=" + contentSize + ", " + "contentSizeUnit=" + contentSizeUnit + "]";
	}
}
