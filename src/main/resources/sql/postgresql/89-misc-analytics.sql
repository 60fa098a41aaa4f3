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
