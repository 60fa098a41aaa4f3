-- The events whose objects are tracked as the user's recently accessed assets and folders
-- (SERVER/EVENTS, comma separated event ids): RecentAccessTrackingListener queues them to
-- RecentAccessTrackingBean, which stores an asset's or a folder's access by the list the id is in.
-- Viewing one asset or folder (RetrieveAssetsAndDataTask) raises ASSET_VIEWED or FOLDER_VIEWED.
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION, IS_READONLY)
    SELECT nextval('sys_seq'), c.ID, v.NAME, v.VALUE, 'STRING', v.DESCRIPTION, 'N'
    FROM (VALUES
        ('ASSET_EVENT_IDS_TO_TRACK_RECENT_ACCESS', 'ASSET_VIEWED', 'Event ids that make an asset recently accessed'),
        ('FOLDER_EVENT_IDS_TO_TRACK_RECENT_ACCESS', 'FOLDER_VIEWED', 'Event ids that make a folder recently accessed')
        ) v (NAME, VALUE, DESCRIPTION)
    JOIN SYSTEM_SETTINGS_COMPONENT c ON c.COMPONENT = 'SERVER' AND c.KEY_NAME = 'EVENTS'
    WHERE NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS s WHERE s.COMPONENT_ID = c.ID AND s.NAME = v.NAME);
