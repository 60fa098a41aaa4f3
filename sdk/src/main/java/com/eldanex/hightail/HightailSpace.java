package com.eldanex.hightail;

import java.io.Serializable;

/**
 * A Hightail space (share or approval): id, name, description, URL and type.
 */
public class HightailSpace implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String description;
	private String url;
	private SpaceType spaceType;

	/** The kinds of Hightail spaces, each with the type name Hightail uses. */
	public enum SpaceType
	{
		SHARE("share"), APPROVAL("approval");

		private final String hightailTypeName;

		SpaceType(String hightailTypeName)
		{
			this.hightailTypeName = hightailTypeName;
		}

		public String getHightailTypeName()
		{
			return hightailTypeName;
		}

		/**
		 * @return the type with this Hightail type name (case ignored), or null when none has it
		 */
		public static SpaceType findByHightailTypeName(String name)
		{
			for (SpaceType type : values())
			{
				if (type.hightailTypeName.equalsIgnoreCase(name))
				{
					return type;
				}
			}
			return null;
		}
	}

	public HightailSpace()
	{
	}

	public HightailSpace(String id, String name, String description, String url, SpaceType spaceType)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.url = url;
		this.spaceType = spaceType;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public SpaceType getSpaceType()
	{
		return spaceType;
	}

	public void setSpaceType(SpaceType spaceType)
	{
		this.spaceType = spaceType;
	}
}
