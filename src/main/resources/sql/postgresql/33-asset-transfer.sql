-- Assets, import and transfer (assets helper): the import jobs whose files come through a transfer scheme
-- other than HTTP (AssetImportTransferTask inserts, ImportJobMessageDrivenBean reads and deletes the row),
-- and the sequence of the transient asset collections (AssetAdminStorageManager.createTransientAssets).
CREATE TABLE IF NOT EXISTS TRANSFER_JOB (
    IMPORT_JOB_ID VARCHAR(40) PRIMARY KEY,
    CREATED_DATE  TIMESTAMP,
    SCHEME        VARCHAR(255),
    FILE_ID_LIST  TEXT
);

CREATE SEQUENCE IF NOT EXISTS TRANSIENT_ASSETS_SEQ;
