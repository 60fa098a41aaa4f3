/*
 * Describes one transformer argument so that a caller can build both the command line and the
 * field a user fills in. The argument number and option place it on the command line, while the
 * display, GUI number, GUI comments and maximum length shape its input field. Identity is held
 * three ways: its own id, the legacy numeric transformer id and the transformer's TeamsIdentifier.
 */
package com.eldanex.transformer;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;

import java.io.Serializable;
import java.util.Collection;

/**
 * One argument of a transformer: its place on the command line (number and option), its type,
 * how it is shown, its default value and the values a user may choose from.
 */
public class TransformerArgument implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Identifier of the argument row itself, distinct from the ids of the transformer it belongs
	 * to.
	 */
	private TeamsNumberIdentifier id;
	/**
	 * Numeric transformer id kept beside transformerID; the two are set independently and nothing
	 * here keeps them in step.
	 */
	private TeamsNumberIdentifier legacyTransformerId;
	private TeamsIdentifier transformerID;
	private String name;
	private String description;
	private ArgumentDataType dataType;
	private ArgumentOptionType optionType;
	private ArgumentDisplay display;
	private String defaultValue;
	/**
	 * Boxed Boolean, so callers testing it must handle null, since unboxing a null throws
	 * NullPointerException.
	 */
	private Boolean required;
	/**
	 * Boxed Integer; null when no position is set.
	 */
	private Integer argumentNumber;
	private String argumentOption;
	private Integer guiNumber;
	private String guiComments;
	/**
	 * Boxed; null means no maximum length is stored.
	 */
	private Integer maximumLength;
	/**
	 * Not set by the full constructor; stays null until setValues is called.
	 */
	private Collection<TransformerArgumentValue> values;

	public TransformerArgument()
	{
	}

	/**
	 * Assigns each parameter to the field of the same name with no checks, so nulls pass through
	 * unchanged.
	 */
	public TransformerArgument(TeamsNumberIdentifier id, TeamsNumberIdentifier legacyTransformerId, TeamsIdentifier transformerID,
			String name, String description, ArgumentDataType dataType, ArgumentOptionType optionType, ArgumentDisplay display,
			String defaultValue, Boolean required, Integer argumentNumber, String argumentOption, Integer guiNumber,
			String guiComments, Integer maximumLength)
	{
		this.id = id;
		this.legacyTransformerId = legacyTransformerId;
		this.transformerID = transformerID;
		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.optionType = optionType;
		this.display = display;
		this.defaultValue = defaultValue;
		this.required = required;
		this.argumentNumber = argumentNumber;
		this.argumentOption = argumentOption;
		this.guiNumber = guiNumber;
		this.guiComments = guiComments;
		this.maximumLength = maximumLength;
	}

	public TeamsNumberIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsNumberIdentifier id)
	{
		this.id = id;
	}

	public TeamsNumberIdentifier getLegacyTransformerId()
	{
		return legacyTransformerId;
	}

	public void setLegacyTransformerId(TeamsNumberIdentifier legacyTransformerId)
	{
		this.legacyTransformerId = legacyTransformerId;
	}

	/**
	 * @return the id of the transformer this argument belongs to
	 */
	public TeamsIdentifier getTransformerID()
	{
		return transformerID;
	}

	public void setTransformerID(TeamsIdentifier transformerID)
	{
		this.transformerID = transformerID;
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

	public ArgumentDataType getDataType()
	{
		return dataType;
	}

	public void setDataType(ArgumentDataType dataType)
	{
		this.dataType = dataType;
	}

	public ArgumentOptionType getOptionType()
	{
		return optionType;
	}

	public void setOptionType(ArgumentOptionType optionType)
	{
		this.optionType = optionType;
	}

	public ArgumentDisplay getDisplay()
	{
		return display;
	}

	public void setDisplay(ArgumentDisplay display)
	{
		this.display = display;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	/**
	 * @return whether the argument must be given; null when unknown
	 */
	public Boolean getRequired()
	{
		return required;
	}

	public void setRequired(Boolean required)
	{
		this.required = required;
	}

	public Integer getArgumentNumber()
	{
		return argumentNumber;
	}

	public void setArgumentNumber(Integer argumentNumber)
	{
		this.argumentNumber = argumentNumber;
	}

	/**
	 * @return the command-line option written before the value (e.g. "-resize"), or null
	 */
	public String getArgumentOption()
	{
		return argumentOption;
	}

	public void setArgumentOption(String argumentOption)
	{
		this.argumentOption = argumentOption;
	}

	public Integer getGuiNumber()
	{
		return guiNumber;
	}

	public void setGuiNumber(Integer guiNumber)
	{
		this.guiNumber = guiNumber;
	}

	public String getGuiComments()
	{
		return guiComments;
	}

	public void setGuiComments(String guiComments)
	{
		this.guiComments = guiComments;
	}

	public Integer getMaximumLength()
	{
		return maximumLength;
	}

	public void setMaximumLength(Integer maximumLength)
	{
		this.maximumLength = maximumLength;
	}

	/**
	 * @return the values a user may choose from, or null when the argument is free text
	 */
	public Collection<TransformerArgumentValue> getValues()
	{
		return values;
	}

	public void setValues(Collection<TransformerArgumentValue> values)
	{
		this.values = values;
	}

	@Override
	public String toString()
	{
		// Prints five fields only; the id uses its own toString and any null prints as null, e.g.
		// with name size, number 2 and no option the text holds name=size, number=2, option=null.
		return "TransformerArgument[id=" + id + ", name=" + name + ", number=" + argumentNumber + ", option=" + argumentOption
				+ ", default=" + defaultValue + "]";
	}
}
