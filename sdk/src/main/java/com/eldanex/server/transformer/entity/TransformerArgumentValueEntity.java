/*
 * Holds one named value offered for a transformer argument in its stored shape, with ids as plain
 * Long and String fields, and converts to and from TransformerArgumentValue, which carries the
 * same ids as TeamsNumberIdentifier and TeamsIdentifier objects. getTransformerAttributeValue
 * builds a new service object from the fields; setTransformerAttributeValue overwrites every field
 * from one. A null id stays null in both directions, so a round trip keeps missing ids missing.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.transformer.TransformerArgumentValue;

/**
 * The stored form of one named value offered for a transformer argument.
 */
public class TransformerArgumentValueEntity
{
	private Long id;
	/**
	 * The only id kept as a String; it maps to a TeamsIdentifier, while the other three ids map to
	 * TeamsNumberIdentifier.
	 */
	private String transformerId;
	private Long transformerArgumentId;
	private Long legacyTransformerId;
	private String name;
	private String value;

	public TransformerArgumentValueEntity()
	{
	}

	/**
	 * @return the value as the transformer service gives it out
	 */
	public TransformerArgumentValue getTransformerAttributeValue()
	{
		TransformerArgumentValue tav = new TransformerArgumentValue();
		// Each id is wrapped only when present: an id of 42 becomes new TeamsNumberIdentifier(42),
		// and a null id leaves the service object's id null.
		tav.setId(id == null ? null : new TeamsNumberIdentifier(id));
		tav.setTransformerId(transformerId == null ? null : new TeamsIdentifier(transformerId));
		tav.setTransformerArgumentId(transformerArgumentId == null ? null : new TeamsNumberIdentifier(transformerArgumentId));
		tav.setLegacyTransformerId(legacyTransformerId == null ? null : new TeamsNumberIdentifier(legacyTransformerId));
		tav.setName(name);
		tav.setValue(value);
		return tav;
	}

	/**
	 * Takes over the fields of a value as the transformer service was given it.
	 */
	public void setTransformerAttributeValue(TransformerArgumentValue tav)
	{
		// All six fields are replaced, nulls included, so anything missing in tav clears what the
		// entity held; tav itself must not be null.
		this.id = tav.getId() == null ? null : tav.getId().asLong();
		this.transformerId = tav.getTransformerId() == null ? null : tav.getTransformerId().asString();
		this.transformerArgumentId = tav.getTransformerArgumentId() == null ? null : tav.getTransformerArgumentId().asLong();
		this.legacyTransformerId = tav.getLegacyTransformerId() == null ? null : tav.getLegacyTransformerId().asLong();
		this.name = tav.getName();
		this.value = tav.getValue();
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getTransformerId()
	{
		return transformerId;
	}

	public void setTransformerId(String transformerId)
	{
		this.transformerId = transformerId;
	}

	public Long getTransformerArgumentId()
	{
		return transformerArgumentId;
	}

	public void setTransformerArgumentId(Long transformerArgumentId)
	{
		this.transformerArgumentId = transformerArgumentId;
	}

	public Long getLegacyTransformerId()
	{
		return legacyTransformerId;
	}

	public void setLegacyTransformerId(Long legacyTransformerId)
	{
		this.legacyTransformerId = legacyTransformerId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
