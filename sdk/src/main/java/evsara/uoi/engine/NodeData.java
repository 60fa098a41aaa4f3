/*
 * Serializable bean for one assigned vocabulary term, built with the no-argument constructor and
 * filled through setters; nothing is checked, so the int ids read 0 until set, and toString prints
 * all five fields, showing an unset path, desc or status as the text null.
 */
package evsara.uoi.engine;

import java.io.Serializable;

/**
 * A vocabulary term assigned to a legacy UOI: node (term) id, group (vocabulary) id, path, description and status.
 */
public class NodeData implements Serializable
{
	/**
	 * Kept at 1L; changing it makes streams written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private int nodeId;
	private int group;
	private String path;
	private String desc;
	private String status;

	public NodeData()
	{
	}

	public int getNodeId()
	{
		return nodeId;
	}

	public void setNodeId(int nodeId)
	{
		this.nodeId = nodeId;
	}

	public int getGroup()
	{
		return group;
	}

	public void setGroup(int group)
	{
		this.group = group;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	@Override
	public String toString()
	{
		// Strings are concatenated as is, e.g. nodeId 7 and group 2 give "NodeData[nodeId=7,
		// group=2, ...]".
		return "NodeData[" + "nodeId=" + nodeId + ", " + "group=" + group + ", " + "path=" + path + ", " + "desc=" + desc + ", " + "status=" + status + "]";
	}
}
