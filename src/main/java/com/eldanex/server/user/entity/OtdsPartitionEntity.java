/*
 * Holds one stored partition row, its name and a text flag for whether it is synchronized, which
 * the storage manager reads and writes through these getters and setters.
 */
package com.eldanex.server.user.entity;

public class OtdsPartitionEntity
{
    private String _partitionName;
    /**
     * Kept as text, not boolean: the storage manager writes "Y" or "N" and reads a blank flag as
     * "N".
     */
    private String _isSynchronizedPartition;

    public OtdsPartitionEntity(String partitionName, String isSynchronizedPartition)
    {
        _partitionName = partitionName;
        _isSynchronizedPartition = isSynchronizedPartition;
    }

    public OtdsPartitionEntity()
    {
        super();
    }

    public String getPartitionName()
    {
        return _partitionName;
    }

    public void setPartitionName(String partitionName)
    {
        _partitionName = partitionName;
    }

    public String getIsSynchronizedPartition()
    {
        return _isSynchronizedPartition;
    }

    public void setIsSynchronizedPartition(String isSynchronizedPartition)
    {
        _isSynchronizedPartition = isSynchronizedPartition;
    }
}
