/*
 * Identifies a setting by three strings, any of which may be null, and compares ids by all three
 * parts, so an id can key the settings cache and separate instances naming the same setting find
 * the same entry.
 */
package com.eldanex.common.prefs;

import java.io.Serializable;

/**
 * The id of a setting: component, key and name (e.g. COMMON / SERVER / DB_TYPE).
 */
public class PrefDataId implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String component;
	private String key;
	private String name;

	public PrefDataId()
	{
	}

	public PrefDataId(String component, String key, String name)
	{
		this.component = component;
		this.key = key;
		this.name = name;
	}

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Accepts any PrefDataId, subclasses included, so a PrefData equals a plain id with the same
	 * three parts; its value and other fields play no part.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof PrefDataId))
		{
			return false;
		}
		PrefDataId o = (PrefDataId) obj;
		return eq(component, o.component) && eq(key, o.key) && eq(name, o.name);
	}

	/**
	 * Weights the parts as component·31·31 + key·31 + name, with null counting as 0; e.g. all
	 * three null gives 0.
	 */
	@Override
	public int hashCode()
	{
		return (component == null ? 0 : component.hashCode()) * 961 + (key == null ? 0 : key.hashCode()) * 31
			+ (name == null ? 0 : name.hashCode());
	}

	@Override
	public String toString()
	{
		return component + "/" + key + "/" + name;
	}

	/**
	 * Null-safe comparison: two nulls are equal, a null and a non-null are not.
	 */
	private static boolean eq(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
