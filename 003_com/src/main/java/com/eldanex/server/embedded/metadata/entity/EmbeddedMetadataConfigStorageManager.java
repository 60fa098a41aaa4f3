/*
 * Turns the rows of a named Hibernate query into embedded metadata configuration beans and keeps
 * the resulting list in the shared cache, under group EMBEDDED_METADATA and key EMBEDDED_MAPPINGS.
 * The first call after the cache is empty runs the query in the caller's storage context and
 * copies five fields from each row. Later calls return whatever the cache holds without touching
 * the database. One shared instance is reached through getInstance.
 */
package com.eldanex.server.embedded.metadata.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;

public class EmbeddedMetadataConfigStorageManager {

    private static final Log log = LogFactory.getLog(EmbeddedMetadataConfigStorageManager.class);

    private static final EmbeddedMetadataConfigStorageManager _instance = new EmbeddedMetadataConfigStorageManager();

    /**
     * Must match the name of a Hibernate named query, because getNamedQuery resolves the query by
     * this exact string.
     */
    private static final String RETRIEVE_EMBED_METADATA_MAPPING_QUERY = "com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager.RETRIEVE_EMBED_METADATA_MAPPINGS_QUERY";

    private EmbeddedMetadataConfigStorageManager() {
    }

    public static final EmbeddedMetadataConfigStorageManager getInstance() {
        return _instance;
    }

    /**
     * An empty table produces an empty list, which is cached like any other result, so the query
     * does not run again until the cache entry is gone.
     */
    public List<EmbeddedMetadataConfiguration> getEmbeddedMetadataConfigurations(StorageContext context) throws BaseTeamsException {
        List<EmbeddedMetadataConfiguration> embeddedMetadataConfigurations = (List<EmbeddedMetadataConfiguration>) CacheManager.getInstance().getCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS");
        if (embeddedMetadataConfigurations == null) {
            log.debug("Embedded metadata mappings not found in cache.Loading Embedded metadata configuration.");
            // The list is built locally and published to the cache only after every row has been
            // converted.
            embeddedMetadataConfigurations = new ArrayList<>();
            try {

                Session session = context.getHibernateSession();

                Query query = session.getNamedQuery(RETRIEVE_EMBED_METADATA_MAPPING_QUERY);

                List<EmbeddedMetadataConfigEntity> embeddedMetadataConfigEntities = query.list();

                // iterate through and instantiate eldanex beans
                for (EmbeddedMetadataConfigEntity embeddedMetadataConfigEntity : embeddedMetadataConfigEntities) {
                    EmbeddedMetadataConfiguration embeddedMetadataConfiguration = new EmbeddedMetadataConfiguration();
                    embeddedMetadataConfiguration.setFieldId(embeddedMetadataConfigEntity.getFieldId());
                    embeddedMetadataConfiguration.setMappingType(embeddedMetadataConfigEntity.getMappingType());
                    embeddedMetadataConfiguration.setGroupName(embeddedMetadataConfigEntity.getGroupName());
                    embeddedMetadataConfiguration.setIdentifier(embeddedMetadataConfigEntity.getIdentifier());
                    embeddedMetadataConfiguration.setDefaultValue(embeddedMetadataConfigEntity.getDefaultValue());
                    embeddedMetadataConfigurations.add(embeddedMetadataConfiguration);
                }
            } catch (Exception e) {
                // Any failure, including one during row conversion, is wrapped as a database error
                // before the cache is written, so a partial list is never cached and the next call
                // retries the load.
                throw new BaseTeamsException("message.error.common.database.error", "Unable to load embedded metadata configuration", e);
            }
            CacheManager.getInstance().setCachedObject("EMBEDDED_METADATA", "EMBEDDED_MAPPINGS", embeddedMetadataConfigurations);
        } else {
            log.debug("Retrieved Embedded metadata mpping from cache");
        }
        return embeddedMetadataConfigurations;
    }

}
