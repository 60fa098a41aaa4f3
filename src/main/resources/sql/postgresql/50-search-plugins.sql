-- Search plug-ins (search helper): the tables of com/eldanex/server/search/entity/SearchPlugins.hbm.xml and
-- the plug-ins that the code names by id (SearchConstants and the plug-ins' PLUGIN_ID), each with the class
-- SearchPluginUtil instantiates for it.

CREATE TABLE IF NOT EXISTS SEARCH_PLUGINS (
    PLUGIN_ID   VARCHAR(255) PRIMARY KEY,
    CLASS_NAME  VARCHAR(512) NOT NULL,
    MAX_HITS    BIGINT
);

CREATE TABLE IF NOT EXISTS SEARCH_PLUGIN_ATTRS (
    PLUGIN_ID        VARCHAR(255) NOT NULL REFERENCES SEARCH_PLUGINS(PLUGIN_ID) ON DELETE CASCADE,
    ATTRIBUTE_NAME   VARCHAR(255) NOT NULL,
    ATTRIBUTE_VALUE  VARCHAR(4000),
    PRIMARY KEY (PLUGIN_ID, ATTRIBUTE_NAME)
);

INSERT INTO SEARCH_PLUGINS (PLUGIN_ID, CLASS_NAME) VALUES
    ('ELDANEX.PLUGIN.SEARCH.DATABASE', 'com.eldanex.server.search.plugin.DatabaseSearchPlugin'),
    ('ELDANEX.PLUGIN.SEARCH.SOLR', 'com.eldanex.server.search.plugin.SolrV1SearchPlugin'),
    ('ELDANEX.PLUGIN.SEARCH.LEGACY', 'com.eldanex.server.search.plugin.LegacySearchPlugin'),
    ('ELDANEX.PLUGIN.CHECKED OUT ASSETS', 'com.eldanex.server.search.plugin.CheckedOutAssetsPlugin'),
    ('ELDANEX.PLUGIN.SUBSCRIBED ASSETS', 'com.eldanex.server.search.plugin.SubscribedAssetsPlugin'),
    ('ELDANEX.PLUGIN.IMPORTED BY ASSETS', 'com.eldanex.server.search.plugin.ImportedByAssetsPlugin')
ON CONFLICT DO NOTHING;
