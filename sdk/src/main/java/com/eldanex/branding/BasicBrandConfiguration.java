/*
 * Holds the basic branding settings as a serializable bean: four colour strings, three images as
 * raw bytes each paired with its file name, and a map from extended configuration names to bytes.
 * Each image and its name are separate fields, so a caller that replaces an image must also set
 * its name to keep the pair in step. The setters store the arrays and the map as given, without
 * copying, so later changes to them show through this object.
 */
package com.eldanex.branding;

import java.io.Serializable;
import java.util.Map;

/**
 * The basic branding settings: colours, the header logo, hero and home screen images with their file names, and extended properties by name.
 */
public class BasicBrandConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Colours are plain strings, and no format is checked here.
	 */
	private String primaryColor;
	private String secondaryColor;
	private String headerBgColor;
	private String homescreenDefaultColor;
	private byte[] headerLogo;
	private String headerLogoName;
	private byte[] heroImage;
	private String heroImageName;
	private byte[] homescreenBg;
	private String homescreenBgName;
	/**
	 * This map is null until set, so readers must handle a missing map as well as a missing key.
	 */
	private Map<String,byte[]> extendedBrandConfigurations;

	/**
	 * Leaves every field null.
	 */
	public BasicBrandConfiguration()
	{
	}

	public String getPrimaryColor()
	{
		return primaryColor;
	}

	public void setPrimaryColor(String primaryColor)
	{
		this.primaryColor = primaryColor;
	}

	public String getSecondaryColor()
	{
		return secondaryColor;
	}

	public void setSecondaryColor(String secondaryColor)
	{
		this.secondaryColor = secondaryColor;
	}

	public String getHeaderBgColor()
	{
		return headerBgColor;
	}

	public void setHeaderBgColor(String headerBgColor)
	{
		this.headerBgColor = headerBgColor;
	}

	public String getHomescreenDefaultColor()
	{
		return homescreenDefaultColor;
	}

	public void setHomescreenDefaultColor(String homescreenDefaultColor)
	{
		this.homescreenDefaultColor = homescreenDefaultColor;
	}

	public byte[] getHeaderLogo()
	{
		return headerLogo;
	}

	public void setHeaderLogo(byte[] headerLogo)
	{
		this.headerLogo = headerLogo;
	}

	public String getHeaderLogoName()
	{
		return headerLogoName;
	}

	public void setHeaderLogoName(String headerLogoName)
	{
		this.headerLogoName = headerLogoName;
	}

	public byte[] getHeroImage()
	{
		return heroImage;
	}

	public void setHeroImage(byte[] heroImage)
	{
		this.heroImage = heroImage;
	}

	public String getHeroImageName()
	{
		return heroImageName;
	}

	public void setHeroImageName(String heroImageName)
	{
		this.heroImageName = heroImageName;
	}

	public byte[] getHomescreenBg()
	{
		return homescreenBg;
	}

	public void setHomescreenBg(byte[] homescreenBg)
	{
		this.homescreenBg = homescreenBg;
	}

	public String getHomescreenBgName()
	{
		return homescreenBgName;
	}

	public void setHomescreenBgName(String homescreenBgName)
	{
		this.homescreenBgName = homescreenBgName;
	}

	public Map<String,byte[]> getExtendedBrandConfigurations()
	{
		return extendedBrandConfigurations;
	}

	public void setExtendedBrandConfigurations(Map<String,byte[]> extendedBrandConfigurations)
	{
		this.extendedBrandConfigurations = extendedBrandConfigurations;
	}
}
