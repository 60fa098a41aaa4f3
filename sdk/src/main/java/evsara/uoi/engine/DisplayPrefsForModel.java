package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The display prefs for model of evsara.uoi.engine (the members its callers use).
 */
public class DisplayPrefsForModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String modelId;
	private Integer[] displayFields;

	public String getModelId()
	{
		return modelId;
	}

	public void setModelId(String modelId)
	{
		this.modelId = modelId;
	}

	public Integer[] getDisplayFields()
	{
		return displayFields;
	}

	public void setDisplayFields(Integer[] displayFields)
	{
		this.displayFields = displayFields;
	}

}
