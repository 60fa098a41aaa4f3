/*
 * Serializable bean for one shortcut: the asset's id, name, model and creator ids, its create and
 * update dates as strings, and two flags for whether the caller may edit or delete it.
 */
package evsara.uoi.engine;

import java.io.Serializable;

/**
 * A legacy shortcut: one asset listed with its name, model, creator and dates, plus whether the caller may edit or delete it.
 */
public class Shortcut implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String modelId;
	private String creatorId;
	/**
	 * Dates are kept as text exactly as given; nothing here parses or checks their format.
	 */
	private String createDate;
	private String updateDate;

	/**
	 * Both flags start false and neither constructor sets them; only setCanEdit and setCanDelete
	 * change them.
	 */
	private boolean canEdit;
	private boolean canDelete;

	/**
	 * Leaves every string null and both flags false.
	 */
	public Shortcut()
	{
	}

	public Shortcut(String id, String name, String modelId, String creatorId, String createDate, String updateDate)
	{
		this.id = id;
		this.name = name;
		this.modelId = modelId;
		this.creatorId = creatorId;
		this.createDate = createDate;
		this.updateDate = updateDate;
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

	public String getModelId()
	{
		return modelId;
	}

	public void setModelId(String modelId)
	{
		this.modelId = modelId;
	}

	public String getCreatorId()
	{
		return creatorId;
	}

	public void setCreatorId(String creatorId)
	{
		this.creatorId = creatorId;
	}

	public String getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(String createDate)
	{
		this.createDate = createDate;
	}

	public String getUpdateDate()
	{
		return updateDate;
	}

	public void setUpdateDate(String updateDate)
	{
		this.updateDate = updateDate;
	}

	public boolean isCanEdit()
	{
		return canEdit;
	}

	public void setCanEdit(boolean canEdit)
	{
		this.canEdit = canEdit;
	}

	public boolean isCanDelete()
	{
		return canDelete;
	}

	public void setCanDelete(boolean canDelete)
	{
		this.canDelete = canDelete;
	}

	/**
	 * Prints the six string fields but leaves out canEdit and canDelete.
	 */
	@Override
	public String toString()
	{
		return "Shortcut[" + "id=" + id + ", " + "name=" + name + ", " + "modelId=" + modelId + ", " + "creatorId=" + creatorId + ", " + "createDate=" + createDate + ", " + "updateDate=" + updateDate + "]";
	}
}
