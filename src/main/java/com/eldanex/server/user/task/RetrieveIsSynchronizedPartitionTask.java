package com.eldanex.server.user.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.OtdsPartitionStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//=============================================================================
//= Class Definition
//=============================================================================

/**
 * Returns a boollean denoting if a user partition (domain) is a synchronized
 * partition or not. 
 */
public class RetrieveIsSynchronizedPartitionTask extends UserTask<Boolean>
{
    private static final Log log = LogFactory.getLog(RetrieveIsSynchronizedPartitionTask.class);

    //=========================================================================
    //= Private Data Members
    //=========================================================================

    private String partitionName = null;

    //=========================================================================
    //= Constructors
    //=========================================================================

    /**
     * Instantiates a new retrieve is synchronized partition task.
     * 
     * @param partitionName The name of the partition being verified.
     */
    public RetrieveIsSynchronizedPartitionTask(String partitionName)
    {
        this.partitionName = partitionName;
    }

    //=========================================================================
    //= Public Operations
    //=========================================================================

    /**
     * Executes the RetrieveIsSynchronizedPartitionTask.  This operation
     * will return a boolean value denoting if a partition name is part of 
     * a synchronized partition or not.
     * 
     * @exception BaseTeamsException Error occurred while processing task.
     * @return the task result
     */
    @Override
    protected TaskResult<Boolean>
    executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>RetrieveIsSynchronizedPartitionTask");
        
        // Validate the parameter.
        assertParameterNotNull("User Partition Name", partitionName);
        
        // Initialize the return value.
        Boolean isSyncPartition = false;
                       
        //Get the source partition domain information         
        Map<String, Boolean> otdsDomainMapInfo = null;
        // The partition map is cached for all domains under one key, so changes to partitions are
        // seen only after that cache entry is replaced or evicted.
        otdsDomainMapInfo = (Map<String, Boolean>)CacheManager.getInstance().getCachedObject("OTDS_USER_PARTITIONS", "ALL_USER_DOMAINS");
          
        // On a cache miss the map is loaded from storage and cached, even if the load returns
        // null. In that case the next call loads it again.
        if (otdsDomainMapInfo == null) 
        {
            otdsDomainMapInfo = OtdsPartitionStorageManager.getInstance().retrieveOtdsDomainInformation(request.getStorageContext().getHibernateSession());
            CacheManager.getInstance().setCachedObject("OTDS_USER_PARTITIONS", "ALL_USER_DOMAINS", otdsDomainMapInfo);
        }
          
        // An unknown partition, or a null map or entry, yields false. For example, if the map
        // holds {"A"=true}, then "A" gives true and "B" gives false.
        isSyncPartition = (otdsDomainMapInfo!=null && otdsDomainMapInfo.get(partitionName) != null)
                          ? otdsDomainMapInfo.get(partitionName) : isSyncPartition;
        // Build the task results.
        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        // The result is never null, so callers may unbox it safely.
        taskResult.getResultDetails().setResultObject(isSyncPartition);
        taskResult.getResultDetails().setResultCode(0);
        
        log.debug("<<<RetrieveIsSynchronizedPartitionTask");
    
        return taskResult;
    }
}
