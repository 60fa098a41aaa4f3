-- Core (asset security): ACCESS_CONTROL_DESCRIPTORS, the permissions a user holds on a uoi through the security
-- policies of the uoi (SECURITY_POLICY_UOIS) and the user's groups (USER_GROUP_USERS, SECURITY_POLICY_PERMISSIONS):
-- a permission is 'Y' when any of them grants it ('Y' > 'N'). Read by AccessControlDescriptorEntity
-- (com/eldanex/server/asset/security/entity/AssetSecurity.hbm.xml); EDIT_PARENTS_PERM is the membership edit
-- permission. ACD_KEY is the row key.
CREATE OR REPLACE VIEW ACCESS_CONTROL_DESCRIPTORS AS
SELECT spu.UOI_ID || ':' || ugu.USER_ID AS ACD_KEY,
       spu.UOI_ID,
       ugu.USER_ID,
       MAX(spp.ASSET_VIEW_PERM)      AS ASSET_VIEW_PERM,
       MAX(spp.SUMMARY_VIEW_PERM)    AS SUMMARY_VIEW_PERM,
       MAX(spp.PREVIEW_VIEW_PERM)    AS PREVIEW_VIEW_PERM,
       MAX(spp.PROJECT_VIEW_PERM)    AS PROJECT_VIEW_PERM,
       MAX(spp.EXPORT_PERM)          AS EXPORT_PERM,
       MAX(spp.SUBSCRIBE_PERM)       AS SUBSCRIBE_PERM,
       MAX(spp.COMMENTS_PERM)        AS COMMENTS_PERM,
       MAX(spp.METADATA_EDIT_PERM)   AS METADATA_EDIT_PERM,
       MAX(spp.CONTENT_EDIT_PERM)    AS CONTENT_EDIT_PERM,
       MAX(spp.MEMBERSHIP_EDIT_PERM) AS MEMBERSHIP_EDIT_PERM,
       MAX(spp.MEMBERSHIP_EDIT_PERM) AS EDIT_PARENTS_PERM,
       MAX(spp.DELETE_ASSET_PERM)    AS DELETE_ASSET_PERM,
       MAX(spp.CUSTOM_PERM_01)       AS CUSTOM_PERM_01,
       MAX(spp.CUSTOM_PERM_02)       AS CUSTOM_PERM_02,
       MAX(spp.CUSTOM_PERM_03)       AS CUSTOM_PERM_03,
       MAX(spp.CUSTOM_PERM_04)       AS CUSTOM_PERM_04
FROM SECURITY_POLICY_UOIS spu
JOIN SECURITY_POLICY_PERMISSIONS spp ON spp.SEC_POLICY_ID = spu.SEC_POLICY_ID
JOIN USER_GROUP_USERS ugu ON ugu.USER_GROUP_ID = spp.USER_GROUP_ID
GROUP BY spu.UOI_ID, ugu.USER_ID;
