-- Asset lifecycle states (misc mappings): the table of asset/lifecycle/entity/Lifecycle.hbm.xml
-- (CloseReviewTask and CompleteReviewJobTask set APPROVED / REJECTED states through LifecycleStorageManager).
CREATE TABLE IF NOT EXISTS OTMM_ASSET_LIFECYCLES (
    ASSET_ID            VARCHAR(40) PRIMARY KEY,
    APPROVAL_STATE_ID   VARCHAR(255),
    APPROVAL_STATE_DATE TIMESTAMP,
    CREATIVE_REVIEW_ID  VARCHAR(64)
);
