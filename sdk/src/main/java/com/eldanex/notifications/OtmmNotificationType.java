/*
 * Names one notification message type by identifier and name.
 */
package com.eldanex.notifications;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A notification message type: its id and name; types sort by name.
 */
public class OtmmNotificationType implements Serializable, Comparable<OtmmNotificationType>
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;

	public OtmmNotificationType()
	{
	}

	public OtmmNotificationType(TeamsIdentifier id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int compareTo(OtmmNotificationType other)
	{
		// Null names sort as the empty string, ahead of any other name. The comparison is
		// case-sensitive, so "Zeta" sorts before "alpha".
		String a = name == null ? "" : name;
		String b = other.name == null ? "" : other.name;
		return a.compareTo(b);
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality rests only on the identifier and ignores the name, while compareTo uses only
		// the name, so two types that sort as equal need not be equal.
		return o instanceof OtmmNotificationType && id != null && id.equalsId(((OtmmNotificationType) o).id);
	}

	@Override
	public int hashCode()
	{
		return id == null || id.asString() == null ? 0 : id.asString().hashCode();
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
}
