/*
 * Reads, adds and deletes stored partition rows through Hibernate, and turns them into
 * name-to-flag maps or OtdsPartition objects. One shared instance keeps no state between calls, so
 * each method works only on the session or StorageContext passed in. Adding turns the boolean flag
 * into "Y" or "N", reading turns it back, and listing builds on the map that reading returns. Each
 * method rethrows a HibernateException as a BaseTeamsException with the same message key.
 */
package com.eldanex.server.user.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.OtdsPartition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public final class OtdsPartitionStorageManager
{
    /** Logger */
    private static final Log log = LogFactory.getLog(OtdsPartitionStorageManager.class);

    /**
     * Names a query defined in the Hibernate mapping; each row it returns must be an
     * OtdsPartitionEntity, because the reader casts every row to that type.
     */
    private static final String GET_USER_PARTITION_DETAILS = "com.eldanex.server.user.entity.OtdsPartitionStorageManager.GET_PARTITION_DETAILS";
    /**
     * Must match the entity's mapped name property for the delete criteria to resolve.
     */
    private static final String PARTITION_NAME = "partitionName";

    private static final String YES = "Y";
    private static final String NO = "N";

    private static final OtdsPartitionStorageManager _instance;


    /**
     * Created once when the class loads, so getInstance never returns null and needs no locking.
     */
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
        // Stays null unless the query returns at least one row, so callers must handle null as
        // well as an empty map.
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

                    OtdsPartitionEntity entity = (OtdsPartitionEntity)domain;

                    domainName = entity.getPartitionName();
                    // Rows with a null, empty or whitespace-only name are skipped; if every row is
                    // like that, the method returns an empty map rather than null.
                    if( StringUtils.isNotBlank(domainName) )
                    {
                        isSyncPartition = StringUtils.isBlank( entity.getIsSynchronizedPartition() ) ?
                                                        NO : entity.getIsSynchronizedPartition();
                        // Only "Y" in either case counts as synchronized: "y" gives true, while
                        // "N", "1" or "true" give false.
                        isSyncUserPartition = isSyncPartition.equalsIgnoreCase(YES)?Boolean.TRUE:Boolean.FALSE;
                        // A repeated name overwrites the earlier entry, so the last such row in
                        // query order wins. Example: rows (A,"y"), (B,null), (" ","Y") give
                        // {A=true, B=false}.
                        domainInfoMap.put( domainName, isSyncUserPartition );
                    }
                }

            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.user.hibernate.exception",
                                                                "Executing query failed", e);
        }

        log.trace("<<retrieveOtdsDomainInformation()");
        return domainInfoMap;
    }

    /**
     * Stores the partition; its synchronized flag is kept as "Y" or "N".
     */
    public void addOtdsUserPartition(OtdsPartition partition, StorageContext context)
            throws BaseTeamsException
    {
        log.trace(">>addOtdsUserPartition()");
        try
        {
            // Each call saves a new row without checking for an existing one of the same name; the
            // reader then keeps only one of such duplicates.
            context.getHibernateSession().save(new OtdsPartitionEntity(partition.getPartitionName(),
                    partition.isSynchronizedPartition() ? YES : NO));
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.user.hibernate.exception",
                                                                "Saving OTDS partition failed", e);
        }
        log.trace("<<addOtdsUserPartition()");
    }

    /**
     * @return every stored partition with a name, empty when there are none
     */
    public List<OtdsPartition> retrieveAllOtdsPartitions(StorageContext context)
            throws BaseTeamsException
    {
        List<OtdsPartition> partitions = new ArrayList<OtdsPartition>();
        Map<String, Boolean> domainInfo = retrieveOtdsDomainInformation(context.getHibernateSession());
        // The reader's null result for no rows becomes an empty list here, so this method never
        // returns null.
        if (domainInfo != null)
        {
            for (Map.Entry<String, Boolean> entry : domainInfo.entrySet())
            {
                // List order follows HashMap iteration, not the query's row order.
                partitions.add(new OtdsPartition(entry.getKey(), entry.getValue().booleanValue()));
            }
        }
        return partitions;
    }

    /**
     * Deletes the stored partition rows of that name.
     */
    public void removeOtdsPartitionByName(String partitionName, StorageContext context, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>removeOtdsPartitionByName()");
        try
        {
            Session hibernatesession = context.getHibernateSession();
            // Every row whose name equals partitionName exactly is loaded and deleted one by one;
            // when nothing matches, nothing is deleted and no error is raised.
            List entities = hibernatesession.createCriteria(OtdsPartitionEntity.class)
                    .add(Restrictions.eq(PARTITION_NAME, partitionName)).list();
            for (Object entity : entities)
            {
                hibernatesession.delete(entity);
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.user.hibernate.exception",
                                                                "Removing OTDS partition failed", e);
        }
        log.trace("<<removeOtdsPartitionByName()");
    }
}
