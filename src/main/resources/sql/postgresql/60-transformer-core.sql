-- Transformers (transformer helper): the tables of transformer/entity/Transformer.hbm.xml (transformers,
-- their configuration attributes and arguments, argument value lists and lookup tables, transformer
-- instances and delivery templates, export transformers by content type, contact style sheets) and
-- the DMTS transformation job table that UpdateTransformationJobTask updates. Flags are CHAR(1) 'Y'/'N'.

-- ids of new transformers and transformer arguments (SequenceUtil), and of argument values (Hibernate)
CREATE SEQUENCE IF NOT EXISTS otmm_transformer_seq START WITH 1000;
CREATE SEQUENCE IF NOT EXISTS otmm_transformer_argument_seq START WITH 1000;
CREATE SEQUENCE IF NOT EXISTS otmm_transformer_arg_value_seq START WITH 1000;

CREATE TABLE IF NOT EXISTS TRANSFORMERS (
    TRANSFORMER_ID          VARCHAR(255) PRIMARY KEY,
    LEGACY_ID               INTEGER DEFAULT 0 NOT NULL,
    NAME                    VARCHAR(255),
    DESCRIPTION             VARCHAR(4000),
    EXECUTABLE              VARCHAR(1024),
    IMPLEMENTATION_CLASS    VARCHAR(512),
    TRANSFORMER_TYPE        VARCHAR(64),
    FILTER_MASK             INTEGER,
    IS_PUBLIC               CHAR(1) DEFAULT 'N' NOT NULL,
    IS_IMPORT               CHAR(1) DEFAULT 'N' NOT NULL,
    IS_EXPORT               CHAR(1) DEFAULT 'N' NOT NULL,
    IS_EXPORT_JOB           CHAR(1) DEFAULT 'N' NOT NULL,
    IS_NAMED_LOCATION       CHAR(1) DEFAULT 'N' NOT NULL,
    IS_SYSTEM               CHAR(1) DEFAULT 'N' NOT NULL,
    WRAPPER_ID              VARCHAR(255),
    USER_ID                 VARCHAR(255),
    UPDATE_ID               VARCHAR(255),
    CREATE_DATE             TIMESTAMP,
    UPDATE_DATE             TIMESTAMP
);

-- configuration attributes of a transformer (also read with plain SQL by retrieveTransformerConfigAttr)
CREATE TABLE IF NOT EXISTS TRANSFORMERS_CONFIG_ATTR (
    TRANSFORMER_ID          VARCHAR(255) NOT NULL,
    ATTR_NAME               VARCHAR(255) NOT NULL,
    ATTR_VALUE              VARCHAR(4000),
    PRIMARY KEY (TRANSFORMER_ID, ATTR_NAME)
);

CREATE TABLE IF NOT EXISTS TRANSFORMER_ARGUMENTS (
    ARGUMENT_ID             NUMERIC(19) PRIMARY KEY,
    TRANSFORMER_ID          VARCHAR(255) NOT NULL,
    LEGACY_TRANSFORMER_ID   NUMERIC(19),
    NAME                    VARCHAR(255),
    DESCRIPTION             VARCHAR(4000),
    DATA_TYPE_ID            NUMERIC(19),
    OPTION_TYPE_ID          NUMERIC(19),
    DISPLAY_ID              NUMERIC(19),
    DEFAULT_VALUE           VARCHAR(4000),
    IS_REQUIRED             VARCHAR(8),
    ARGUMENT_NUMBER         INTEGER,
    ARGUMENT_OPTION         VARCHAR(255),
    GUI_NUMBER              INTEGER,
    GUI_COMMENTS            VARCHAR(4000),
    MAXIMUM_LENGTH          INTEGER
);
CREATE INDEX IF NOT EXISTS TRANSFORMER_ARGUMENTS_TRANSFORMER ON TRANSFORMER_ARGUMENTS (TRANSFORMER_ID);

-- the values offered for an argument (option lists)
CREATE TABLE IF NOT EXISTS TRANSFORMER_ARGUMENT_VALUES (
    ARGUMENT_VALUE_ID       NUMERIC(19) PRIMARY KEY,
    TRANSFORMER_ID          VARCHAR(255),
    ARGUMENT_ID             NUMERIC(19),
    LEGACY_TRANSFORMER_ID   NUMERIC(19),
    NAME                    VARCHAR(255),
    VALUE                   VARCHAR(4000)
);

-- lookup tables of argument data types, option types and displays (display 6: hidden at the viewable level)
CREATE TABLE IF NOT EXISTS TRANSFORMER_ARG_DATA_TYPES (
    DATA_TYPE_ID            NUMERIC(19) PRIMARY KEY,
    NAME                    VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS TRANSFORMER_ARG_OPTION_TYPES (
    OPTION_TYPE_ID          NUMERIC(19) PRIMARY KEY,
    NAME                    VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS TRANSFORMER_ARG_DISPLAYS (
    DISPLAY_ID              NUMERIC(19) PRIMARY KEY,
    NAME                    VARCHAR(255) NOT NULL
);

-- transformer instances; INSTANCE_TYPE DeliveryTemplateEntity rows are delivery templates
CREATE TABLE IF NOT EXISTS TRANSFORMER_INSTANCES (
    INSTANCE_ID             VARCHAR(255) PRIMARY KEY,
    INSTANCE_TYPE           VARCHAR(64) NOT NULL,
    NAME                    VARCHAR(255),
    DESCRIPTION             VARCHAR(4000),
    TRANSFORMER_ID          VARCHAR(255) NOT NULL,
    RESTRICTION             VARCHAR(255),
    IS_DOWNLOADABLE         CHAR(1) DEFAULT 'N' NOT NULL,
    DEFAULT_FILE_HANDLING_TEMPLATE VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS TRANSFORMER_INSTANCE_VALUES (
    INSTANCE_ID             VARCHAR(255) NOT NULL,
    ARGUMENT_NUMBER         INTEGER NOT NULL,
    VALUE                   VARCHAR(4000),
    PRIMARY KEY (INSTANCE_ID, ARGUMENT_NUMBER)
);
-- user groups a delivery template is withheld from
CREATE TABLE IF NOT EXISTS DELIVERY_TEMPLATE_EXCEPTIONS (
    INSTANCE_ID             VARCHAR(255) NOT NULL,
    GROUP_ID                VARCHAR(255) NOT NULL,
    PRIMARY KEY (INSTANCE_ID, GROUP_ID)
);

-- which export transformers apply to which content type, in order
CREATE TABLE IF NOT EXISTS EXPORT_TRANSFORMER_CONTENT_TYPES (
    TRANSFORMER_ID          VARCHAR(255) NOT NULL,
    CONTENT_TYPE            VARCHAR(64) NOT NULL,
    SEQUENCE_NUMBER         INTEGER,
    PRIMARY KEY (TRANSFORMER_ID, CONTENT_TYPE)
);

CREATE TABLE IF NOT EXISTS CONTACT_STYLE_SHEETS (
    NAME                    VARCHAR(255) PRIMARY KEY,
    DESCRIPTION             VARCHAR(4000),
    STYLE_SHEET             TEXT
);

-- one row per job submitted to DMTS; SUB_JOB_ID is the job instance, OTMM_JOB_ID the job of the job framework
CREATE TABLE IF NOT EXISTS OTMM_TRANSFORMATIONS_DETAILS (
    JOB_ID                  VARCHAR(255) PRIMARY KEY,
    SUB_JOB_ID              NUMERIC(19),
    OTMM_JOB_ID             NUMERIC(19),
    ASSET_ID                VARCHAR(255),
    STATUS                  VARCHAR(64),
    TRANSFORMATION_TYPE     VARCHAR(64),
    REQUEST                 TEXT,
    JOB_DATA                TEXT,
    RESPONSE                TEXT,
    COMPLETION_TIME         TIMESTAMP
);
CREATE INDEX IF NOT EXISTS OTMM_TRANSFORMATIONS_DETAILS_SUB_JOB ON OTMM_TRANSFORMATIONS_DETAILS (SUB_JOB_ID);
CREATE INDEX IF NOT EXISTS OTMM_TRANSFORMATIONS_DETAILS_OTMM_JOB ON OTMM_TRANSFORMATIONS_DETAILS (OTMM_JOB_ID);
