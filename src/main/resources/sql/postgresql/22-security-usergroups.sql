-- User group hierarchy, the user group view, security administrator candidates, user group import
-- templates and system parameters (security area): the tables of
-- com/eldanex/server/security/entity/UserGroups.hbm.xml and of the native SQL of
-- SecurityStorageManager and PermissionsStorageManager (USER_GROUP_HIERARCHIES.PARENT_GROUP_ID /
-- CHILD_GROUP_ID, as their recursive queries name them). USER_GROUPS, USER_GROUP_USERS and
-- SECURITY_POLICY_UOIS are in 20-security-users.sql.

-- a group's parent (one row per group but the root). SecurityStorageManager.deleteUserGroup removes
-- only the group's own row, so PARENT_GROUP_ID has no foreign key.
CREATE TABLE IF NOT EXISTS USER_GROUP_HIERARCHIES (
    PARENT_GROUP_ID BIGINT NOT NULL,
    CHILD_GROUP_ID  BIGINT NOT NULL REFERENCES USER_GROUPS(ID),
    PRIMARY KEY (PARENT_GROUP_ID, CHILD_GROUP_ID)
);
CREATE INDEX IF NOT EXISTS USER_GROUP_HIERARCHIES_CHILD ON USER_GROUP_HIERARCHIES (CHILD_GROUP_ID);

-- the user groups with their parent, their path (the names from the root down, '/'-separated) and
-- how many child groups they have (UserGroupViewEntity)
CREATE OR REPLACE VIEW USER_GROUPS_VIEW AS
WITH RECURSIVE TREE (ID, PARENT_ID, PATH) AS (
    SELECT ug.ID, CAST(NULL AS BIGINT), CAST('/' || ug.NAME AS VARCHAR(4000))
      FROM USER_GROUPS ug
     WHERE NOT EXISTS (SELECT 1 FROM USER_GROUP_HIERARCHIES h WHERE h.CHILD_GROUP_ID = ug.ID)
    UNION ALL
    SELECT ug.ID, h.PARENT_GROUP_ID, CAST(t.PATH || '/' || ug.NAME AS VARCHAR(4000))
      FROM TREE t
      JOIN USER_GROUP_HIERARCHIES h ON h.PARENT_GROUP_ID = t.ID
      JOIN USER_GROUPS ug ON ug.ID = h.CHILD_GROUP_ID
)
SELECT ug.ID, ug.NAME, ug.DESCR, ug.CREATE_DT, ug.CREATE_ID, ug.UPDATE_DT, ug.UPDATE_ID,
       ug.OWNERSHIP_TYPE, ug.PREFERENCE_TEMPLATE_ID, ug.OTDS_GRP_MAPPING, ug.LOCKING_SESSION,
       t.PARENT_ID, t.PATH,
       (SELECT COUNT(*) FROM USER_GROUP_HIERARCHIES c WHERE c.PARENT_GROUP_ID = ug.ID) AS CHILD_COUNT
  FROM USER_GROUPS ug JOIN TREE t ON t.ID = ug.ID;

-- users who may be made administrators of security policies (SECPOL) or user groups (USRGROUP)
-- (SecurityCandidateAdministratorEntity)
CREATE TABLE IF NOT EXISTS SECURITY_ADMIN_CANDIDATE (
    USER_ID              VARCHAR(40) NOT NULL,
    SECURITY_ENTITY_TYPE VARCHAR(20) NOT NULL,
    PRIMARY KEY (USER_ID, SECURITY_ENTITY_TYPE)
);

-- the user groups an import template is offered to (UserGroupImportTemplateEntity)
CREATE TABLE IF NOT EXISTS USER_GROUP_IMPORT_TEMPLATES (
    USER_GROUP_ID      BIGINT NOT NULL,
    IMPORT_TEMPLATE_ID VARCHAR(40) NOT NULL,
    PRIMARY KEY (USER_GROUP_ID, IMPORT_TEMPLATE_ID)
);

-- system parameters by category and name (SystemParametersEntity; SystemStorageManager)
CREATE TABLE IF NOT EXISTS SYSTEM_PARAMETERS (
    CATEGORY VARCHAR(255) NOT NULL,
    NAME     VARCHAR(255) NOT NULL,
    VALUE    VARCHAR(4000),
    PRIMARY KEY (CATEGORY, NAME)
);

-- the default security policy of assets (DeleteSecurityPolicyTask refuses to delete a policy while
-- it is missing, and gives the orphaned assets of a deleted policy to it): the first policy
-- (20-security-users.sql)
INSERT INTO SYSTEM_PARAMETERS (CATEGORY, NAME, VALUE) VALUES ('SECURITY', 'DEFAULT_ASSET_POLICY', '1')
ON CONFLICT DO NOTHING;
