/*
 * Reads and writes embedded metadata field mapping rows and custom EXIF, IPTC and XMP tag rows
 * through the Hibernate session of the given StorageContext, all through one shared instance.
 * Field mapping entities are copied into EmbeddedMetadataConfiguration objects. Two read paths
 * keep their results in the CacheManager under the EMBEDDED_METADATA region: one as a full list
 * and one as a map keyed by tag mode. The methods that change field mappings flush the session and
 * then drop both cache entries, so the next read reloads from the database. Database failures are
 * wrapped in BaseTeamsException with the common database error key.
 */
package com.eldanex.server.embedded.metadata.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EXIFCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.IPTCCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.XMPCustomEmbeddedMetadataConfiguration;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;

public class EmbeddedMetadataConfigStorageManager {

	private final static Log log = LogFactory.getLog(EmbeddedMetadataConfigStorageManager.class);
	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static final EmbeddedMetadataConfigStorageManager _instance = new EmbeddedMetadataConfigStorageManager();

	private EmbeddedMetadataConfigStorageManager() {
	}

	public static final EmbeddedMetadataConfigStorageManager getInstance() {
		return _instance;
	}

	/**
	 * These five constants are names of Hibernate named queries, looked up through getNamedQuery;
	 * the HQL behind each name is not written in this class.
	 */
	private static final String RETRIEVE_EMBED_METADATA_MAPPING_QUERY = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.RETRIEVE_EMBED_METADATA_MAPPINGS_QUERY";

	private static final String RETRIEVE_EMBED_METADATA_MAPPING_BY_TAG_MODE_QUERY = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.RETRIEVE_EMBED_METADATA_MAPPINGS_BY_TAG_MODE_QUERY";

	private static final String RETRIEVE_XMP_CUSTOM_MAPPINGS_QUERY = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.RETRIEVE_XMP_CUSTOM_MAPPINGS_QUERY";

	private static final String RETRIEVE_IPTC_CUSTOM_MAPPINGS_QUERY = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.RETRIEVE_IPTC_CUSTOM_MAPPINGS_QUERY";

	private static final String RETRIEVE_EXIF_CUSTOM_MAPPINGS_QUERY = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.RETRIEVE_EXIF_CUSTOM_MAPPINGS_QUERY";

	/**
	 * Returns every field mapping. On a cache miss it runs the named query, copies each entity
	 * field by field and stores the list under EMBEDDED_MAPPINGS. An empty result is stored too,
	 * so a table with no rows is not queried again until a write clears the cache.
	 */
	public List<EmbeddedMetadataConfiguration> getEmbeddedMetadataConfigurations(StorageContext context)
			throws BaseTeamsException {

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
					embeddedMetadataConfiguration.setEditable(embeddedMetadataConfigEntity.isEditable());
					embeddedMetadataConfigurations.add(embeddedMetadataConfiguration);
				}
			} catch (Exception e) {
				throw new BaseTeamsException("message.error.common.database.error",
						"Unable to load embedded metadata configuration", e);
			}
			CacheManager.getInstance().setCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS",
					embeddedMetadataConfigurations);
		} else {
			log.debug("Retrieved Embedded metadata mpping from cache");
		}
		return embeddedMetadataConfigurations;
	}

	/**
	 * Returns the mappings of one tag mode. The per-mode map is placed in the cache the first time
	 * it is needed. After that it is filled in place and never stored again, so each tag mode is
	 * loaded at most once per cache lifetime.
	 */
	public List<EmbeddedMetadataConfiguration> getEmbeddedMetadataConfigurations(String tagMode,
			StorageContext context) throws BaseTeamsException {
		log.trace(">>getEmbeddedMetadataConfigurations");
		Map<String, List<EmbeddedMetadataConfiguration>> embeddedConfigurationMap = (Map<String, List<EmbeddedMetadataConfiguration>>) CacheManager
				.getInstance().getCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS_BY_TAG_MODE");
		if (embeddedConfigurationMap == null) {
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
					embeddedMetadataConfiguration.setEditable(embeddedMetadataConfigEntity.isEditable());
					embeddedMetadataConfigurations.add(embeddedMetadataConfiguration);
				}
			} catch (Exception e) {
				throw new BaseTeamsException("message.error.common.database.error",
						"Unable to load embedded metadata configuration", e);
			}
			// Only non-empty results go into the map. A tag mode with no rows is therefore queried
			// again on every call, while the caller still receives an empty list.
			if (embeddedMetadataConfigurations != null && embeddedMetadataConfigurations.size() > 0) {
				embeddedConfigurationMap.put(tagMode, embeddedMetadataConfigurations);
			}
		}
		log.trace("<<getEmbeddedMetadataConfigurations");
		return embeddedMetadataConfigurations;
	}

	/**
	 * Returns the custom XMP tag rows straight from the named query on every call, with no cache
	 * and no conversion; XMPCustomTagConfigBuilder builds its configuration text from them.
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
	 * Works the same uncached way as the XMP read; IPTCCustomTagConfigBuilder groups these rows by
	 * record type.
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
	 * Works the same uncached way for EXIF rows; the list is whatever query.list returns.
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

	/**
	 * The mappings of one group (EXIF, IPTC, XMP, ...) and tag mode (READ/WRITE), read from the database.
	 */
	@SuppressWarnings("unchecked")
	public List<EmbeddedMetadataConfiguration> retrieveEmbeddedMetadataConfigurationsFiltered(String groupName, String tagMode,
			StorageContext context) throws BaseTeamsException {
		// An inline HQL query that bypasses both caches and is ordered by id. For example,
		// groupName EXIF and tagMode READ bind the two parameters in the order given in the array.
		return toConfigurations(queryMappings("from EmbeddedMetadataConfigEntity m where m.groupName = :groupName and m.tagMode = :tagMode order by m.id",
				new String[] { "groupName", groupName, "tagMode", tagMode }, context));
	}

	/**
	 * The field value mappings (mapping type REGEX) of one metadata field, in every group and tag mode.
	 */
	public List<EmbeddedMetadataConfiguration> retrieveFieldValueEmbeddedMetadataConfigurationsByFieldId(String fieldId,
			StorageContext context) throws BaseTeamsException {
		// REGEX is a literal in the HQL, so only rows of that mapping type are returned, whatever
		// their group or tag mode.
		return toConfigurations(queryMappings("from EmbeddedMetadataConfigEntity m where m.fieldId = :fieldId and m.mappingType = 'REGEX' order by m.id",
				new String[] { "fieldId", fieldId }, context));
	}

	/**
	 * Saves the mappings of a new group.
	 */
	public void createEmbeddedMetadataConfigurationGroup(List<EmbeddedMetadataConfiguration> addedMappings, StorageContext context)
			throws BaseTeamsException {
		// Passing null for the removals makes updateMappings only save rows, then flush and clear
		// the cache.
		updateMappings(addedMappings, null, context);
	}

	/**
	 * Saves the added mappings of a group and deletes its removed ones.
	 */
	public void updateEmbeddedMetadataConfigurationGroup(List<EmbeddedMetadataConfiguration> addedMappings,
			List<EmbeddedMetadataConfiguration> removedMappings, StorageContext context) throws BaseTeamsException {
		// Takes the same path as the field value update: removals are matched by field, group, tag
		// mode and identifier, never by id.
		updateMappings(addedMappings, removedMappings, context);
	}

	/**
	 * Saves the added mappings of metadata fields and deletes the removed ones.
	 */
	public void updateFieldValueEmbeddedMetadataConfigurations(List<EmbeddedMetadataConfiguration> addedMappings,
			List<EmbeddedMetadataConfiguration> removedMappings, StorageContext context) throws BaseTeamsException {
		updateMappings(addedMappings, removedMappings, context);
	}

	/**
	 * Deletes all mappings of one group and tag mode.
	 */
	public void deleteEmbeddedMetadataConfigurationGroup(String groupName, String tagMode, StorageContext context) throws BaseTeamsException {
		// Loads the matching entities and deletes them one at a time through the session, then
		// flushes. An exception leaves the method before clearMappingCache, so the cache is
		// cleared only after a successful flush.
		try {
			Session session = context.getHibernateSession();
			// Any failure inside queryMappings already arrives as a BaseTeamsException and is
			// wrapped once more by the catch below; updateMappings instead rethrows it unchanged.
			for (Object entity : queryMappings("from EmbeddedMetadataConfigEntity m where m.groupName = :groupName and m.tagMode = :tagMode",
					new String[] { "groupName", groupName, "tagMode", tagMode }, context)) {
				session.delete(entity);
			}
			session.flush();
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.common.database.error", "Unable to delete embedded metadata configuration", e);
		}
		clearMappingCache();
	}

	/**
	 * Adds the given custom EXIF tags and deletes the removed ones (by id).
	 */
	public void updateCustomEXIFTags(List<EXIFCustomEmbeddedMetadataConfiguration> addedTags,
			List<EXIFCustomEmbeddedMetadataConfiguration> removedTags, StorageContext context) throws BaseTeamsException {
		// Removals run before additions, and everything is flushed once at the end. Removals go by
		// id through deleteById, so an id with no row is skipped. Unlike the field mapping writes,
		// no cache entry is cleared here, and none is needed because the custom tag reads above
		// are not cached.
		try {
			Session session = context.getHibernateSession();
			if (removedTags != null) {
				for (EXIFCustomEmbeddedMetadataConfiguration tag : removedTags) {
					deleteById(session, EXIFCustomMappingsEntity.class, tag.getId());
				}
			}
			if (addedTags != null) {
				for (EXIFCustomEmbeddedMetadataConfiguration tag : addedTags) {
					// Each added tag becomes a new row. The tag's id is not copied, so an add
					// never updates an existing row.
					EXIFCustomMappingsEntity entity = new EXIFCustomMappingsEntity();
					entity.setTagName(tag.getTagName());
					entity.setTagId(tag.getTagId());
					entity.setWritable(tag.getWritable());
					entity.setWriteGroup(tag.getWriteGroup());
					session.save(entity);
				}
			}
			session.flush();
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.common.database.error", "Unable to save EXIF custom configuration", e);
		}
	}

	/**
	 * Adds the given custom XMP tags and deletes the removed ones (by id).
	 */
	public void updateCustomXMPTags(List<XMPCustomEmbeddedMetadataConfiguration> addedTags,
			List<XMPCustomEmbeddedMetadataConfiguration> removedTags, StorageContext context) throws BaseTeamsException {
		try {
			Session session = context.getHibernateSession();
			if (removedTags != null) {
				for (XMPCustomEmbeddedMetadataConfiguration tag : removedTags) {
					deleteById(session, XMPCustomMappingsEntity.class, tag.getId());
				}
			}
			if (addedTags != null) {
				for (XMPCustomEmbeddedMetadataConfiguration tag : addedTags) {
					// Only the name and writable value are stored for XMP tags. A space in the
					// name later turns the tag into a structure field in
					// XMPCustomTagConfigBuilder.
					XMPCustomMappingsEntity entity = new XMPCustomMappingsEntity();
					entity.setTagName(tag.getTagName());
					entity.setWritable(tag.getWritable());
					session.save(entity);
				}
			}
			session.flush();
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.common.database.error", "Unable to save XMP custom configuration", e);
		}
	}

	/**
	 * Adds the given custom IPTC tags and deletes the removed ones (by id).
	 */
	public void updateCustomIPTCTags(List<IPTCCustomEmbeddedMetadataConfiguration> addedTags,
			List<IPTCCustomEmbeddedMetadataConfiguration> removedTags, StorageContext context) throws BaseTeamsException {
		try {
			Session session = context.getHibernateSession();
			if (removedTags != null) {
				for (IPTCCustomEmbeddedMetadataConfiguration tag : removedTags) {
					deleteById(session, IPTCCustomMappingsEntity.class, tag.getId());
				}
			}
			if (addedTags != null) {
				for (IPTCCustomEmbeddedMetadataConfiguration tag : addedTags) {
					// The record type decides which IPTC table block the tag lands in when
					// IPTCCustomTagConfigBuilder groups the rows.
					IPTCCustomMappingsEntity entity = new IPTCCustomMappingsEntity();
					entity.setTagName(tag.getTagName());
					entity.setTagId(tag.getTagId());
					entity.setFormat(tag.getFormat());
					entity.setRecordType(tag.getRecordType());
					session.save(entity);
				}
			}
			session.flush();
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.common.database.error", "Unable to save IPTC custom configuration", e);
		}
	}

	/**
	 * Loads the entity by primary key so that session.delete only receives a row that exists; a
	 * missing id does nothing. The id is boxed to Long because session.get takes a Serializable
	 * key.
	 */
	private static void deleteById(Session session, Class<?> entityClass, long id) {
		Object entity = session.get(entityClass, Long.valueOf(id));
		if (entity != null) {
			session.delete(entity);
		}
	}

	/**
	 * Saves the added mappings and deletes the stored ones equal to a removed mapping (same field,
	 * group, identifier and tag mode); the cached mappings are dropped.
	 */
	private void updateMappings(List<EmbeddedMetadataConfiguration> addedMappings, List<EmbeddedMetadataConfiguration> removedMappings,
			StorageContext context) throws BaseTeamsException {
		try {
			Session session = context.getHibernateSession();
			// A removed mapping can match several rows, and each match is deleted; a mapping with
			// no match removes nothing. All deletes run before any save, so removing and re-adding
			// the same mapping in one call leaves the newly saved row.
			if (removedMappings != null) {
				for (EmbeddedMetadataConfiguration removed : removedMappings) {
					for (Object entity : queryMappings("from EmbeddedMetadataConfigEntity m where m.fieldId = :fieldId and m.groupName = :groupName"
							+ " and m.tagMode = :tagMode and m.identifier = :identifier",
							new String[] { "fieldId", removed.getFieldId(), "groupName", removed.getGroupName(), "tagMode", removed.getTagMode(),
									"identifier", removed.getIdentifier() }, context)) {
						session.delete(entity);
					}
				}
			}
			if (addedMappings != null) {
				for (EmbeddedMetadataConfiguration added : addedMappings) {
					EmbeddedMetadataConfigEntity entity = new EmbeddedMetadataConfigEntity();
					entity.setFieldId(added.getFieldId());
					entity.setMappingType(added.getMappingType());
					entity.setGroupName(added.getGroupName());
					entity.setIdentifier(added.getIdentifier());
					entity.setDefaultValue(added.getDefaultValue());
					entity.setTagMode(added.getTagMode());
					entity.setTagType(added.getTagType());
					entity.setEditable(added.isEditable());
					session.save(entity);
				}
			}
			session.flush();
		} catch (BaseTeamsException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.common.database.error", "Unable to save embedded metadata configuration", e);
		}
		// Reached only after a successful flush. Removing both keys makes the next call to either
		// getEmbeddedMetadataConfigurations variant reload from the database.
		clearMappingCache();
	}

	private static void clearMappingCache() {
		CacheManager.getInstance().removeCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS");
		CacheManager.getInstance().removeCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS_BY_TAG_MODE");
	}

	/**
	 * namesAndValues alternates parameter names and values. For example, {"groupName", "EXIF",
	 * "tagMode", "READ"} binds two parameters, at i = 0 and i = 2. The array needs an even length:
	 * with an odd length, i + 1 runs past the end, and that exception is wrapped like a database
	 * error.
	 */
	private static List<?> queryMappings(String hql, String[] namesAndValues, StorageContext context) throws BaseTeamsException {
		try {
			Query query = context.getHibernateSession().createQuery(hql);
			for (int i = 0; i < namesAndValues.length; i += 2) {
				query.setParameter(namesAndValues[i], namesAndValues[i + 1]);
			}
			return query.list();
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.common.database.error", "Unable to load embedded metadata configuration", e);
		}
	}

	/**
	 * Casts every element, so the list may hold only EmbeddedMetadataConfigEntity rows, which
	 * every "from EmbeddedMetadataConfigEntity" query above returns. The fields copied are the
	 * same as in the two cached reads, and an empty input gives an empty list.
	 */
	private static List<EmbeddedMetadataConfiguration> toConfigurations(List<?> entities) {
		List<EmbeddedMetadataConfiguration> configurations = new ArrayList<EmbeddedMetadataConfiguration>();
		for (Object o : entities) {
			EmbeddedMetadataConfigEntity entity = (EmbeddedMetadataConfigEntity) o;
			EmbeddedMetadataConfiguration configuration = new EmbeddedMetadataConfiguration();
			configuration.setFieldId(entity.getFieldId());
			configuration.setMappingType(entity.getMappingType());
			configuration.setGroupName(entity.getGroupName());
			configuration.setIdentifier(entity.getIdentifier());
			configuration.setDefaultValue(entity.getDefaultValue());
			configuration.setTagMode(entity.getTagMode());
			configuration.setTagType(entity.getTagType());
			configuration.setEditable(entity.isEditable());
			configurations.add(configuration);
		}
		return configurations;
	}
}
