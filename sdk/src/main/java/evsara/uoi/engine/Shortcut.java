package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The shortcut of evsara.uoi.engine (the members its callers use).
 */
public class Shortcut implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean canEdit;
	private boolean canDelete;
	private String id;
	private String name;

	public void setCanEdit(boolean canEdit)
	{
		this.canEdit = canEdit;
	}

	public void setCanDelete(boolean canDelete)
	{
		this.canDelete = canDelete;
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

}
