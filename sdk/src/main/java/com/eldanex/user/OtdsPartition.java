package com.eldanex.user;

import java.io.Serializable;

/**
 * An OTDS user partition known to the server: its name and whether it is a synchronized partition.
 */
public class OtdsPartition implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String partitionName;
	private boolean synchronizedPartition;

	public OtdsPartition()
	{
	}

	public OtdsPartition(String partitionName, boolean synchronizedPartition)
	{
		this.partitionName = partitionName;
		this.synchronizedPartition = synchronizedPartition;
	}

	/** The partition's name. */
	public String getPartitionName()
	{
		return partitionName;
	}

	public void setPartitionName(String partitionName)
	{
		this.partitionName = partitionName;
	}

	/** True when the partition's users are synchronized from a directory. */
	public boolean isSynchronizedPartition()
	{
		return synchronizedPartition;
	}

	public void setSynchronizedPartition(boolean synchronizedPartition)
	{
		this.synchronizedPartition = synchronizedPartition;
	}
}
