/*
 * Serializable bean for one asset's preview; the four-argument constructor fills every field at
 * once, while the no-argument constructor and setters build it step by step, with no checks on any
 * value.
 */
package evsara.uoi.engine;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Preview files of one legacy UOI: its id, content type, preview bytes (may be null) and synopsis.
 */
public class PreviewFiles implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String uoiId;
	private String contentType;
	/**
	 * The array reference is stored as given and handed back as is by the getter, so later changes
	 * to that array by a caller show through this object.
	 */
	private byte[] previewBytes;
	private String synopsis;

	public PreviewFiles()
	{
	}

	public PreviewFiles(String uoiId, String contentType, byte[] previewBytes, String synopsis)
	{
		this.uoiId = uoiId;
		this.contentType = contentType;
		this.previewBytes = previewBytes;
		this.synopsis = synopsis;
	}

	public String getUoiId()
	{
		return uoiId;
	}

	public void setUoiId(String uoiId)
	{
		this.uoiId = uoiId;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public byte[] getPreviewBytes()
	{
		return previewBytes;
	}

	public void setPreviewBytes(byte[] previewBytes)
	{
		this.previewBytes = previewBytes;
	}

	public String getSynopsis()
	{
		return synopsis;
	}

	public void setSynopsis(String synopsis)
	{
		this.synopsis = synopsis;
	}

	@Override
	public String toString()
	{
		// Arrays.toString lists every byte, e.g. a three-byte preview prints as [1, 2, 3], so the
		// string grows with the preview; a null array prints as null.
		return "PreviewFiles[" + "uoiId=" + uoiId + ", " + "contentType=" + contentType + ", " + "previewBytes=" + Arrays.toString(previewBytes) + ", " + "synopsis=" + synopsis + "]";
	}
}
