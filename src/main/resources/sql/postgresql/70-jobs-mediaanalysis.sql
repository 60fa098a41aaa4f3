-- Media analysis (jobs area): tables of com/weldero/server/mediaanalysis/entity/MediaAnalysis.hbm.xml
-- (MediaAnalysisStorageManager) and of the JDBC code on them: AsyncMediaAnalysisQueueProcessor takes
-- QUEUED entries (joined with UOIS) and marks them STARTED, UpdateAssetsinMediaAnalysisQueueTask writes
-- the outcome per entry and counts the finished entries of the entry's job (ACTIVITY_ID = OTMM_JOBS.JOB_ID);
-- confidence thresholds, the response-to-field mapping tree and the colours found by colour analysis.
CREATE SEQUENCE IF NOT EXISTS OTMM_MA_QUEUE_SEQ START WITH 1;

CREATE TABLE IF NOT EXISTS OTMM_MA_QUEUE (
    ID          BIGINT PRIMARY KEY,
    UOI_ID      VARCHAR(40) NOT NULL,
    JOB_USER_ID VARCHAR(255),
    MA_JOB_TYPE VARCHAR(32) NOT NULL,
    STATUS      VARCHAR(32) NOT NULL,
    PRIORITY    VARCHAR(32),
    QUEUED_TIME TIMESTAMP,
    START_TIME  TIMESTAMP,
    END_TIME    TIMESTAMP,
    DETAIL      TEXT,
    JOB_ID      VARCHAR(255),
    ACTIVITY_ID BIGINT
);
CREATE INDEX IF NOT EXISTS OTMM_MA_QUEUE_STATUS_IDX ON OTMM_MA_QUEUE (STATUS, PRIORITY, QUEUED_TIME);
CREATE INDEX IF NOT EXISTS OTMM_MA_QUEUE_UOI_IDX ON OTMM_MA_QUEUE (UOI_ID);
CREATE INDEX IF NOT EXISTS OTMM_MA_QUEUE_JOB_IDX ON OTMM_MA_QUEUE (JOB_ID);
CREATE INDEX IF NOT EXISTS OTMM_MA_QUEUE_ACTIVITY_IDX ON OTMM_MA_QUEUE (ACTIVITY_ID);

-- the service's answer to an image analysis job (MAJobResponseProcessingMDBean), by the service's job id
CREATE TABLE IF NOT EXISTS OTMM_MA_DETAILS (
    JOB_ID   VARCHAR(255) PRIMARY KEY,
    QUEUE_ID BIGINT,
    RESPONSE TEXT
);

-- the lowest confidence that a search counts, per analysis attribute (the value is what admins change)
CREATE TABLE IF NOT EXISTS OTMM_MA_CONFIDENCE_THRESHOLDS (
    CONFIDENCE_NAME     VARCHAR(255) PRIMARY KEY,
    CONFIDENCE_VALUE    REAL,
    CONFIDENCE_FIELD_ID VARCHAR(255),
    FIELD_ID            VARCHAR(255)
);

-- group ids come from SYS_SEQ (UpdateMediaAnalysisMetadataTask)
CREATE SEQUENCE IF NOT EXISTS SYS_SEQ START WITH 1;

CREATE TABLE IF NOT EXISTS OTMM_MA_METADATA_GROUPS (
    ID              BIGINT PRIMARY KEY,
    PARENT_GROUP_ID BIGINT,
    TYPE            VARCHAR(16) NOT NULL,
    GROUP_NAME      VARCHAR(255) NOT NULL,
    IS_EDITABLE     CHAR(1) DEFAULT 'Y'
);

-- GROUP_ID is numeric: the update binds the group ids as numbers, the entity writes them as text
CREATE TABLE IF NOT EXISTS OTMM_MA_METADATA_MAPPINGS (
    IDENTIFIER  VARCHAR(255) NOT NULL,
    GROUP_ID    BIGINT NOT NULL,
    FIELD_ID    VARCHAR(255),
    IS_EDITABLE CHAR(1) DEFAULT 'Y',
    PRIMARY KEY (IDENTIFIER, GROUP_ID)
);

CREATE TABLE IF NOT EXISTS OTMM_ASSET_COLOR_INFO (
    UOI_ID   VARCHAR(40) NOT NULL,
    COLOR_ID VARCHAR(255) NOT NULL,
    SCORE    DOUBLE PRECISION,
    PRIMARY KEY (UOI_ID, COLOR_ID)
);
