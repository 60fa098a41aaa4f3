/*
 * Converts between the stored form of a transformer argument and the TransformerArgument domain
 * object. The stored form keeps numeric ids for identifiers and lookups, and a "Y"/"N" string for
 * required. getTransformerArgument rebuilds the object by wrapping the ids in
 * TeamsNumberIdentifier and resolving the three lookup ids through maps the caller supplies.
 * setTransformerArgument flattens it back. A round trip keeps every field except a null required
 * flag, which comes back as false.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.transformer.ArgumentDataType;
import com.eldanex.transformer.ArgumentDisplay;
import com.eldanex.transformer.ArgumentOptionType;
import com.eldanex.transformer.TransformerArgument;

import java.util.Map;

public class TransformerArgumentEntity {
	/**
	 * Numeric forms of the two identifiers; setTransformerArgument fills them from
	 * getTeamsNumberId.
	 */
	private Long transformerId = null;
	private Long id = null;
	private String name = null;
	private String description = null;
	/**
	 * Ids of the data type, option type and display lookups. They become objects again only
	 * through the maps passed to getTransformerArgument.
	 */
	private Long dataTypeId = null;
	private Long optionTypeId = null;
	private Long displayId = null;
	private String defaultValue = null;
	/**
	 * Holds "Y" or "N" when set by setTransformerArgument, but setRequired accepts any string.
	 */
	private String required = null;
	private Integer argumentNumber=null;
	private String argumentOption = null;
	private Integer guiNumber = null;
	private String guiComments = null;
	private Integer maximumLength = null;

	public TransformerArgumentEntity() {
	
	}
	
	/**
	 * The three maps must be keyed by the same ids that setTransformerArgument reads from getId().
	 * An id with no entry in its map yields a null lookup object in the result.
	 */
	public TransformerArgument getTransformerArgument(Map<Long, ArgumentDataType> dataTypeMap, Map<Long, ArgumentOptionType> optionTypeMap, Map<Long, ArgumentDisplay> displayMap) {
		// Both identifiers are wrapped even when the stored numeric id is null.
		TeamsNumberIdentifier tnId = new TeamsNumberIdentifier(id);
		TeamsNumberIdentifier tnTransformerId = new TeamsNumberIdentifier(transformerId);
		ArgumentDataType dataType = dataTypeMap.get(dataTypeId);
		ArgumentOptionType optionType = optionTypeMap.get(optionTypeId);
		ArgumentDisplay display = displayMap.get(displayId);
		Boolean req = null;
		// Only the exact string "Y" maps to true; "N", "y" or any other non-null text gives false,
		// and null stays null.
		if (required != null) {
			req = new Boolean(required.equals("Y"));
		}
		
		return new TransformerArgument(tnId, tnTransformerId, name, description, dataType, optionType, display, defaultValue,
				req , argumentNumber, argumentOption, guiNumber,guiComments,maximumLength);
	}
	
	public void setTransformerArgument(TransformerArgument attr) {
		// Null identifiers and null lookups are stored as null ids instead of being dereferenced.
		transformerId = attr.getTransformerId() == null ? null : attr.getTransformerId().getTeamsNumberId();
		id = attr.getId() == null ? null : attr.getId().getTeamsNumberId();
		name = attr.getName();
		description = attr.getDescription();
		dataTypeId = attr.getDataType() == null ? null : attr.getDataType().getId();
		optionTypeId = attr.getOptionType() == null ? null : attr.getOptionType().getId();
		displayId = attr.getDisplay() == null ? null : attr.getDisplay().getId();
		defaultValue = attr.getDefaultValue();
		argumentNumber = attr.getArgumentNumber();
		argumentOption = attr.getArgumentOption();
		guiNumber = attr.getGuiNumber();
		guiComments = attr.getGuiComments();
		maximumLength = attr.getMaximumLength();
		// A null required flag is saved as "N", so reading it back through getTransformerArgument
		// yields false, not null.
		if (attr.getRequired() == null) {
			required = "N";
		} else if (attr.getRequired().booleanValue()) {
			required = "Y";
		}
		else required= "N";
	}

	public Long getTransformerId() {
		return transformerId;
	}

	public void setTransformerId(Long transformerId) {
		this.transformerId = transformerId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getDataTypeId() {
		return dataTypeId;
	}

	public void setDataTypeId(Long dataTypeId) {
		this.dataTypeId = dataTypeId;
	}

	public Long getOptionTypeId() {
		return optionTypeId;
	}

	public void setOptionTypeId(Long optionTypeId) {
		this.optionTypeId = optionTypeId;
	}

	public Long getDisplayId() {
		return displayId;
	}

	public void setDisplayId(Long displayId) {
		this.displayId = displayId;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public Integer getArgumentNumber() {
		return argumentNumber;
	}

	public void setArgumentNumber(Integer argumentNumber) {
		this.argumentNumber = argumentNumber;
	}

	public String getArgumentOption() {
		return argumentOption;
	}

	public void setArgumentOption(String argumentOption) {
		this.argumentOption = argumentOption;
	}

	public Integer getGuiNumber() {
		return guiNumber;
	}

	public void setGuiNumber(Integer guiNumber) {
		this.guiNumber = guiNumber;
	}

	public String getGuiComments() {
		return guiComments;
	}

	public void setGuiComments(String guiComments) {
		this.guiComments = guiComments;
	}

	public Integer getMaximumLength() {
		return maximumLength;
	}

	public void setMaximumLength(Integer maximumLength) {
		this.maximumLength = maximumLength;
	}
}
