package evsara.uoi.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The deleted uoi info of evsara.uoi.engine (the members its callers use).
 */
public class DeletedUoiInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String uoiId;
	private String[] constraints;
	private String errorCode;
	private String name;

	public DeletedUoiInfo()
	{
	}

	/**
	 * @param uoiId the asset id
	 * @param name the asset name
	 * @param errorCode error code, empty when none
	 * @param constraint1 first constraint message, empty for none
	 * @param constraint2 second constraint message, empty for none
	 * @param constraint3 third constraint message, empty for none
	 */
	public DeletedUoiInfo(String uoiId, String name, String errorCode, String constraint1, String constraint2, String constraint3)
	{
		this.uoiId = uoiId;
		this.name = name;
		this.errorCode = errorCode;
		List<String> list = new ArrayList<String>();
		for (String c : new String[] { constraint1, constraint2, constraint3 })
		{
			if (c != null && !c.isEmpty())
			{
				list.add(c);
			}
		}
		this.constraints = list.toArray(new String[list.size()]);
	}

	public String getUoiId()
	{
		return uoiId;
	}

	public void setUoiId(String uoiId)
	{
		this.uoiId = uoiId;
	}

	public String[] getConstraints()
	{
		return constraints;
	}

	public void setConstraints(String[] constraints)
	{
		this.constraints = constraints;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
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
