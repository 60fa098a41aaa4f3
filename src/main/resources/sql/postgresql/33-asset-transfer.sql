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

-- The server class of the transfer scheme URL (TransferSchemeManager reads TRANSFER/<scheme>/SERVER_CLASS): the
-- stand-in of an outside transfer plug-in that fetches each file from its URL (stubs/).
INSERT INTO SYSTEM_SETTINGS_GROUP (ID, NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), 'TRANSFER', 'File transfer schemes'
    WHERE NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = 'TRANSFER');

INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), g.ID, 'TRANSFER', 'URL', 'Transfer scheme URL'
    FROM SYSTEM_SETTINGS_GROUP g
    WHERE g.NAME = 'TRANSFER'
      AND NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'TRANSFER' AND c.KEY_NAME = 'URL');

INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION)
    SELECT nextval('sys_seq'), c.ID, 'SERVER_CLASS', 'com.eldanex.transfer.server.UrlServerTransferScheme', 'STRING',
        'Server class of the transfer scheme'
    FROM SYSTEM_SETTINGS_COMPONENT c
    WHERE c.COMPONENT = 'TRANSFER' AND c.KEY_NAME = 'URL'
    ON CONFLICT DO NOTHING;

-- The alternate transfer schemes (TransferSchemeManager reads TRANSFER/CONFIG/ALTERNATE_SCHEMES, comma-separated, after
-- HTTP; ShareAssetsTransformer uploads through the first one): none, an administrator names one (e.g. URL).
INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), g.ID, 'TRANSFER', 'CONFIG', 'Transfer schemes'
    FROM SYSTEM_SETTINGS_GROUP g
    WHERE g.NAME = 'TRANSFER'
      AND NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'TRANSFER' AND c.KEY_NAME = 'CONFIG');

INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION)
    SELECT nextval('sys_seq'), c.ID, 'ALTERNATE_SCHEMES', NULL, 'STRING', 'Alternate transfer schemes (comma-separated)'
    FROM SYSTEM_SETTINGS_COMPONENT c
    WHERE c.COMPONENT = 'TRANSFER' AND c.KEY_NAME = 'CONFIG'
    ON CONFLICT DO NOTHING;
