-- Hightail (review area): table of HightailOauthTokens.hbm.xml, read and written by
-- HightailStorageManager; the tokens are stored encrypted (EncryptDecrypt).
CREATE TABLE IF NOT EXISTS OTMM_HIGHTAIL_OAUTH_TOKENS (
    USER_ID       VARCHAR(255) PRIMARY KEY,
    ACCESS_TOKEN  VARCHAR(4000),
    REFRESH_TOKEN VARCHAR(4000),
    EXPIRY_DATE   TIMESTAMP
);

-- The Hightail service's addresses (HightailUtils; on this machine its stand-in hightail.api.HightailServer, whose
-- address on the host scripts/start.sh writes here).
INSERT INTO SYSTEM_SETTINGS_GROUP (ID, NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), 'HIGHTAIL', 'Hightail settings'
    WHERE NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = 'HIGHTAIL');
INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), g.ID, 'HIGHTAIL', 'CONFIG', 'Hightail service'
    FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = 'HIGHTAIL'
    AND NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'HIGHTAIL' AND c.KEY_NAME = 'CONFIG');
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION)
    SELECT nextval('sys_seq'), c.ID, v.NAME, 'http://localhost:8101', 'STRING', v.DESCRIPTION
    FROM (VALUES ('HIGHTAIL_API_BASE_URL', 'Address of the Hightail API'), ('HIGHTAIL_UPLOAD_API_BASE_URL', 'Address of the Hightail upload API'),
        ('HIGHTAIL_DOWNLOAD_API_BASE_URL', 'Address of the Hightail download API'))
        v (NAME, DESCRIPTION)
    JOIN SYSTEM_SETTINGS_COMPONENT c ON c.COMPONENT = 'HIGHTAIL' AND c.KEY_NAME = 'CONFIG'
    ON CONFLICT DO NOTHING;
