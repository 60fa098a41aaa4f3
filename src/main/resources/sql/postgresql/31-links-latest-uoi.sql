-- Links (links helper), after the asset table (30-asset-core.sql): AT_LATEST_UOI gives for each asset
-- version (UOI_ID) the latest version of the same asset (LATEST_UOI_ID), so that a subscription link held
-- on the latest version counts for every version (LinkEntityStorageManager.retrieveSubscribedAssetIdsSet,
-- LegacyIsSubscribedTask, AssetNotificationTaskHelper). The versions of an asset share LOGICAL_UOI_ID
-- (the first version's id) and the latest one is flagged IS_LATEST_VERSION.
CREATE OR REPLACE VIEW AT_LATEST_UOI AS
    SELECT u.UOI_ID, l.UOI_ID AS LATEST_UOI_ID
    FROM UOIS u JOIN UOIS l ON l.LOGICAL_UOI_ID = u.LOGICAL_UOI_ID AND l.IS_LATEST_VERSION = 'Y';

-- the project owner's phone that ParticipantTaskHelper's project owner query reads (subscription mails
-- of project comments, AssetSubscriptionEventListener)
ALTER TABLE PARTICIPANTS ADD COLUMN IF NOT EXISTS WORK_PHONE VARCHAR(64);
