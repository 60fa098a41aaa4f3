-- Users, roles, participants, preference templates, user groups, security policies, security
-- administrators and client sessions (security area): the tables of the mappings
-- com/eldanex/server/user/entity/TeamsUser.hbm.xml, role/entity/Role.hbm.xml,
-- user/preference/entity/UserPreferenceTemplate.hbm.xml, security/entity/Security.hbm.xml and
-- user/entity/ClientSession.hbm.xml, and of the native SQL of UserStorageManager,
-- SecuritySessionStorageManager and the root administrator tool (002_com DatabaseHelper).
-- Column names come from that SQL where it names them. Passwords are not stored here: a password
-- login is checked by OTDS (LoginUserTask), after the licence check.

-- user ids are strings made from user_seq (DatabaseHelper, UserStorageManager.USER_SEQUENCE)
CREATE SEQUENCE IF NOT EXISTS user_seq START WITH 2;

-- roles (RoleEntity); USERS.GROUP_ID is the user's role (1 administrator, 2 no access, 3 portal: Role)
CREATE TABLE IF NOT EXISTS ROLES (
    ID          BIGINT PRIMARY KEY,
    NAME        VARCHAR(255) NOT NULL,
    DESCRIPTION VARCHAR(1000)
);

-- preference templates (UserPreferenceStorageManager's insert; UserPreferenceTemplateEntity)
CREATE TABLE IF NOT EXISTS PREFERENCE_TEMPLATES (
    ID             BIGINT PRIMARY KEY,
    NAME           VARCHAR(255) NOT NULL,
    XML_SECTION_ID VARCHAR(255),
    XML_DATA       BYTEA,
    CREATE_ID      VARCHAR(40),
    CREATE_DT      TIMESTAMP,
    DESCR          VARCHAR(1000)
);

-- users (TeamsUserEntity; DatabaseHelper's insert names the first eight columns)
CREATE TABLE IF NOT EXISTS USERS (
    USER_ID                VARCHAR(40) PRIMARY KEY,
    LOGIN_ID               VARCHAR(255) NOT NULL UNIQUE,
    NAME                   VARCHAR(255),
    GROUP_ID               BIGINT REFERENCES ROLES(ID),
    IS_DISABLED            CHAR(1) DEFAULT 'N' NOT NULL,
    CREATE_DT              TIMESTAMP,
    PREFERENCE_TEMPLATE_ID BIGINT REFERENCES PREFERENCE_TEMPLATES(ID),
    DOMAIN_NAME            VARCHAR(255),
    DESCRIPTION            VARCHAR(1000),
    -- UserConstants.LicenseType name; TeamsUserEntity.getTeamsUser needs one
    LICENSE_TYPE           VARCHAR(20) DEFAULT 'Standard' NOT NULL,
    SUSER_ID               VARCHAR(40)
);
CREATE INDEX IF NOT EXISTS USERS_LOWER_LOGIN_ID ON USERS (LOWER(LOGIN_ID));

-- participants: the person data of a user (ParticipantDataEntity; keyed there by TEAMS_USER_ID)
CREATE TABLE IF NOT EXISTS PARTICIPANTS (
    UOI_ID           VARCHAR(40) PRIMARY KEY,
    FIRST_NAME       VARCHAR(255),
    LAST_NAME        VARCHAR(255),
    EMAIL_ADDR       VARCHAR(255),
    -- 'Y' when the user has an address (TeamsUser.isEmailEnabled), as the subscription queries read it
    EMAIL_ENABLED    CHAR(1) GENERATED ALWAYS AS (CASE WHEN btrim(EMAIL_ADDR) <> '' THEN 'Y' ELSE 'N' END) STORED,
    BUSINESS_UNIT_ID VARCHAR(40),
    TEAMS_USER_ID    VARCHAR(40) UNIQUE
);

-- user groups (UserGroupEntity); group 1 is the root group every user is in, PUBLIC as the groups an
-- administrator makes (SYSTEM: a project's own groups, CreateProjectTask). Columns as the code's
-- SQL names them (SecurityStorageManager, PermissionsStorageManager: DESCR, OTDS_GRP_MAPPING); a
-- group's parent is its row in USER_GROUP_HIERARCHIES, its path is computed by USER_GROUPS_VIEW
-- (22-security-usergroups.sql).
CREATE TABLE IF NOT EXISTS USER_GROUPS (
    ID                     BIGINT PRIMARY KEY,
    NAME                   VARCHAR(255) NOT NULL,
    DESCR                  VARCHAR(1000),
    CREATE_DT              TIMESTAMP,
    CREATE_ID              VARCHAR(40),
    UPDATE_DT              TIMESTAMP,
    UPDATE_ID              VARCHAR(40),
    OWNERSHIP_TYPE         VARCHAR(40),
    PREFERENCE_TEMPLATE_ID BIGINT,
    OTDS_GRP_MAPPING       VARCHAR(255),
    LOCKING_SESSION        BIGINT
);
CREATE TABLE IF NOT EXISTS USER_GROUP_USERS (
    USER_GROUP_ID    BIGINT NOT NULL REFERENCES USER_GROUPS(ID),
    -- a deleted user leaves its groups with it (UserStorageManager.deleteUser deletes no memberships)
    USER_ID          VARCHAR(40) NOT NULL REFERENCES USERS(USER_ID) ON DELETE CASCADE,
    IS_ADMINISTRATOR CHAR(1) DEFAULT 'N',
    PRIMARY KEY (USER_GROUP_ID, USER_ID)
);

-- security policies (SecurityPolicyEntity) and the assets (uois) each one covers
CREATE TABLE IF NOT EXISTS SECURITY_POLICIES (
    ID              BIGINT PRIMARY KEY,
    NAME            VARCHAR(255) NOT NULL,
    DESCRIPTION     VARCHAR(1000),
    OWNERSHIP_TYPE  VARCHAR(40),
    STATUS          VARCHAR(40) DEFAULT 'NORMAL',
    LOCKING_SESSION BIGINT,
    CREATE_DT       TIMESTAMP,
    CREATE_ID       VARCHAR(40),
    UPDATE_DT       TIMESTAMP,
    UPDATE_ID       VARCHAR(40)
);
CREATE TABLE IF NOT EXISTS SECURITY_POLICY_UOIS (
    SEC_POLICY_ID BIGINT NOT NULL REFERENCES SECURITY_POLICIES(ID),
    UOI_ID        VARCHAR(40) NOT NULL,
    PRIMARY KEY (SEC_POLICY_ID, UOI_ID)
);

-- who administers which security policy (SECPOL) or user group (USRGROUP). The entity id is the
-- policy's or group's numeric id: UserStorageManager joins it to SECURITY_POLICIES.ID and
-- USER_GROUPS.ID; the mapping holds it as a string, bound untyped (stringtype=unspecified on the
-- datasource, scripts/start.sh).
CREATE TABLE IF NOT EXISTS SECURITY_ADMINISTRATORS (
    USER_ID              VARCHAR(40) NOT NULL REFERENCES USERS(USER_ID),
    SECURITY_ENTITY_ID   BIGINT NOT NULL,
    SECURITY_ENTITY_TYPE VARCHAR(20) NOT NULL,
    PRIMARY KEY (USER_ID, SECURITY_ENTITY_ID, SECURITY_ENTITY_TYPE)
);

-- the sessions of the users logged in (ClientSessionEntity; SecuritySessionStorageManager's SQL)
CREATE TABLE IF NOT EXISTS CLIENT_SESSIONS (
    SESSION_ID    BIGINT PRIMARY KEY,
    USER_ID       VARCHAR(40),
    SEC_USER_ID   VARCHAR(40),
    LOGIN_NAME    VARCHAR(255),
    USER_NAME     VARCHAR(255),
    CLIENT_HOST   VARCHAR(255),
    LOGGED_ON     TIMESTAMP,
    TIME_PINGED   TIMESTAMP,
    GROUP_NAME    VARCHAR(255),
    IS_WEB_CLIENT CHAR(1) DEFAULT 'N',
    SSO_TOKEN     VARCHAR(4000),
    AUTH_TOKEN    VARCHAR(4000)
);

-- ---- first data: the roles, the default preference template, the root user group and security
-- policy, and the users the code names: the root administrator 'tsuper' (as 002_com
-- CreateRootAdministrator/DatabaseHelper make it: role 1, preference template 1, user group 1,
-- security policy 1, a participant row) and the server's own login TSERVER (LoginServerUserTask).
INSERT INTO ROLES (ID, NAME, DESCRIPTION) VALUES
    (1, 'Administrator', 'Every feature is enabled'),
    (2, 'No Access', 'No feature is enabled'),
    (3, 'Portal', 'Registered consumers (portal users)')
ON CONFLICT DO NOTHING;

INSERT INTO PREFERENCE_TEMPLATES (ID, NAME, CREATE_DT, DESCR) VALUES
    (1, 'Default', CURRENT_TIMESTAMP, 'Default user preferences')
ON CONFLICT DO NOTHING;

INSERT INTO USER_GROUPS (ID, NAME, DESCR, CREATE_DT, OWNERSHIP_TYPE, PREFERENCE_TEMPLATE_ID) VALUES
    (1, 'All Users', 'The root user group: every user is in it', CURRENT_TIMESTAMP, 'PUBLIC', 1)
ON CONFLICT DO NOTHING;

-- policy 1 is the one CreateUserTask puts every participant in ("Everyone", so that every user sees
-- them) and the default asset policy; live policies are NORMAL (DELETED once deleted)
INSERT INTO SECURITY_POLICIES (ID, NAME, DESCRIPTION, OWNERSHIP_TYPE, STATUS, CREATE_DT) VALUES
    (1, 'Administration', 'The policy of the root administrator', 'SYSTEM', 'NORMAL', CURRENT_TIMESTAMP)
ON CONFLICT DO NOTHING;

INSERT INTO USERS (USER_ID, LOGIN_ID, NAME, GROUP_ID, IS_DISABLED, CREATE_DT, PREFERENCE_TEMPLATE_ID, DOMAIN_NAME) VALUES
    ('1', 'tsuper', 'tsuper', 1, 'N', CURRENT_TIMESTAMP, 1, NULL),
    ('TSERVER', 'TSERVER', 'TSERVER', 1, 'N', CURRENT_TIMESTAMP, 1, NULL)
ON CONFLICT DO NOTHING;

INSERT INTO PARTICIPANTS (UOI_ID, FIRST_NAME, LAST_NAME, TEAMS_USER_ID) VALUES
    (md5('participant:tsuper'), 'tsuper', 'Administrator', '1'),
    (md5('participant:TSERVER'), 'TSERVER', 'Server', 'TSERVER')
ON CONFLICT DO NOTHING;

INSERT INTO USER_GROUP_USERS (USER_GROUP_ID, USER_ID) VALUES (1, '1'), (1, 'TSERVER') ON CONFLICT DO NOTHING;

INSERT INTO SECURITY_POLICY_UOIS (SEC_POLICY_ID, UOI_ID) VALUES
    (1, md5('participant:tsuper')), (1, md5('participant:TSERVER'))
ON CONFLICT DO NOTHING;
