-- Transformer extras (misc mappings): the email links SendExternalAssetLinkTransformer saves
-- (EmailLinkEntity in transformer/entity/TransformerExtras.hbm.xml; the id is the link's managed directory id).
CREATE TABLE IF NOT EXISTS OTMM_EMAIL_LINKS (
    ID          VARCHAR(255) PRIMARY KEY,
    ASSET_OBJ   BYTEA,
    START_DATE  TIMESTAMP,
    END_DATE    TIMESTAMP,
    DAYS_AVAIL  BIGINT,
    MAX_HITS    BIGINT,
    CURR_HITS   BIGINT,
    USER_ID     VARCHAR(40),
    EMAIL_ADDRS TEXT
);
