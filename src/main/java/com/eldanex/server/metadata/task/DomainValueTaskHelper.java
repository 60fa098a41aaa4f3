/*
 * Decides whether a lookup domain's values may be cached, evicts a domain's cached values along
 * with the cascading-group caches, and copies a LookupDomain into a new object. clearCache relies
 * on isCacheableDomain, so the domain must still be retrievable from storage when clearCache is
 * called. If it is not, only the cascading caches are removed. The "ALLDOMAINVALUES-" entry
 * evicted here is the one RetrieveDomainValuesBySearchStringTask fills, so both must build the key
 * the same way in the "DOMAIN_VALUES" region.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainValueTaskHelper
{

    private static final Log log = LogFactory.getLog(DomainValueTaskHelper.class);

    /**
     * Looks the domain up through MetadataFieldDomainEntityStorageManager and returns true only
     * when the entity exists, has a domain, and that domain is flagged cacheable. A missing entity
     * or domain gives false rather than an error.
     */
    public static boolean isCacheableDomain(TeamsIdentifier domainId, StorageContext storageContext, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">> isCacheableDomain");
        boolean isCacheable = false;

        MetadataFieldDomainEntity domainEntity = MetadataFieldDomainEntityStorageManager.getInstance().retrieveDomainById(domainId, storageContext, session);

        if (domainEntity != null && domainEntity.getDomain() != null && domainEntity.getDomain().isCacheable()) {
            isCacheable = true;
        }
        log.trace("<< isCacheableDomain");
        return isCacheable;
    }

    public static void clearCache(TeamsIdentifier domainId, StorageContext storageContext, SecuritySession session) throws BaseTeamsException
    {

        log.trace(">> clearCache");
        // Per-domain entries are removed only for cacheable domains, which matches the search task
        // storing the full value list only for such domains.
        if (isCacheableDomain(domainId, storageContext, session)) {
            CacheManager.getInstance().broadcastRemoveCachedEntry(CacheConstants.CACHE_TOPIC_SERVER,
                    "METADATA_INFO",
                    MetadataFieldDomainEntityStorageManager.DOMAIN_VALUES_CACHE_KEY,
                    domainId.asString());
            //also clear the all domain values cache
            String key = RetrieveDomainValuesBySearchStringTask.CACHE_KEY_ALLDOMAINVALUES_PREFIX + domainId;
            CacheManager.getInstance().broadcastRemoveCachedObject(CacheConstants.CACHE_TOPIC_SERVER,
                    "DOMAIN_VALUES", key);
        }
        //clear cascading domain caches
        CacheManager.getInstance().broadcastRemoveCachedObject(CacheConstants.CACHE_TOPIC_SERVER,
                "METADATA_INFO",
                CascadingGroupEntityStorageManager.CASCADING_GROUP_ELEMENTS_CACHE_KEY);
        // The cascading-group keys carry no domain id, so they are dropped for every call, whether
        // or not the domain is cacheable.
        CacheManager.getInstance().broadcastRemoveCachedObject(CacheConstants.CACHE_TOPIC_SERVER,
                "METADATA_INFO",
                CascadingGroupEntityStorageManager.CASCADING_GROUPS_CACHE_KEY);
        CacheManager.getInstance().broadcastRemoveCachedObject(CacheConstants.CACHE_TOPIC_SERVER,
                "METADATA_INFO",
                CascadingGroupEntityStorageManager.CASCADING_DOMAIN_VALUES_CACHE_KEY);

        log.trace("<< clearCache");
    }

    /**
     * Copies a LookupDomain field by field, rebuilding the domain id from its string form. The
     * value array is cloned, so replacing elements in the copy's array leaves the source array
     * untouched, but the DomainValue objects themselves are shared. The domain and its id must be
     * non-null.
     */
    public static LookupDomain cloneLookupDomainObject(LookupDomain domain)
    {
        log.trace(">> cloneLookupDomainObject");
        LookupDomain newObject = new LookupDomain();
        newObject.setAttributes(domain.getAttributes());
        newObject.setCacheable(domain.isCacheable());
        newObject.setDatatype(domain.getDatatype());
        newObject.setDomainId(new TeamsIdentifier(domain.getDomainId().asString()));
        // A null value array stays null in the copy instead of failing on clone().
        if (domain.getDomainValues() != null) {
            newObject.setDomainValues(domain.getDomainValues().clone());
        } else {
            newObject.setDomainValues(null);
        }
        newObject.setImplementationClass(domain.getImplementationClass());
        newObject.setName(domain.getName());
        newObject.setQuery(domain.getQuery());
        newObject.setQueryDisplayColumnName(domain.getQueryDisplayColumnName());
        newObject.setQueryJoinColumnName(domain.getQueryJoinColumnName());
        newObject.setQuerySortColumnName(domain.getQuerySortColumnName());
        newObject.setQueryTableName(domain.getQueryTableName());
        log.trace("<< cloneLookupDomainObject");
        return newObject;
    }
}
