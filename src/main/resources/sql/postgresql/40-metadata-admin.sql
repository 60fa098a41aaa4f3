-- Metadata administration (metadata helper): the tables MetadataAdminStorageManager and the metadata
-- editor's tasks read and write through JDBC: which database tables hold metadata, lookup and
-- cascading values, the multilingual tables, the database-to-metadata data type map, and the
-- reference lists (data types, model object types, external data sources, excluded domains).

-- database tables that hold metadata (one row per table); MULTILINGUAL_TABLE_NAME names its
-- per-locale table, IS_TABULAR (Y/N) marks tables holding several rows per asset
CREATE TABLE IF NOT EXISTS METADATA_TABLE_INCLUSIONS (
    TABLE_NAME              VARCHAR(128) PRIMARY KEY,
    MULTILINGUAL_TABLE_NAME VARCHAR(128),
    IS_TABULAR              CHAR(1) DEFAULT 'N'
);

-- per-locale tables of multilingual metadata tables, with their comma-separated columns
CREATE TABLE IF NOT EXISTS MULTILINGUAL_TABLE_INCLUSIONS (
    TABLE_NAME VARCHAR(128) PRIMARY KEY,
    IS_SCALAR  CHAR(1) DEFAULT 'Y',
    COLUMNS    VARCHAR(4000)
);

-- database tables that hold lookup domain values ("insert into LOOKUP_TABLE_INCLUSIONS values(?)")
CREATE TABLE IF NOT EXISTS LOOKUP_TABLE_INCLUSIONS (
    TABLE_NAME VARCHAR(128) PRIMARY KEY
);

-- database tables that hold cascading domain values
CREATE TABLE IF NOT EXISTS CASCADING_TABLE_INCLUSIONS (
    TABLE_NAME VARCHAR(128) PRIMARY KEY
);

-- lookup domains the editor does not offer
CREATE TABLE IF NOT EXISTS EXCLUDED_DOMAINS (
    DOMAIN_ID VARCHAR(255) PRIMARY KEY
);

-- database column types (information_schema.columns.data_type) and the metadata data type each
-- maps to; the editor lists only columns whose type is here
CREATE TABLE IF NOT EXISTS DATATYPE_MAP (
    DATABASE_DATATYPE VARCHAR(64) PRIMARY KEY,
    METADATA_DATATYPE VARCHAR(32) NOT NULL
);
INSERT INTO DATATYPE_MAP (DATABASE_DATATYPE, METADATA_DATATYPE) VALUES
    ('character varying', 'CHARACTER'),
    ('character', 'CHARACTER'),
    ('text', 'CLOB'),
    ('smallint', 'NUMBER'),
    ('integer', 'NUMBER'),
    ('bigint', 'NUMBER'),
    ('numeric', 'NUMBER'),
    ('real', 'NUMBER'),
    ('double precision', 'NUMBER'),
    ('date', 'DATE'),
    ('timestamp without time zone', 'DATE'),
    ('timestamp with time zone', 'DATE'),
    ('bytea', 'BLOB')
ON CONFLICT DO NOTHING;

-- metadata data types a field may have
CREATE TABLE IF NOT EXISTS METADATA_DATATYPES (
    DATATYPE VARCHAR(32) PRIMARY KEY
);
INSERT INTO METADATA_DATATYPES (DATATYPE) VALUES
    ('CHAR'), ('NUMBER'), ('INTEGER'), ('LONG'), ('FLOAT'), ('DATE'), ('CLOB'), ('BLOB')
ON CONFLICT DO NOTHING;

-- object types a metadata model may describe (MetadataModel.MODEL_OBJECT_TYPES)
CREATE TABLE IF NOT EXISTS MODEL_OBJECT_TYPES (
    OBJECT_TYPE VARCHAR(64) PRIMARY KEY
);
INSERT INTO MODEL_OBJECT_TYPES (OBJECT_TYPE) VALUES ('ASSET'), ('FOLDER') ON CONFLICT DO NOTHING;

-- external metadata data sources and the settings passed to their implementation class
CREATE TABLE IF NOT EXISTS EXT_META_DATASOURCES (
    DATASOURCE_ID        VARCHAR(255) PRIMARY KEY,
    NAME                 VARCHAR(255) NOT NULL,
    IMPLEMENTATION_CLASS VARCHAR(1000) NOT NULL
);
CREATE TABLE IF NOT EXISTS EXT_META_DATASOURCE_ATTRIBUTES (
    DATASOURCE_ID VARCHAR(255) NOT NULL REFERENCES EXT_META_DATASOURCES(DATASOURCE_ID) ON DELETE CASCADE,
    NAME          VARCHAR(255) NOT NULL,
    VALUE         VARCHAR(4000),
    PRIMARY KEY (DATASOURCE_ID, NAME)
);

-- versions of the installed components; the metadata configuration reports the METADATA row
CREATE TABLE IF NOT EXISTS ELDANEX_VERSION_INFO (
    COMPONENT     VARCHAR(64) NOT NULL,
    MAJOR_VERSION VARCHAR(16),
    MINOR_VERSION VARCHAR(16)
);
INSERT INTO ELDANEX_VERSION_INFO (COMPONENT, MAJOR_VERSION, MINOR_VERSION)
    SELECT 'METADATA', '1', '0' WHERE NOT EXISTS (SELECT 1 FROM ELDANEX_VERSION_INFO WHERE COMPONENT = 'METADATA');
