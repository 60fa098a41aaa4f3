package com.eldanex.branding;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * A branding: a named look of the web client (basic colours and images, or an advanced UI zip), stored in its location folder.
 */
public class Branding implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String location;
	private ConfigurationType configurationType;
	private BasicBrandConfiguration basicBrandConfiguration;
	private byte[] brandingUiZip;
	private Date createDate;
	private UserIdentifier creatorId;
	private Date updateDate;
	private UserIdentifier updateUserId;
	private String brandingType;
	private String locale;

	public Branding()
	{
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

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public ConfigurationType getConfigurationType()
	{
		return configurationType;
	}

	public void setConfigurationType(ConfigurationType configurationType)
	{
		this.configurationType = configurationType;
	}

	public BasicBrandConfiguration getBasicBrandConfiguration()
	{
		return basicBrandConfiguration;
	}

	public void setBasicBrandConfiguration(BasicBrandConfiguration basicBrandConfiguration)
	{
		this.basicBrandConfiguration = basicBrandConfiguration;
	}

	public byte[] getBrandingUiZip()
	{
		return brandingUiZip;
	}

	public void setBrandingUiZip(byte[] brandingUiZip)
	{
		this.brandingUiZip = brandingUiZip;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	public UserIdentifier getCreatorId()
	{
		return creatorId;
	}

	public void setCreatorId(UserIdentifier creatorId)
	{
		this.creatorId = creatorId;
	}

	public Date getUpdateDate()
	{
		return updateDate;
	}

	public void setUpdateDate(Date updateDate)
	{
		this.updateDate = updateDate;
	}

	public UserIdentifier getUpdateUserId()
	{
		return updateUserId;
	}

	public void setUpdateUserId(UserIdentifier updateUserId)
	{
		this.updateUserId = updateUserId;
	}

	/** The kind of branding (the web client's look it is for); BrandingStorageManager looks brandings up by it. */
	public String getBrandingType()
	{
		return brandingType;
	}

	public void setBrandingType(String brandingType)
	{
		this.brandingType = brandingType;
	}

	/** The locale a branding is for; BrandingStorageManager looks brandings up by it. */
	public String getLocale()
	{
		return locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	/** The same branding: the same id (DeleteBrandingTask and setDefaultBranding compare with the default). */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Branding && id != null && id.equalsId(((Branding) obj).id);
	}

	@Override
	public int hashCode()
	{
		return id == null || id.asString() == null ? 0 : id.asString().hashCode();
	}

	/**
	 * How a branding is configured: basic (colours and images) or advanced (a UI zip).
	 */
	public enum ConfigurationType
	{
		BASIC, ADVANCED
	}

}
