-- The permissions a user group holds in a security policy (SecurityPermissionsEntity,
-- security/entity/SecurityPermissions.hbm.xml): one 'Y'/'N' flag per permission, in the column order
-- PermissionsStorageManager reads them by position (policy, group, the eleven permissions, the four
-- custom ones). PermissionsStorageManager.retrievePermissionStatusMapByUser takes a row without a user
-- group as one for every user, so USER_GROUP_ID may be null and the key is a unique constraint.
CREATE TABLE IF NOT EXISTS SECURITY_POLICY_PERMISSIONS (
    SEC_POLICY_ID        BIGINT NOT NULL REFERENCES SECURITY_POLICIES(ID),
    USER_GROUP_ID        BIGINT REFERENCES USER_GROUPS(ID),
    ASSET_VIEW_PERM      CHAR(1) DEFAULT 'N' NOT NULL,
    SUMMARY_VIEW_PERM    CHAR(1) DEFAULT 'N' NOT NULL,
    PREVIEW_VIEW_PERM    CHAR(1) DEFAULT 'N' NOT NULL,
    PROJECT_VIEW_PERM    CHAR(1) DEFAULT 'N' NOT NULL,
    EXPORT_PERM          CHAR(1) DEFAULT 'N' NOT NULL,
    SUBSCRIBE_PERM       CHAR(1) DEFAULT 'N' NOT NULL,
    COMMENTS_PERM        CHAR(1) DEFAULT 'N' NOT NULL,
    METADATA_EDIT_PERM   CHAR(1) DEFAULT 'N' NOT NULL,
    CONTENT_EDIT_PERM    CHAR(1) DEFAULT 'N' NOT NULL,
    MEMBERSHIP_EDIT_PERM CHAR(1) DEFAULT 'N' NOT NULL,
    DELETE_ASSET_PERM    CHAR(1) DEFAULT 'N' NOT NULL,
    CUSTOM_PERM_01       CHAR(1) DEFAULT 'N' NOT NULL,
    CUSTOM_PERM_02       CHAR(1) DEFAULT 'N' NOT NULL,
    CUSTOM_PERM_03       CHAR(1) DEFAULT 'N' NOT NULL,
    CUSTOM_PERM_04       CHAR(1) DEFAULT 'N' NOT NULL,
    UNIQUE (SEC_POLICY_ID, USER_GROUP_ID)
);
CREATE INDEX IF NOT EXISTS SECURITY_POLICY_PERMISSIONS_GROUP ON SECURITY_POLICY_PERMISSIONS (USER_GROUP_ID);

-- policy 1 ("Everyone" to CreateUserTask: participants are put in it so that every user may see them;
-- the default asset policy) lets the root user group, which every user is in, view its assets
INSERT INTO SECURITY_POLICY_PERMISSIONS (SEC_POLICY_ID, USER_GROUP_ID, ASSET_VIEW_PERM, SUMMARY_VIEW_PERM, PREVIEW_VIEW_PERM)
    VALUES (1, 1, 'Y', 'Y', 'Y')
ON CONFLICT DO NOTHING;
