package com.eldanex.transformer;

import com.eldanex.entity.TeamsIdentifier;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The description of a transformer: its id, name, the class or executable that runs it, the
 * kinds of transformation it takes part in (import, export, export job, named location) and its
 * arguments.
 */
public class TransformerInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private int legacyId;
	private String name;
	private String description;
	private String executable;
	private String implementationClass;
	private String transformerType;
	private Integer filterMask;
	private boolean publicTransformer;
	private boolean importTransformer;
	private boolean exportTransformer;
	private boolean exportJobTransformer;
	private boolean namedLocationTransformer;
	private boolean systemTransformer;
	private String wrapperId;
	private String userId;
	private String updateId;
	private Date createDate;
	private Date updateDate;
	private List<TransformerArgument> arguments;
	private Collection<String> exportContentTypes;

	public TransformerInfo()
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

	/**
	 * @return the numeric id the transformer had in the legacy (pre-string id) tables
	 */
	public int getLegacyId()
	{
		return legacyId;
	}

	public void setLegacyId(int legacyId)
	{
		this.legacyId = legacyId;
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

	/**
	 * @return the program a command-line transformer runs
	 */
	public String getExecutable()
	{
		return executable;
	}

	public void setExecutable(String executable)
	{
		this.executable = executable;
	}

	/**
	 * @return the server class that implements the transformer
	 */
	public String getImplementationClass()
	{
		return implementationClass;
	}

	public void setImplementationClass(String implementationClass)
	{
		this.implementationClass = implementationClass;
	}

	/**
	 * @return the kind of transformer (e.g. "JOB", "MANAGED_DIRECTORY", "METADATA")
	 */
	public String getTransformerType()
	{
		return transformerType;
	}

	public void setTransformerType(String transformerType)
	{
		this.transformerType = transformerType;
	}

	/**
	 * @return the bit mask matched against a requested filter mask; null counts as no bits
	 */
	public Integer getFilterMask()
	{
		return filterMask;
	}

	public void setFilterMask(Integer filterMask)
	{
		this.filterMask = filterMask;
	}

	public boolean isPublic()
	{
		return publicTransformer;
	}

	public void setPublic(boolean publicTransformer)
	{
		this.publicTransformer = publicTransformer;
	}

	public boolean isImportTransformer()
	{
		return importTransformer;
	}

	public void setImportTransformer(boolean importTransformer)
	{
		this.importTransformer = importTransformer;
	}

	public boolean isExportTransformer()
	{
		return exportTransformer;
	}

	public void setExportTransformer(boolean exportTransformer)
	{
		this.exportTransformer = exportTransformer;
	}

	public boolean isExportJobTransformer()
	{
		return exportJobTransformer;
	}

	public void setExportJobTransformer(boolean exportJobTransformer)
	{
		this.exportJobTransformer = exportJobTransformer;
	}

	public boolean isNamedLocationTransformer()
	{
		return namedLocationTransformer;
	}

	public void setNamedLocationTransformer(boolean namedLocationTransformer)
	{
		this.namedLocationTransformer = namedLocationTransformer;
	}

	/**
	 * @return true for transformers that ship with the system (they are not deleted)
	 */
	public boolean isSystemTransformer()
	{
		return systemTransformer;
	}

	public void setSystemTransformer(boolean systemTransformer)
	{
		this.systemTransformer = systemTransformer;
	}

	public String getWrapperId()
	{
		return wrapperId;
	}

	public void setWrapperId(String wrapperId)
	{
		this.wrapperId = wrapperId;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getUpdateId()
	{
		return updateId;
	}

	public void setUpdateId(String updateId)
	{
		this.updateId = updateId;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	public Date getUpdateDate()
	{
		return updateDate;
	}

	public void setUpdateDate(Date updateDate)
	{
		this.updateDate = updateDate;
	}

	public List<TransformerArgument> getArguments()
	{
		return arguments;
	}

	public void setArguments(List<TransformerArgument> arguments)
	{
		this.arguments = arguments;
	}

	/**
	 * @return the content types this export transformer applies to
	 */
	public Collection<String> getExportContentTypes()
	{
		return exportContentTypes;
	}

	public void setExportContentTypes(Collection<String> exportContentTypes)
	{
		this.exportContentTypes = exportContentTypes;
	}

	@Override
	public String toString()
	{
		return "TransformerInfo[id=" + id + ", name=" + name + ", class=" + implementationClass + ", type=" + transformerType + "]";
	}
}
