-- Core (older preference subsystem): USER_P13N, one section of a user's personalisation (UserP13NEntity,
-- com/eldanex/server/preference/entity/Preference.hbm.xml): the user (SUSER_ID, joined to USERS.USER_ID by
-- UserPreferenceStorageManager), the XML section id and the section's XML. Ids from sys_seq
-- (10-foundation-settings.sql). PREFERENCE_TEMPLATES is in 20-security-users.sql.
CREATE TABLE IF NOT EXISTS USER_P13N (
    ID             BIGINT PRIMARY KEY,
    SUSER_ID       VARCHAR(40) NOT NULL,
    XML_SECTION_ID VARCHAR(255) NOT NULL,
    XML_DATA       BYTEA
);
CREATE INDEX IF NOT EXISTS USER_P13N_USER_SECTION_IX ON USER_P13N (SUSER_ID, XML_SECTION_ID);
