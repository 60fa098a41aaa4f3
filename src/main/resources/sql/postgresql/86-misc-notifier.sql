-- Asset event notifiers (misc mappings): the assets each notifier watches (AssetEventNotifierStorageManager
-- inserts (UOI_ID, NOTIFIER_ID) rows by JDBC, reads and deletes them through
-- asset/notifier/entity/AssetEventNotifier.hbm.xml). The notifiers and their events are in
-- 90-tools-tables.sql (OTMM_ASSET_EVENT_NOTIFIERS, OTMM_NOTIFIER_EVENTS), which the mapping reads as they are.
CREATE TABLE IF NOT EXISTS OTMM_EVENT_NOTIFIER_ASSETS (
    UOI_ID      VARCHAR(40) NOT NULL,
    NOTIFIER_ID VARCHAR(255) NOT NULL,
    PRIMARY KEY (UOI_ID, NOTIFIER_ID)
);
