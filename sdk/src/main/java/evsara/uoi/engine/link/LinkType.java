/*
 * Serializable value holder for one link type with all eight attributes as Strings, set together
 * by the constructor or one at a time by setters.
 */
package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * A link type in the legacy form: its code (id), name, reciprocal type code, category, whether links follow the
 * latest version of their destination ("Y"/"N"), whether they are copied on check-in, status and description.
 */
public class LinkType implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	/**
	 * Code of the type for the opposite direction of the link; nothing here checks that it names
	 * an existing type.
	 */
	private String reciprocalCode;
	private String category;
	/**
	 * Per the class comment this is "Y" or "N", but any string, including null, is accepted.
	 */
	private String useLatestVersion;
	/**
	 * Like useLatestVersion, a text flag that is stored without any check of its value.
	 */
	private String copyOnCheckin;
	private String status;
	private String description;

	public LinkType()
	{
	}

	/**
	 * Arguments follow field order; since all eight are Strings, swapping two of them still
	 * compiles and silently misplaces values.
	 */
	public LinkType(String code, String name, String reciprocalCode, String category, String useLatestVersion, String copyOnCheckin, String status, String description)
	{
		this.code = code;
		this.name = name;
		this.reciprocalCode = reciprocalCode;
		this.category = category;
		this.useLatestVersion = useLatestVersion;
		this.copyOnCheckin = copyOnCheckin;
		this.status = status;
		this.description = description;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getReciprocalCode()
	{
		return reciprocalCode;
	}

	public void setReciprocalCode(String reciprocalCode)
	{
		this.reciprocalCode = reciprocalCode;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getUseLatestVersion()
	{
		return useLatestVersion;
	}

	public void setUseLatestVersion(String useLatestVersion)
	{
		this.useLatestVersion = useLatestVersion;
	}

	public String getCopyOnCheckin()
	{
		return copyOnCheckin;
	}

	public void setCopyOnCheckin(String copyOnCheckin)
	{
		this.copyOnCheckin = copyOnCheckin;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
