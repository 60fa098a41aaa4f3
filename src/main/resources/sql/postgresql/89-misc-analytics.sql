-- Analytics reporting configuration (misc mappings): the table of
-- analytics/entity/AnalyticsConfiguration.hbm.xml. UpdateAnalyticsReportingConfigurationTask only
-- changes settings that have a row, so each AnalyticsConstants setting name has one; data collection
-- starts OFF and the data agent sends custom metadata only (the retrieve task's defaults).
CREATE TABLE IF NOT EXISTS OTMM_ANALYTICS_CONFIGURATION (
    NAME  VARCHAR(255) PRIMARY KEY,
    VALUE VARCHAR(2000)
);
INSERT INTO OTMM_ANALYTICS_CONFIGURATION (NAME, VALUE) VALUES
    ('IHUB_SERVER', NULL),
    ('SYS_ANALYTICS_DASHBOARD', NULL),
    ('ASSET_DETAILS_REPORT', NULL),
    ('DATA_COLLECTOR_HOST', NULL),
    ('DATA_COLLECTOR_PORT', NULL),
    ('DATA_COLLECTOR_MODE', 'OFF'),
    ('DATA_AGENT_CUSTOM_METADATA_ONLY', 'ON')
    ON CONFLICT (NAME) DO NOTHING;

-- the data agent's record of a tenant, the analytics events (legacy: IS_LEGACY 'Y'; null counts as
-- not legacy) and the metadata fields still to be sent (seed info)
CREATE TABLE IF NOT EXISTS OTMM_ANALYTICS_DATA_AGENT (
    TENANT_ID VARCHAR(255) PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS OTMM_ANALYTICS_EVENTS (
    EVENT_ID   VARCHAR(255) PRIMARY KEY,
    IS_ENABLED CHAR(1) DEFAULT 'N' NOT NULL,
    SEED_DATE  TIMESTAMP,
    IS_LEGACY  CHAR(1)
);
CREATE TABLE IF NOT EXISTS OTMM_ANALYTICS_SEED_INFO (
    FIELD_ID  VARCHAR(255) PRIMARY KEY,
    SEED_TYPE VARCHAR(40)
);
