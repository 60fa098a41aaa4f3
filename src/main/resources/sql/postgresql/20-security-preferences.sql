-- User preferences (security area): the tables of
-- com/eldanex/server/user/preference/entity/UserPreference.hbm.xml (preference definitions, groups,
-- types, date ranges, the values users set and the values templates give). New preference
-- templates take their ids from sys_seq (UserPreferenceTemplate.hbm.xml).

-- preference groups (UserPreferenceGroupEntity)
CREATE TABLE IF NOT EXISTS PREFERENCE_GROUPS (
    ID   VARCHAR(255) PRIMARY KEY,
    NAME VARCHAR(255)
);

-- preference types: the query and column a value of the type is checked against
-- (UserPreferenceTypeEntity; ValidateUserPreferencesTask)
CREATE TABLE IF NOT EXISTS PREFERENCE_TYPES (
    ID               VARCHAR(255) PRIMARY KEY,
    COLUMN_NAME      VARCHAR(255),
    VALIDATION_QUERY VARCHAR(4000)
);

-- preference definitions (UserPreferenceEntity)
CREATE TABLE IF NOT EXISTS PREFERENCES (
    ID             VARCHAR(255) PRIMARY KEY,
    NAME           VARCHAR(255),
    GROUP_ID       VARCHAR(255) REFERENCES PREFERENCE_GROUPS(ID),
    TYPE_ID        VARCHAR(255) REFERENCES PREFERENCE_TYPES(ID),
    IS_OBJECT_VIEW BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE INDEX IF NOT EXISTS PREFERENCES_GROUP_IDX ON PREFERENCES (GROUP_ID);

-- date ranges offered in the preferences (UserPreferenceDateRangeEntity)
CREATE TABLE IF NOT EXISTS PREFERENCE_DATE_RANGES (
    ID         VARCHAR(255) PRIMARY KEY,
    DATE_RANGE INTEGER
);

-- the values users set (UserPreferenceValueEntity); USER_ID is USERS.USER_ID
CREATE TABLE IF NOT EXISTS USER_PREFERENCE_VALUES (
    PREFERENCE_ID VARCHAR(255) NOT NULL REFERENCES PREFERENCES(ID),
    USER_ID       VARCHAR(40)  NOT NULL,
    VALUE         TEXT,
    PRIMARY KEY (PREFERENCE_ID, USER_ID)
);
CREATE INDEX IF NOT EXISTS USER_PREFERENCE_VALUES_USER_IDX ON USER_PREFERENCE_VALUES (USER_ID);

-- the values templates give (UserPreferenceTemplateValueEntity); PREFERENCE_TEMPLATE_ID is
-- PREFERENCE_TEMPLATES.ID
CREATE TABLE IF NOT EXISTS PREFERENCE_TEMPLATE_VALUES (
    PREFERENCE_TEMPLATE_ID BIGINT       NOT NULL,
    PREFERENCE_ID          VARCHAR(255) NOT NULL REFERENCES PREFERENCES(ID),
    VALUE                  TEXT,
    PRIMARY KEY (PREFERENCE_TEMPLATE_ID, PREFERENCE_ID)
);
