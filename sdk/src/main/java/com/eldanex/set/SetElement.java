package com.eldanex.set;

import java.io.Serializable;
import com.eldanex.entity.TeamsIdentifier;

/**
 * The set element of com.eldanex.set (the members its callers use).
 */
public class SetElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier elementId;

	public TeamsIdentifier getElementId()
	{
		return elementId;
	}

	public void setElementId(TeamsIdentifier elementId)
	{
		this.elementId = elementId;
	}

}
