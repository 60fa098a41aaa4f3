package com.eldanex.export;

import java.io.Serializable;

/**
 * A kind of use an exported asset is put to (chosen when assets are exported and recorded with the usage details).
 */
public class AssetUsageType implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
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
}
