package com.eldanex.server.user.entity;

import com.eldanex.common.exception.BaseTeamsException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Stateless singleton; the caller supplies the Hibernate session for each call.
 */
public final class OtdsPartitionStorageManager
{
    /** Logger */
    private static final Log log = LogFactory.getLog(OtdsPartitionStorageManager.class);

    private static final String GET_USER_PARTITION_DETAILS = "com.eldanex.server.user.entity.OtdsPartitionStorageManager.GET_PARTITION_DETAILS";
    private static final String PARTITION_NAME = "partitionName";

    private static final String YES = "Y";
    private static final String NO = "N";

    /**
     * Created eagerly in the static initializer, so getInstance needs no locking.
     */
    private static final OtdsPartitionStorageManager _instance;


    static
    {
        _instance = new OtdsPartitionStorageManager();
    }

    private OtdsPartitionStorageManager()
    {
    }

    public static final OtdsPartitionStorageManager getInstance()
    {
        return _instance;
    }

    /**
     * Maps each named partition to whether it is a synchronized partition.
     *
     * @return the partition map, or null if no partitions were found
     * @throws BaseTeamsException
     */
    public Map<String, Boolean> retrieveOtdsDomainInformation(Session hibernatesession)
            throws BaseTeamsException
    {
        log.trace(">>retrieveOtdsDomainInformation()");
        String isSyncPartition = null;
        String domainName      = null;
        // Stays null when the query returns no rows, so callers must handle null as well as an
        // empty map.
        Map<String, Boolean> domainInfoMap = null;

        Boolean isSyncUserPartition = Boolean.FALSE;


        try
        {
            Query query = hibernatesession.getNamedQuery( GET_USER_PARTITION_DETAILS );

            List domainDetails = query.list();

            if( domainDetails != null && domainDetails.size()>0 )
            {
                domainInfoMap = new HashMap<String, Boolean>();

                for(Object domain: domainDetails){

                    // The named query must return OtdsPartitionEntity rows; any other type throws
                    // ClassCastException.
                    OtdsPartitionEntity entity = (OtdsPartitionEntity)domain;

                    domainName = entity.getPartitionName();
                    // Rows with a blank partition name are skipped. If every row is blank, an
                    // empty map is returned rather than null.
                    if( StringUtils.isNotBlank(domainName) )
                    {
                        // A blank flag counts as "N". Only "Y" or "y" yields TRUE, so any other
                        // value becomes FALSE.
                        isSyncPartition = StringUtils.isBlank( entity.getIsSynchronizedPartition() ) ?
                                                        NO : entity.getIsSynchronizedPartition();
                        isSyncUserPartition = isSyncPartition.equalsIgnoreCase(YES)?Boolean.TRUE:Boolean.FALSE;
                        // A later row with the same partition name overwrites the earlier entry.
                        domainInfoMap.put( domainName, isSyncUserPartition );
                    }
                }

            }
        }
        catch (HibernateException e)
        {
            // Wraps Hibernate failures in a BaseTeamsException with a message key.
            throw new BaseTeamsException("message.error.user.hibernate.exception",
                                                                "Executing query failed", e);
        }

        log.trace("<<retrieveOtdsDomainInformation()");
        return domainInfoMap;
    }
}
