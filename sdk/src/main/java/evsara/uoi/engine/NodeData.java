package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The node data of evsara.uoi.engine (the members its callers use).
 */
public class NodeData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int group;
	private String nodeId;

	public int getGroup()
	{
		return group;
	}

	public void setGroup(int group)
	{
		this.group = group;
	}

	public String getNodeId()
	{
		return nodeId;
	}

	public void setNodeId(String nodeId)
	{
		this.nodeId = nodeId;
	}

}
