package com.eldanex.server.embedded.metadata.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Singleton that loads embedded-metadata mapping configuration through Hibernate named queries;
 * the two configuration lookups go through the shared CacheManager, and the custom-mapping lookups
 * always query.
 */
public class EmbeddedMetadataConfigStorageManager {

	private final static Log log = LogFactory.getLog(EmbeddedMetadataConfigStorageManager.class);
	private static final EmbeddedMetadataConfigStorageManager _instance = new EmbeddedMetadataConfigStorageManager();

	private EmbeddedMetadataConfigStorageManager() {
	}

	public static final EmbeddedMetadataConfigStorageManager getInstance() {
		return _instance;
	}

	private static final String RETRIEVE_EMBED_METADATA_MAPPING_QUERY = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.RETRIEVE_EMBED_METADATA_MAPPINGS_QUERY";

	private static final String RETRIEVE_EMBED_METADATA_MAPPING_BY_TAG_MODE_QUERY = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.RETRIEVE_EMBED_METADATA_MAPPINGS_BY_TAG_MODE_QUERY";

	private static final String RETRIEVE_XMP_CUSTOM_MAPPINGS_QUERY = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.RETRIEVE_XMP_CUSTOM_MAPPINGS_QUERY";

	private static final String RETRIEVE_IPTC_CUSTOM_MAPPINGS_QUERY = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.RETRIEVE_IPTC_CUSTOM_MAPPINGS_QUERY";

	private static final String RETRIEVE_EXIF_CUSTOM_MAPPINGS_QUERY = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.RETRIEVE_EXIF_CUSTOM_MAPPINGS_QUERY";

	/**
	 * Loads all mappings once and caches the list under EMBEDDED_METADATA/EMBEDDED_MAPPINGS; after
	 * that every call returns the same cached list instance, so callers that modify it change the
	 * cache.
	 */
	public List<EmbeddedMetadataConfiguration> getEmbeddedMetadataConfigurations(StorageContext context)
			throws BaseTeamsException {

		// Two threads that miss the cache at the same time both query the database, and the later
		// setCachedObject replaces the earlier list.
		List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations = (List<EmbeddedMetadataConfiguration>) CacheManager
				.getInstance().getCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS");
		if (embeddedMetadataConfigurations == null) {
			log.debug("Embedded metadata mappings not found in cache.Loading Embedded metadata configuration.");
			embeddedMetadataConfigurations = new ArrayList<EmbeddedMetadataConfiguration>();
			try {
				Session session = context.getHibernateSession();
				Query query = session.getNamedQuery(RETRIEVE_EMBED_METADATA_MAPPING_QUERY);
				List<EmbeddedMetadataConfigEntity> embeddedMetadataConfigEntities = query.list();
				for (EmbeddedMetadataConfigEntity embeddedMetadataConfigEntity : embeddedMetadataConfigEntities) {
					EmbeddedMetadataConfiguration embeddedMetadataConfiguration = new EmbeddedMetadataConfiguration();
					embeddedMetadataConfiguration.setFieldId(embeddedMetadataConfigEntity.getFieldId());
					embeddedMetadataConfiguration.setMappingType(embeddedMetadataConfigEntity.getMappingType());
					embeddedMetadataConfiguration.setGroupName(embeddedMetadataConfigEntity.getGroupName());
					embeddedMetadataConfiguration.setIdentifier(embeddedMetadataConfigEntity.getIdentifier());
					embeddedMetadataConfiguration.setDefaultValue(embeddedMetadataConfigEntity.getDefaultValue());
					embeddedMetadataConfiguration.setTagMode(embeddedMetadataConfigEntity.getTagMode());
					embeddedMetadataConfiguration.setTagType(embeddedMetadataConfigEntity.getTagType());
					embeddedMetadataConfigurations.add(embeddedMetadataConfiguration);
				}
			} catch (Exception e) {
				throw new BaseTeamsException("message.error.common.database.error",
						"Unable to load embedded metadata configuration", e);
			}
			// An empty result is cached as well, so an empty mapping table is not queried again
			// until the cache entry is cleared.
			CacheManager.getInstance().setCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS",
					embeddedMetadataConfigurations);
		} else {
			log.debug("Retrieved Embedded metadata mpping from cache");
		}
		return embeddedMetadataConfigurations;
	}

	/**
	 * Per-tag-mode variant. A single map is cached, keyed by tag mode, and each mode is filled in
	 * lazily on first request.
	 */
	public List<EmbeddedMetadataConfiguration> getEmbeddedMetadataConfigurations(String tagMode,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>getEmbeddedMetadataConfigurations");
		Map<String, List<EmbeddedMetadataConfiguration>> embeddedConfigurationMap = (Map<String, List<EmbeddedMetadataConfiguration>>) CacheManager
				.getInstance().getCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS_BY_TAG_MODE");
		if (embeddedConfigurationMap == null) {
			// The empty map is put in the cache before it is filled, so later put calls change the
			// cached object directly. The map is a plain HashMap that callers share.
			embeddedConfigurationMap = new HashMap<String, List<EmbeddedMetadataConfiguration>>();
			CacheManager.getInstance().setCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS_BY_TAG_MODE",
					embeddedConfigurationMap);
		}
		List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations = embeddedConfigurationMap.get(tagMode);
		if (embeddedMetadataConfigurations == null) {
			embeddedMetadataConfigurations = new ArrayList<EmbeddedMetadataConfiguration>();
			try {
				Session session = context.getHibernateSession();
				Query query = session.getNamedQuery(RETRIEVE_EMBED_METADATA_MAPPING_BY_TAG_MODE_QUERY);
				query.setParameter("tagMode", tagMode);
				List<EmbeddedMetadataConfigEntity> embeddedMetadataConfigEntities = query.list();
				for (EmbeddedMetadataConfigEntity embeddedMetadataConfigEntity : embeddedMetadataConfigEntities) {
					EmbeddedMetadataConfiguration embeddedMetadataConfiguration = new EmbeddedMetadataConfiguration();
					embeddedMetadataConfiguration.setFieldId(embeddedMetadataConfigEntity.getFieldId());
					embeddedMetadataConfiguration.setMappingType(embeddedMetadataConfigEntity.getMappingType());
					embeddedMetadataConfiguration.setGroupName(embeddedMetadataConfigEntity.getGroupName());
					embeddedMetadataConfiguration.setIdentifier(embeddedMetadataConfigEntity.getIdentifier());
					embeddedMetadataConfiguration.setDefaultValue(embeddedMetadataConfigEntity.getDefaultValue());
					embeddedMetadataConfiguration.setTagMode(embeddedMetadataConfigEntity.getTagMode());
					embeddedMetadataConfiguration.setTagType(embeddedMetadataConfigEntity.getTagType());
					embeddedMetadataConfigurations.add(embeddedMetadataConfiguration);
				}
			} catch (Exception e) {
				throw new BaseTeamsException("message.error.common.database.error",
						"Unable to load embedded metadata configuration", e);
			}
			// Only non-empty results are stored, so a tag mode with no mappings is queried again
			// on every call. The null check is always true here.
			if (embeddedMetadataConfigurations != null && embeddedMetadataConfigurations.size() > 0) {
				embeddedConfigurationMap.put(tagMode, embeddedMetadataConfigurations);
			}
		}
		log.trace("<<getEmbeddedMetadataConfigurations");
		return embeddedMetadataConfigurations;
	}

	/**
	 * This lookup does not use the cache and queries on every call. The raw Hibernate list is
	 * returned, and callers also check it for null.
	 */
	public List<XMPCustomMappingsEntity> getXMPCustomMappings(StorageContext context) throws BaseTeamsException {
		log.trace(">>getXMPCustomMappings");
		List<XMPCustomMappingsEntity> xmpCustomMappingsEntities = null;
		try {
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_XMP_CUSTOM_MAPPINGS_QUERY);
			xmpCustomMappingsEntities = query.list();
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.common.database.error",
					"Unable to load XMP custom configuration", e);
		}
		log.trace("<<getXMPCustomMappings");
		return xmpCustomMappingsEntities;
	}

	/**
	 * This lookup does not use the cache and queries on every call. A query failure is thrown as a
	 * BaseTeamsException instead of returning null.
	 */
	public List<IPTCCustomMappingsEntity> getIPTCCustomMappings(StorageContext context)
			throws BaseTeamsException {
		log.trace(">>getIPTCCustomMappings");
		List<IPTCCustomMappingsEntity> iptcCustomMappingsEntities = null;
		try {
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_IPTC_CUSTOM_MAPPINGS_QUERY);
			iptcCustomMappingsEntities = query.list();
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.common.database.error",
					"Unable to load IPTC custom configuration", e);
		}
		log.trace("<<getIPTCCustomMappings");
		return iptcCustomMappingsEntities;
	}

	/**
	 * This lookup does not use the cache and runs the EXIF custom-mapping named query on every
	 * call.
	 */
	public List<EXIFCustomMappingsEntity> getEXIFCustomMappings(StorageContext context)
			throws BaseTeamsException {
		log.trace(">>getEXIFCustomMappings");
		List<EXIFCustomMappingsEntity> exifCustomMappingsEntities = null;
		try {
			Session session = context.getHibernateSession();
			Query query = session.getNamedQuery(RETRIEVE_EXIF_CUSTOM_MAPPINGS_QUERY);
			exifCustomMappingsEntities = query.list();
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.common.database.error",
					"Unable to load EXIF custom configuration", e);
		}
		log.trace("<<getEXIFCustomMappings");
		return exifCustomMappingsEntities;
	}


}
