/*
 * A composite key made of a branding id and a property name. Both fields can be set by a caller or
 * left null. equals and hashCode compare and hash the two values, so separate instances holding
 * the same pair act as one key.
 */
package com.eldanex.branding;

import java.io.Serializable;
import java.util.Objects;

/**
 * The key of an extended branding property: the branding id and the property name.
 */
public class OtmmExtendedBrandConfigurationId implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Long brandingId;
	private String propertyName;

	public OtmmExtendedBrandConfigurationId()
	{
	}

	public Long getBrandingId()
	{
		return brandingId;
	}

	public void setBrandingId(Long brandingId)
	{
		this.brandingId = brandingId;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	public void setPropertyName(String propertyName)
	{
		this.propertyName = propertyName;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Identity shortcut: an instance always equals itself, without comparing the fields.
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof OtmmExtendedBrandConfigurationId))
		{
			return false;
		}
		OtmmExtendedBrandConfigurationId other = (OtmmExtendedBrandConfigurationId) obj;
		// Both fields must match; Objects.equals treats two nulls as equal, so two fresh instances
		// are equal.
		return Objects.equals(brandingId, other.brandingId) && Objects.equals(propertyName, other.propertyName);
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, because the same two fields feed it. Calling a setter on a key
		// already stored in a hashed collection breaks its lookup.
		return Objects.hash(brandingId, propertyName);
	}

}
