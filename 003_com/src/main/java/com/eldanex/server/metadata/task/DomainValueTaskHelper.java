/*
 * Static helpers for the domain value tasks. isCacheableDomain loads a domain entity by id and
 * reports the domain's cacheable flag. clearCache uses that check to broadcast removal of the
 * domain's cached values, and AddDomainValueTask and DeleteDomainValueTask call it after their
 * storage loops. cloneLookupDomainObject builds a new LookupDomain from an existing one.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class defines the helper methods for the domain tasks.
 *
 */
public class DomainValueTaskHelper
{
	private static final Log log = LogFactory.getLog(DomainValueTaskHelper.class);

	public static final String WEB_APPS_BASE_URL =
			Preferences.getPreference("WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL");

	/**
	 * Answers from stored data on every call, using the given storage context and session to load
	 * the domain entity.
	 */
	public static boolean isCacheableDomain(
			TeamsIdentifier domainId,
			StorageContext storageContext,
			SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">> isCacheableDomain");
		boolean isCacheable = false;
		MetadataFieldDomainEntity domainEntity = MetadataFieldDomainEntityStorageManager.getInstance()
				.retrieveDomainById(domainId, storageContext, session);
		// A missing entity, a missing domain or a domain whose flag is false all give false, so no
		// cache entry is cleared for them.
		if (domainEntity != null &&
			domainEntity.getDomain() != null &&
			domainEntity.getDomain().isCacheable()) {
			isCacheable = true;
		}
		log.trace("<< isCacheableDomain");
		return isCacheable;
	}

	/**
	 * Clears nothing for non-cacheable domains, so the storage lookup in isCacheableDomain runs
	 * before any broadcast.
	 */
	public static void clearCache(TeamsIdentifier domainId,
			StorageContext storageContext, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">> clearCache");
		if (isCacheableDomain(domainId, storageContext, session)) {
			// Two entries are dropped for a cacheable domain. The first is the domain id's entry
			// under the domain values key in the metadata info cache. The second is the object
			// keyed "ALLDOMAINVALUES-" plus the id in the domain values cache.
			CacheManager.getInstance().broadcastRemoveCachedEntry(
					"TEAMS/cache",
					"METADATA_INFO",
					MetadataFieldDomainEntityStorageManager.DOMAIN_VALUES_CACHE_KEY,
					domainId.asString());
			// This key is built by string concatenation of the identifier, while the entry above
			// uses asString(), so each matches the form its cache was filled with.
			CacheManager.getInstance().broadcastRemoveCachedObject(
					"TEAMS/cache",
					"DOMAIN_VALUES",
					"ALLDOMAINVALUES-" + domainId
					);
		}
		log.trace("<< clearCache");
	}

	/**
	 * The domain and its domain id must be non-null, since both are dereferenced. Most getter
	 * results are passed straight to the matching setters.
	 */
	public static LookupDomain cloneLookupDomainObject(LookupDomain    domain)
	{
		log.trace(">> cloneLookupDomainObject");
		LookupDomain newObject = new LookupDomain();

		newObject.setAttributes(domain.getAttributes());
		newObject.setCacheable(domain.isCacheable());
		newObject.setDatatype(domain.getDatatype());
		// The domain id is rebuilt from its string form, so the copy holds a different identifier
		// object.
		newObject.setDomainId(
				new TeamsIdentifier(
						domain.getDomainId().asString()));

		// A non-null value array is cloned, giving a new array that holds the same DomainValue
		// objects; a null array stays null.
		if (domain.getDomainValues() != null) {
			newObject.setDomainValues(
					(DomainValue[])domain.getDomainValues().clone());
		}
		else {
			newObject.setDomainValues(null);
		}

		newObject.setImplementationClass(domain.getImplementationClass());
		newObject.setName(domain.getName());
		newObject.setQuery(domain.getQuery());
		newObject.setQueryDisplayColumnName(
				domain.getQueryDisplayColumnName());
		newObject.setQueryJoinColumnName(
				domain.getQueryJoinColumnName());
		newObject.setQuerySortColumnName(
				domain.getQuerySortColumnName());
		newObject.setQueryTableName(
				domain.getQueryTableName());
		log.trace("<< cloneLookupDomainObject");
		return newObject;
	}
}
