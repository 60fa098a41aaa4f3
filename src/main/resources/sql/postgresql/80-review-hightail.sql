-- Hightail (review area): table of HightailOauthTokens.hbm.xml, read and written by
-- HightailStorageManager; the tokens are stored encrypted (EncryptDecrypt).
CREATE TABLE IF NOT EXISTS OTMM_HIGHTAIL_OAUTH_TOKENS (
    USER_ID       VARCHAR(255) PRIMARY KEY,
    ACCESS_TOKEN  VARCHAR(4000),
    REFRESH_TOKEN VARCHAR(4000),
    EXPIRY_DATE   TIMESTAMP
);
