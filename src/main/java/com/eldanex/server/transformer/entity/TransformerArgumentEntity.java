package com.eldanex.server.transformer.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.transformer.ArgumentDataType;
import com.eldanex.transformer.ArgumentDisplay;
import com.eldanex.transformer.ArgumentOptionType;
import com.eldanex.transformer.TransformerArgument;

import java.util.Map;

/**
 * a POJO class that holds db repesentations of TransformerArguments and maps them to and from
 * the teams objects (e.g. TransformerArgument).
 * @see TeamsIdentifier
 * @see TransformerArgument
 */
public class TransformerArgumentEntity 
{

	private Long legacytransformerId = null;
	private Long id = null; 
	private String name = null;
	private String description = null;
	private Long dataTypeId = null;
	private Long optionTypeId = null; 
	private Long displayId = null;
	private String defaultValue = null;
	private String required = null;
	private Integer argumentNumber = null;  
	private String argumentOption = null;
	private Integer guiNumber = null;
	private String guiComments = null;
	private Integer maximumLength = null;
	private String transformerId = null;
	
	
	/**
	 * default constructor
	 */
	public TransformerArgumentEntity ()
	{}
	
	/**
	 * returns an instance of TransformerArgument based on this object
	 * @param dataTypeMap
	 * @param optionTypeMap
	 * @param displayMap
	 * @return TransformerArgument
	 */
	public TransformerArgument getTransformerArgument(Map<Long, ArgumentDataType> dataTypeMap, Map<Long, ArgumentOptionType> optionTypeMap, Map<Long, ArgumentDisplay> displayMap)
	{
		// create the teams number identifiers
		TeamsNumberIdentifier tnId = new TeamsNumberIdentifier(id);
		// Built even when the stored ids are null, so the argument gets identifier objects
		// wrapping null.
		TeamsNumberIdentifier tnLegacyTransformerId = new TeamsNumberIdentifier(legacytransformerId);
		TeamsIdentifier tnTransformerId = new TeamsIdentifier(transformerId);

		// use the maps to lookup the correct datatype, option type and display type.
		ArgumentDataType dataType = dataTypeMap.get(dataTypeId);  
		// Ids with no entry in their map, including null ids, give a null option type or display.
		ArgumentOptionType optionType = optionTypeMap.get(optionTypeId);
		ArgumentDisplay display = displayMap.get(displayId);
		
		// Stays null when the column is null; otherwise only the exact string "Y" gives true, so
		// "y" or "N" give false.
		Boolean req = null;  // convert the entity boolean to java Boolean.
		if (required != null)
			req = new Boolean(required.equals("Y"));
		
		// create the TransformerArgument object and return it
		return new TransformerArgument(	tnId, 	tnLegacyTransformerId,	tnTransformerId,  name,  description,  dataType,	optionType,	display,	defaultValue,	req, 	argumentNumber,	argumentOption,	guiNumber, 	guiComments,  maximumLength);
	}
	
	/**
	 * sets the properties of this object using the TransformerArgument
	 * @param attr
	 */
	public void setTransformerArgument (TransformerArgument attr)
	{
		// Each nested id is read only when its holder is present, so a missing id, type or display
		// is stored as null.
		legacytransformerId = (attr.getLegacyTransformerId() == null) ? null : attr.getLegacyTransformerId().getTeamsNumberId();
		id = (attr.getId() == null) ? null : attr.getId().getTeamsNumberId();
		name = attr.getName();
		description = attr.getDescription();
		dataTypeId = (attr.getDataType() == null) ? null : attr.getDataType().getId();
		optionTypeId = (attr.getOptionType() == null) ? null : attr.getOptionType().getId();
		displayId = (attr.getDisplay() == null) ? null : attr.getDisplay().getId();
		defaultValue = attr.getDefaultValue();
		argumentNumber = attr.getArgumentNumber();
		argumentOption = attr.getArgumentOption();
		guiNumber = attr.getGuiNumber();
		guiComments = attr.getGuiComments();
		maximumLength = attr.getMaximumLength();
		transformerId = (attr.getTransformerID() == null) ? null : attr.getTransformerID().getTeamsId();
		
		// A null required flag is stored as "N", so a null survives one round trip only when read
		// back from a null column, not from this setter.
		if (attr.getRequired() == null)  // convert the java Boolean to a the entity boolean
			required = "N";
		else if (attr.getRequired())
			required = "Y";
		else
			required = "N";
	}

	/**
	 * @return Returns the legacy transformerId.
	 */
	public Long getLegacyTransformerId()
	{
		return legacytransformerId;
	}

	/**
	 * @param transformerId The legacy transformerId to set.
	 */
	public void setLegacyTransformerId(Long transformerId)
	{
		this.legacytransformerId = transformerId;
	}

	/**
	 * @return Returns the id.
	 */
	public Long getId()
	{
		return id;
	}

	/**
	 * @param id The id to set.
	 */
	public void setId(Long id)
	{
		this.id = id;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return Returns the dataTypeId.
	 */
	public Long getDataTypeId()
	{
		return dataTypeId;
	}

	/**
	 * @param dataTypeId The dataTypeId to set.
	 */
	public void setDataTypeId(Long dataTypeId)
	{
		this.dataTypeId = dataTypeId;
	}

	/**
	 * @return Returns the optionTypeId.
	 */
	public Long getOptionTypeId()
	{
		return optionTypeId;
	}

	/**
	 * @param optionTypeId The optionTypeId to set.
	 */
	public void setOptionTypeId(Long optionTypeId)
	{
		this.optionTypeId = optionTypeId;
	}

	/**
	 * @return Returns the displayId.
	 */
	public Long getDisplayId()
	{
		return displayId;
	}

	/**
	 * @param displayId The displayId to set.
	 */
	public void setDisplayId(Long displayId)
	{
		this.displayId = displayId;
	}

	/**
	 * @return Returns the defaultValue.
	 */
	public String getDefaultValue()
	{
		return defaultValue;
	}

	/**
	 * @param defaultValue The defaultValue to set.
	 */
	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	/**
	 * @return Returns the required.
	 */
	public String getRequired()
	{
		return required;
	}

	/**
	 * @param required The required to set.
	 */
	public void setRequired(String required)
	{
		this.required = required;
	}

	/**
	 * @return Returns the argumentNumber.
	 */
	public Integer getArgumentNumber()
	{
		return argumentNumber;
	}

	/**
	 * @param argumentNumber The argumentNumber to set.
	 */
	public void setArgumentNumber(Integer argumentNumber)
	{
		this.argumentNumber = argumentNumber;
	}

	/**
	 * @return Returns the argumentOption.
	 */
	public String getArgumentOption()
	{
		return argumentOption;
	}

	/**
	 * @param argumentOption The argumentOption to set.
	 */
	public void setArgumentOption(String argumentOption)
	{
		this.argumentOption = argumentOption;
	}

	/**
	 * @return Returns the guiNumber.
	 */
	public Integer getGuiNumber()
	{
		return guiNumber;
	}

	/**
	 * @param guiNumber The guiNumber to set.
	 */
	public void setGuiNumber(Integer guiNumber)
	{
		this.guiNumber = guiNumber;
	}

	/**
	 * @return Returns the guiComments.
	 */
	public String getGuiComments()
	{
		return guiComments;
	}

	/**
	 * @param guiComments The guiComments to set.
	 */
	public void setGuiComments(String guiComments)
	{
		this.guiComments = guiComments;
	}

	/**
	 * @return Returns the maximumLength.
	 */
	public Integer getMaximumLength()
	{
		return maximumLength;
	}

	/**
	 * @param maximumLength The maximumLength to set.
	 */
	public void setMaximumLength(Integer maximumLength)
	{
		this.maximumLength = maximumLength;
	}

	/**
	 * @return Returns the transformerId.
	 */
	public String getTransformerId()
	{
		return transformerId;
	}

	/**
	 * @param transformerId The transformerId to set.
	 */
	public void setTransformerId(String transformerId)
	{
		this.transformerId = transformerId;
	}	
}
