/*
 * Serializable holder of figures for one UOI's content: its id, a master object size, a total
 * object count and total size, an image height and width, and a content manager id of an imported
 * identifier type. Each setter stores its argument with no check, so zero, negative or null values
 * pass through unchanged.
 */
package evsara.uoi.engine;

import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The uoi content data of evsara.uoi.engine (the members its callers use).
 */
public class UoiContentData implements Serializable
{
	/**
	 * Fixed at 1; changing it makes Java serialization reject streams written with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private String uoiId;
	/**
	 * Sizes are long while the count is int, so a size above 2147483647 fits here but the same
	 * count would not.
	 */
	private long masterObjSize;
	private TeamsIdentifier contentManagerId;
	private int totalObjCount;
	private long totalObjSize;
	private int imageHeight;
	private int imageWidth;

	public String getUoiId()
	{
		return uoiId;
	}

	public void setUoiId(String uoiId)
	{
		this.uoiId = uoiId;
	}

	public long getMasterObjSize()
	{
		return masterObjSize;
	}

	public void setMasterObjSize(long masterObjSize)
	{
		this.masterObjSize = masterObjSize;
	}

	public TeamsIdentifier getContentManagerId()
	{
		return contentManagerId;
	}

	public void setContentManagerId(TeamsIdentifier contentManagerId)
	{
		this.contentManagerId = contentManagerId;
	}

	public int getTotalObjCount()
	{
		return totalObjCount;
	}

	public void setTotalObjCount(int totalObjCount)
	{
		this.totalObjCount = totalObjCount;
	}

	public long getTotalObjSize()
	{
		return totalObjSize;
	}

	public void setTotalObjSize(long totalObjSize)
	{
		this.totalObjSize = totalObjSize;
	}

	public int getImageHeight()
	{
		return imageHeight;
	}

	public void setImageHeight(int imageHeight)
	{
		this.imageHeight = imageHeight;
	}

	public int getImageWidth()
	{
		return imageWidth;
	}

	public void setImageWidth(int imageWidth)
	{
		this.imageWidth = imageWidth;
	}

}
