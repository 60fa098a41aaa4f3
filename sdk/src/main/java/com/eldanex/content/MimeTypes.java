package com.eldanex.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mime types known to the server, with a lookup by mime type name (ignoring case).
 */
public class MimeTypes implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<MimeType> mimeTypes = new ArrayList<MimeType>();
	private final Map<String, MimeType> byName = new HashMap<String, MimeType>();

	public MimeTypes()
	{
	}

	public MimeTypes(List<MimeType> mimeTypes)
	{
		if (mimeTypes != null)
		{
			for (MimeType mimeType : mimeTypes)
			{
				this.mimeTypes.add(mimeType);
				if (mimeType.getMimeTypeName() != null)
				{
					byName.put(mimeType.getMimeTypeName().toLowerCase(), mimeType);
				}
			}
		}
	}

	/**
	 * All mime types, in the order given.
	 */
	public MimeType[] getMimeTypes()
	{
		return mimeTypes.toArray(new MimeType[mimeTypes.size()]);
	}

	/**
	 * The mime type with the given name (ignoring case); null if there is none.
	 */
	public MimeType getMimeTypeByName(String name)
	{
		return name == null ? null : byName.get(name.toLowerCase());
	}
}
