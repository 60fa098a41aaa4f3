-- Asset metadata field locks (metadata helper): AssetMetadataFieldLock of AssetMetadataFieldLock.hbm.xml,
-- a metadata field of an asset locked against edits.
CREATE TABLE IF NOT EXISTS ASSET_METADATA_FIELD_LOCKS (
    UOI_ID   VARCHAR(40) NOT NULL,
    FIELD_ID VARCHAR(255) NOT NULL,
    PRIMARY KEY (UOI_ID, FIELD_ID)
);
