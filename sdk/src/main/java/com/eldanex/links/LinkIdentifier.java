/*
 * Value object that names a link by its source, destination and link type ids. asString, equals
 * and hashCode all read the same three fields, so two identifiers built from equal ids behave as
 * one key. The fields stay mutable through the setters, so an identifier must not be changed while
 * it sits in a hash-based collection, because its hash follows the fields.
 */
package com.eldanex.links;

import java.io.Serializable;
import java.util.Objects;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Identifies a link: its source, its destination and its link type. Two identifiers with the same
 * three ids are equal.
 */
public class LinkIdentifier implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier sourceId;
	private TeamsIdentifier destinationId;
	private TeamsIdentifier linkTypeId;

	public LinkIdentifier()
	{
	}

	public LinkIdentifier(TeamsIdentifier sourceId, TeamsIdentifier destinationId, TeamsIdentifier linkTypeId)
	{
		this.sourceId = sourceId;
		this.destinationId = destinationId;
		this.linkTypeId = linkTypeId;
	}

	public TeamsIdentifier getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(TeamsIdentifier sourceId)
	{
		this.sourceId = sourceId;
	}

	public TeamsIdentifier getDestinationId()
	{
		return destinationId;
	}

	public void setDestinationId(TeamsIdentifier destinationId)
	{
		this.destinationId = destinationId;
	}

	public TeamsIdentifier getLinkTypeId()
	{
		return linkTypeId;
	}

	public void setLinkTypeId(TeamsIdentifier linkTypeId)
	{
		this.linkTypeId = linkTypeId;
	}

	/**
	 * The three ids as one string (source:destination:type), which identifies the link.
	 */
	public String asString()
	{
		// Each part comes from that id's toString, and a null id appears as the text null; if an
		// id's text itself contains a colon, the three parts can no longer be told apart.
		return sourceId + ":" + destinationId + ":" + linkTypeId;
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof is false for null, so equals(null) returns false without a separate check.
		if (!(obj instanceof LinkIdentifier))
		{
			return false;
		}
		LinkIdentifier other = (LinkIdentifier) obj;
		// Objects.equals counts two null ids as equal and otherwise uses the ids' own equals, not
		// equalsId.
		return Objects.equals(sourceId, other.sourceId) && Objects.equals(destinationId, other.destinationId)
				&& Objects.equals(linkTypeId, other.linkTypeId);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three fields that equals compares, keeping hashCode consistent with
		// equals; a null field hashes as 0.
		return Objects.hash(sourceId, destinationId, linkTypeId);
	}

	@Override
	public String toString()
	{
		return asString();
	}
}
