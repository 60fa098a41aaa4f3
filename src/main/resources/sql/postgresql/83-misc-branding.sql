-- Branding (misc mappings): the tables of branding/entity/Branding.hbm.xml. Branding ids come from
-- SYS_SEQ (BrandConfigurationStorageManager.addBranding, BrandingStorageManager.addBranding).
CREATE TABLE IF NOT EXISTS OTMM_BRAND_CONFIGURATIONS (
    BRANDING_ID              NUMERIC(19) PRIMARY KEY,
    NAME                     VARCHAR(255),
    LOCATION                 VARCHAR(1000),
    CONFIGURATION_TYPE       VARCHAR(40),
    BRANDING_UI_ZIP          BYTEA,
    CREATE_DATE              TIMESTAMP,
    CREATOR_ID               VARCHAR(40),
    UPDATE_DATE              TIMESTAMP,
    UPDATE_USER_ID           VARCHAR(40),
    PRIMARY_COLOR            VARCHAR(255),
    SECONDARY_COLOR          VARCHAR(255),
    HEADER_BG_COLOR          VARCHAR(255),
    HOMESCREEN_DEFAULT_COLOR VARCHAR(255),
    HEADER_LOGO              BYTEA,
    HEADER_LOGO_NAME         VARCHAR(255),
    HERO_IMAGE               BYTEA,
    HERO_IMAGE_NAME          VARCHAR(255),
    HOMESCREEN_BG            BYTEA,
    HOMESCREEN_BG_NAME       VARCHAR(255)
);

-- the extended properties of a brand configuration (OtmmExtendedBrandConfigurationId: branding id
-- and property name)
CREATE TABLE IF NOT EXISTS OTMM_EXTENDED_BRAND_CONFIGS (
    BRANDING_ID    NUMERIC(19) NOT NULL,
    PROPERTY_NAME  VARCHAR(255) NOT NULL,
    PROPERTY_VALUE BYTEA,
    PRIMARY KEY (BRANDING_ID, PROPERTY_NAME)
);

CREATE TABLE IF NOT EXISTS OTMM_USER_GROUP_BRANDINGS (
    USER_GROUP_ID BIGINT PRIMARY KEY,
    BRANDING_ID   VARCHAR(40) NOT NULL
);

CREATE TABLE IF NOT EXISTS OTMM_BRANDINGS (
    BRANDING_ID            NUMERIC(19) PRIMARY KEY,
    IS_DEFAULT             BOOLEAN NOT NULL DEFAULT FALSE,
    CONFIGURATION_LOCATION VARCHAR(1000),
    VERSION_NO             INTEGER NOT NULL DEFAULT 0,
    NAME                   VARCHAR(255),
    BRANDING_TYPE          VARCHAR(255),
    LOCALE                 VARCHAR(40),
    LOCATION               VARCHAR(1000),
    CONFIGURATION_TYPE     VARCHAR(40),
    BRANDING_UI_ZIP        BYTEA,
    CREATE_DATE            TIMESTAMP,
    CREATOR_ID             VARCHAR(40),
    UPDATE_DATE            TIMESTAMP,
    UPDATE_USER_ID         VARCHAR(40)
);
