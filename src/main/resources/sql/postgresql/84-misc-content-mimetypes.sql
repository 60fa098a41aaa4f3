-- Mime types, file extensions and the import transformers of each mime type (misc mappings): the
-- tables of content/entity/MimeTypes.hbm.xml and transformer/entity/TransformerExtras.hbm.xml, the
-- sequences ContentStorageManager names, and OTMM_UNIQUE_KEY_OFFSET, which SequenceUtil.getOffsetValue
-- reads (SELECT START_VALUE, REF_NAME; a name without a row has offset 0).
CREATE SEQUENCE IF NOT EXISTS OTMM_MIME_TYPE_SEQ START WITH 1000;
CREATE SEQUENCE IF NOT EXISTS OTMM_FILE_EXTENSIONS_SEQ START WITH 1000;

CREATE TABLE IF NOT EXISTS OTMM_UNIQUE_KEY_OFFSET (
    REF_NAME    VARCHAR(255) PRIMARY KEY,
    START_VALUE BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS MIME_TYPES (
    MIME_TYPE     VARCHAR(255) PRIMARY KEY,
    LEGACY_ID     BIGINT,
    CONTENT_TYPE  VARCHAR(40),
    GENERATES_FPO BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS FILE_EXTENSIONS (
    EXTENSION VARCHAR(40) PRIMARY KEY,
    LEGACY_ID BIGINT,
    MIME_TYPE VARCHAR(255)
);
CREATE INDEX IF NOT EXISTS FILE_EXTENSIONS_MIME_IDX ON FILE_EXTENSIONS (MIME_TYPE);

CREATE TABLE IF NOT EXISTS IMPORT_TRANSFORMER_MIME_TYPES (
    TRANSFORMER_ID              VARCHAR(40) NOT NULL,
    MIME_TYPE                   VARCHAR(255) NOT NULL,
    SEQUENCE_NUMBER             INTEGER NOT NULL DEFAULT 0,
    CONTENT_PRE_PROCESSOR_CLASS VARCHAR(1000),
    PRIMARY KEY (TRANSFORMER_ID, MIME_TYPE)
);

-- The common mime types and their extensions, under the content types of ASSET_CONTENT_TYPES
-- (30-asset-content.sql): imports look a file's mime type up by its extension.
INSERT INTO MIME_TYPES (MIME_TYPE, LEGACY_ID, CONTENT_TYPE, GENERATES_FPO) VALUES
    ('image/jpeg', 1, 'BITMAP', TRUE),
    ('image/png', 2, 'BITMAP', TRUE),
    ('image/gif', 3, 'BITMAP', TRUE),
    ('image/tiff', 4, 'BITMAP', TRUE),
    ('image/bmp', 5, 'BITMAP', TRUE),
    ('video/mp4', 6, 'VIDEO', FALSE),
    ('video/quicktime', 7, 'VIDEO', FALSE),
    ('audio/mpeg', 8, 'AUDIO', FALSE),
    ('audio/wav', 9, 'AUDIO', FALSE),
    ('application/pdf', 10, 'ACROBAT', TRUE),
    ('application/msword', 11, 'MSWORD', FALSE),
    ('application/vnd.openxmlformats-officedocument.wordprocessingml.document', 12, 'MSWORD', FALSE),
    ('text/plain', 13, 'OTHER', FALSE),
    ('application/octet-stream', 14, 'OTHER', FALSE)
    ON CONFLICT (MIME_TYPE) DO NOTHING;
INSERT INTO FILE_EXTENSIONS (EXTENSION, LEGACY_ID, MIME_TYPE) VALUES
    ('jpg', 1, 'image/jpeg'),
    ('jpeg', 2, 'image/jpeg'),
    ('png', 3, 'image/png'),
    ('gif', 4, 'image/gif'),
    ('tif', 5, 'image/tiff'),
    ('tiff', 6, 'image/tiff'),
    ('bmp', 7, 'image/bmp'),
    ('mp4', 8, 'video/mp4'),
    ('mov', 9, 'video/quicktime'),
    ('mp3', 10, 'audio/mpeg'),
    ('wav', 11, 'audio/wav'),
    ('pdf', 12, 'application/pdf'),
    ('doc', 13, 'application/msword'),
    ('docx', 14, 'application/vnd.openxmlformats-officedocument.wordprocessingml.document'),
    ('txt', 15, 'text/plain')
    ON CONFLICT (EXTENSION) DO NOTHING;
