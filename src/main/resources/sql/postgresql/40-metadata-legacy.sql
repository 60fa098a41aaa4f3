-- Legacy metadata reference tables (metadata helper), read by LegacyMetadataEntityStorageManager:
-- the status codes offered for a status column, and the metadata fields (by property name) that the
-- older API returns for assets of a content type.
CREATE TABLE IF NOT EXISTS META_DATA_STATUS (
    TABLE_COLUMN_NAME VARCHAR(255) NOT NULL,
    STATUS_CODE       VARCHAR(64) NOT NULL,
    DESCR             VARCHAR(255),
    PRIMARY KEY (TABLE_COLUMN_NAME, STATUS_CODE)
);

CREATE TABLE IF NOT EXISTS CONTENT_TYPE_PROPERTIES (
    CONTENT_TYPE  VARCHAR(40) NOT NULL,
    PROPERTY_NAME VARCHAR(255) NOT NULL,
    PRIMARY KEY (CONTENT_TYPE, PROPERTY_NAME)
);
