package evsara.uoi.engine;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Display preferences for one legacy metadata model: its model id and the legacy ids of the fields to show.
 */
public class DisplayPrefsForModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int modelId;
	private Integer[] displayFields;

	public DisplayPrefsForModel()
	{
	}

	public int getModelId()
	{
		return modelId;
	}

	public void setModelId(int modelId)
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

	@Override
	public String toString()
	{
		return "DisplayPrefsForModel[" + "modelId=" + modelId + ", " + "displayFields=" + Arrays.toString(displayFields) + "]";
	}
}
