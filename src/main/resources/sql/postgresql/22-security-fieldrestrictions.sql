-- Field restrictions (security area): the tables of
-- com/eldanex/server/security/field/entity/FieldRestrictions.hbm.xml. Restriction ids come from
-- sys_seq (10-foundation-settings.sql).
CREATE TABLE IF NOT EXISTS FIELD_RESTRICTIONS (
    ID          BIGINT PRIMARY KEY,
    NAME        VARCHAR(255) NOT NULL,
    DESCRIPTION VARCHAR(1000),
    CREATE_DT   TIMESTAMP,
    CREATE_ID   VARCHAR(40),
    UPDATE_DT   TIMESTAMP,
    UPDATE_ID   VARCHAR(40)
);

-- the user groups (USER_GROUPS.ID) a restriction applies to
CREATE TABLE IF NOT EXISTS USER_GROUP_FIELD_RESTRICTIONS (
    USER_GROUP_ID  BIGINT NOT NULL,
    RESTRICTION_ID BIGINT NOT NULL,
    PRIMARY KEY (USER_GROUP_ID, RESTRICTION_ID)
);
