-- Jobs: settings that publishing and deleting activities read and write (PublishActivityDefinitionTask,
-- DeleteActivityDefinitionTask: the default import and export job types, which must exist), and the component
-- of the web services' shared working area (AssetImportCleanupTask reads APPLICATION/CONTENT_SHARE/LOCAL_PATH,
-- an absolute path of the install: scripts/start.sh writes it as the installer does). Ids from sys_seq;
-- groups and components are made unless another file made them.

INSERT INTO SYSTEM_SETTINGS_GROUP (ID, NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), v.NAME, v.DESCRIPTION
    FROM (VALUES ('JOB', 'Job settings'), ('APPLICATION', 'Application settings')) v (NAME, DESCRIPTION)
    WHERE NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = v.NAME);

INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), g.ID, v.COMPONENT, v.KEY_NAME, v.DESCRIPTION
    FROM (VALUES ('JOB', 'CONFIG', 'Job settings'), ('APPLICATION', 'CONTENT_SHARE', 'Shared working area'))
        v (COMPONENT, KEY_NAME, DESCRIPTION)
    JOIN SYSTEM_SETTINGS_GROUP g ON g.NAME = v.COMPONENT
    WHERE NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = v.COMPONENT AND c.KEY_NAME = v.KEY_NAME);

INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION)
    SELECT nextval('sys_seq'), c.ID, v.NAME, v.VALUE, 'STRING', v.DESCRIPTION
    FROM (VALUES
        ('DEFAULT_IMPORT', 'Import', 'Job type of imports'),
        ('DEFAULT_EXPORT', 'Export', 'Job type of exports')
        ) v (NAME, VALUE, DESCRIPTION)
    JOIN SYSTEM_SETTINGS_COMPONENT c ON c.COMPONENT = 'JOB' AND c.KEY_NAME = 'CONFIG'
    ON CONFLICT DO NOTHING;
