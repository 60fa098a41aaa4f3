-- Role features, user types and user directory data (security area): the tables of
-- com/eldanex/server/role/entity/RoleFeatures.hbm.xml, usertype/entity/UserType.hbm.xml and
-- user/entity/UserDirectory.hbm.xml.

-- function enablement tokens (FETEntity); CUSTOM_FET 'Y' for a custom one, 'N' for the application's own
CREATE TABLE IF NOT EXISTS FETS (
    ID             VARCHAR(255) PRIMARY KEY,
    ACTION         VARCHAR(255),
    ACTION_DETAILS VARCHAR(1000),
    TARGET         VARCHAR(255),
    TARGET_DETAILS VARCHAR(1000),
    CUSTOM_FET     CHAR(1) DEFAULT 'N'
);

-- the features (FETS.ID) enabled for each role (ROLES.ID) (FETRoleMapping)
CREATE TABLE IF NOT EXISTS FET_ROLE_MAPPINGS (
    FET_ID  VARCHAR(255) NOT NULL,
    ROLE_ID BIGINT NOT NULL,
    PRIMARY KEY (FET_ID, ROLE_ID)
);
CREATE INDEX IF NOT EXISTS FET_ROLE_MAPPINGS_ROLE ON FET_ROLE_MAPPINGS (ROLE_ID);

-- restricted functionality tokens (RestrictedFunctionalityTokenEntity)
CREATE TABLE IF NOT EXISTS RESTRICTED_FUNCTIONALITY_TOKENS (
    NAME        VARCHAR(255) PRIMARY KEY,
    DESCRIPTION VARCHAR(1000)
);

-- what a role (GROUP_ID: ROLES.ID as RoleStorageManager binds it, a string) may do with a token
CREATE TABLE IF NOT EXISTS ROLE_PERMISSIONS (
    GROUP_ID       VARCHAR(40)  NOT NULL,
    RFT            VARCHAR(255) NOT NULL,
    HAS_PERMISSION CHAR(1) DEFAULT 'N' NOT NULL,
    PRIMARY KEY (GROUP_ID, RFT)
);

-- user types (UserTypeEntity); ROLE_ID: the role the type stands for in the upgrade
CREATE TABLE IF NOT EXISTS USER_TYPES (
    ID          BIGINT PRIMARY KEY,
    NAME        VARCHAR(255),
    DESCRIPTION VARCHAR(1000),
    ROLE_ID     BIGINT
);

-- OTDS partitions (OtdsPartitionEntity)
CREATE TABLE IF NOT EXISTS OTDS_PARTITIONS (
    PARTITION_NAME            VARCHAR(255) PRIMARY KEY,
    IS_SYNCHRONIZED_PARTITION CHAR(1) DEFAULT 'N'
);

-- user departments (UserDepartmentEntity)
CREATE TABLE IF NOT EXISTS USER_DEPARTMENTS (
    CODE     VARCHAR(40) PRIMARY KEY,
    NAME     VARCHAR(255),
    SEQUENCE INTEGER
);
