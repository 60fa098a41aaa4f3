-- Tables of the command-line tools: the tenant id (CreateTenantId writes its one row;
-- the analytics tasks RetrieveTenantIdTask / UpdateTenantIdTask read and change it) and the Centera
-- content addresses (MoveContentToCentera records each stored clip, MoveContentFromCentera reads them
-- back; the tools' usage calls it the "Centera specific table" added to the schema).
CREATE TABLE IF NOT EXISTS OTMM_TENANT (
    TENANT_ID VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS CENTERA_CONTENT_ADDRESS (
    UOI_ID                 VARCHAR(40),
    OBJECT_NAME_LOCATION   VARCHAR(4000),
    OBJECT_CONTENT_ADDRESS VARCHAR(255)
);

-- The new video reference of a video URL asset (VideoURLExtractor calls {? = call GET_NEW_VIDEO_REFERENCE()}).
CREATE SEQUENCE IF NOT EXISTS VIDEO_REFERENCE_SEQ START WITH 1;

CREATE OR REPLACE FUNCTION GET_NEW_VIDEO_REFERENCE() RETURNS INTEGER AS $$
    SELECT CAST(nextval('VIDEO_REFERENCE_SEQ') AS INTEGER)
$$ LANGUAGE SQL;

-- Asset event notifiers (ConfigureAssetEventNotifier inserts or updates one by NOTIFIER_ID, its password
-- encrypted) and the events each is told of (event id and the parameters added to its URL; the tool
-- inserts rows by position: notifier id, event id, parameters).
CREATE TABLE IF NOT EXISTS OTMM_ASSET_EVENT_NOTIFIERS (
    NOTIFIER_ID        VARCHAR(255) PRIMARY KEY,
    NOTIFIER_NAME      VARCHAR(255),
    NOTIFICATION_URL   VARCHAR(2000),
    NOTIFICATION_PARAM VARCHAR(2000),
    USERNAME           VARCHAR(255),
    PASSWORD           VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS OTMM_NOTIFIER_EVENTS (
    NOTIFIER_ID  VARCHAR(255) NOT NULL,
    EVENT_ID     BIGINT NOT NULL,
    EVENT_PARAMS VARCHAR(2000),
    PRIMARY KEY (NOTIFIER_ID, EVENT_ID)
);

-- Saved searches and user sets, with the columns that plain SQL names (CleanSessions releases the
-- locks of web sessions; UserStorageManager counts a user's searches and sets; LegacyPrepareSetForViewTask
-- reads a set's name, date and size). The full tables of the mapped SearchEntity and SetEntity are in
-- 50-search-saved.sql, which comes first.
CREATE TABLE IF NOT EXISTS SEARCHES (
    ID              BIGINT PRIMARY KEY,
    CREATE_ID       VARCHAR(40),
    LOCKING_SESSION BIGINT
);

CREATE TABLE IF NOT EXISTS USER_SETS (
    ID              BIGINT PRIMARY KEY,
    NAME            VARCHAR(255),
    CREATE_ID       VARCHAR(40),
    UPDATE_ID       VARCHAR(40),
    UPDATE_DT       TIMESTAMP,
    MEMBER_COUNT    INTEGER,
    LOCKING_SESSION BIGINT
);

-- The other rows UserStorageManager.getUserRelatedRowCount counts before a user is deleted (no code
-- of this program writes them): build lists, tasks, and the users who made or changed a term or an asset.
CREATE TABLE IF NOT EXISTS BUILD_LISTS (
    USER_ID VARCHAR(40)
);
CREATE TABLE IF NOT EXISTS TASKS (
    CREATE_ID VARCHAR(40)
);
ALTER TABLE TERMS ADD COLUMN IF NOT EXISTS CREATE_ID VARCHAR(40);
ALTER TABLE TERMS ADD COLUMN IF NOT EXISTS UPDATE_ID VARCHAR(40);
ALTER TABLE UOIS ADD COLUMN IF NOT EXISTS VALID_USER_ID VARCHAR(40);
ALTER TABLE UOIS ADD COLUMN IF NOT EXISTS METADATA_STATE_USER_ID VARCHAR(40);

-- UOIS columns that CreateRootAdministrator's insert of the administrator's participant object names.
ALTER TABLE UOIS ADD COLUMN IF NOT EXISTS UOI_STATUS VARCHAR(20);
ALTER TABLE UOIS ADD COLUMN IF NOT EXISTS UOI_TYPE VARCHAR(20);
ALTER TABLE UOIS ADD COLUMN IF NOT EXISTS IS_EDITABLE CHAR(1);
ALTER TABLE UOIS ADD COLUMN IF NOT EXISTS METADATA_STATE VARCHAR(20);
ALTER TABLE UOIS ADD COLUMN IF NOT EXISTS IS_SGML_CHUNKED CHAR(1);

-- The ImageMagick FPO transformer that BulkGenerateFPO looks up for its executable (the command's arguments come
-- from the setting IMAGE/FPO/IMAGEMAGICK_FPO_SETTINGS) and for the custom XMP that the image helper writes into each
-- FPO (writeCustomXMP): an XMP_NAMESPACE argument (options ns_prefix, ns_uri) and an XMP_MAPPING argument (xpath
-- //prefix:property, fieldID of the field whose value it takes), each pair under one argument number: the asset's
-- name as Eldanex:AssetName, in the namespace the helper writes the FPO's own properties in.
INSERT INTO TRANSFORMERS (TRANSFORMER_ID, NAME, DESCRIPTION, EXECUTABLE, IMPLEMENTATION_CLASS, TRANSFORMER_TYPE,
        IS_SYSTEM, CREATE_DATE) VALUES
    ('ELDANEX.TRANSFORMER.FPO_IMAGEMAGICK', 'ImageMagick FPO', 'Makes the FPO rendition of an image', '/usr/bin/convert',
        'com.eldanex.server.transformer.impl.ImageMagickTransformer', 'IMPORT', 'Y', CURRENT_TIMESTAMP)
    ON CONFLICT DO NOTHING;
INSERT INTO TRANSFORMER_ARGUMENTS (ARGUMENT_ID, TRANSFORMER_ID, NAME, DESCRIPTION, DEFAULT_VALUE, IS_REQUIRED,
        ARGUMENT_NUMBER, ARGUMENT_OPTION) VALUES
    (901, 'ELDANEX.TRANSFORMER.FPO_IMAGEMAGICK', 'XMP_NAMESPACE', 'Prefix of the XMP namespace', 'Eldanex', 'N', 1, 'ns_prefix'),
    (902, 'ELDANEX.TRANSFORMER.FPO_IMAGEMAGICK', 'XMP_NAMESPACE', 'URI of the XMP namespace', 'http://ns.weldero.com/eldanex/', 'N', 1, 'ns_uri'),
    (903, 'ELDANEX.TRANSFORMER.FPO_IMAGEMAGICK', 'XMP_MAPPING', 'XMP property of the field', '//Eldanex:AssetName', 'N', 2, 'xpath'),
    (904, 'ELDANEX.TRANSFORMER.FPO_IMAGEMAGICK', 'XMP_MAPPING', 'Field whose value the property takes', 'ELDANEX.FIELD.ASSET NAME', 'N', 2, 'fieldID')
    ON CONFLICT DO NOTHING;

-- The FPO rendition that BulkGenerateFPO hands to the server, kept by the asset (AssetEntity.fpoContentId) as its other
-- renditions are.
ALTER TABLE UOIS ADD COLUMN IF NOT EXISTS FPO_OBJ_ID VARCHAR(40);
