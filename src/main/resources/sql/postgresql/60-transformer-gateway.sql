-- Application gateway (gateway area): ConfigureForGatewayAppTask stores OTAG/GENERAL settings
-- (TRUSTED_SERVER_KEY, OTAG_ADMIN_URL, TASK_MOBILE_APP_NAME, read by SendPushNotificationTask) under the
-- settings component with id 16; ConfigureOtdsForGatewayAppTask reads OTDS/GENERAL INTERNAL_OTDS_BASE_URL,
-- OTDS_BASE_URL and OTMM_RESOURCE_ID, and refuses to run while they are blank (no value here).
INSERT INTO SYSTEM_SETTINGS_GROUP (ID, NAME, DESCRIPTION, IS_READONLY) VALUES
    (60, 'Application gateway', 'Application gateway and directory settings of the mobile apps', 'N') ON CONFLICT DO NOTHING;
INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION, IS_READONLY) VALUES
    (16, 60, 'OTAG', 'GENERAL', 'Application gateway settings', 'N'),
    (61, 60, 'OTDS', 'GENERAL', 'Directory service settings', 'N') ON CONFLICT DO NOTHING;
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION, IS_READONLY)
    SELECT s.ID, c.ID, s.NAME, NULL, 'STRING', s.DESCRIPTION, 'N'
    FROM SYSTEM_SETTINGS_COMPONENT c,
         (VALUES (600, 'OTDS_BASE_URL', 'Base URL of the directory service (protocol://host:port)'),
                 (601, 'INTERNAL_OTDS_BASE_URL', 'Base URL of the directory service as the server reaches it; used before OTDS_BASE_URL'),
                 (602, 'OTMM_RESOURCE_ID', 'Id of this server''s resource in the directory service'))
             AS s (ID, NAME, DESCRIPTION)
    WHERE c.COMPONENT = 'OTDS' AND c.KEY_NAME = 'GENERAL'
    ON CONFLICT DO NOTHING;
