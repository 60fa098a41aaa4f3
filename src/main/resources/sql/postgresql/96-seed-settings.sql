-- Seed settings that the jobs read and no other file provides (SYSTEM_SETTINGS, found by component,
-- key and name; 10-foundation-settings.sql). Components are made here unless another file made them;
-- ids come from sys_seq, so the rows fit beside any other file's.

-- a group per component, named as the component
INSERT INTO SYSTEM_SETTINGS_GROUP (ID, NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), v.NAME, v.DESCRIPTION
    FROM (VALUES ('CONTENT', 'Content settings'), ('JOB', 'Job settings'), ('COMMON', 'Common settings'),
        ('METADATA', 'Metadata settings'), ('RULEENGINE', 'Rule engine settings'), ('EXPORT', 'Export settings'),
        ('COLLECTION', 'Collection settings')) v (NAME, DESCRIPTION)
    WHERE NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = v.NAME);

INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), g.ID, v.COMPONENT, v.KEY_NAME, v.DESCRIPTION
    FROM (VALUES ('CONTENT', 'CONFIG', 'Named content areas (directories) and content locations'),
        ('JOB', 'CONFIG', 'Job settings'), ('COMMON', 'CLIENT', 'Settings of the clients'),
        ('METADATA', 'VALIDATOR', 'Metadata configuration validation'), ('RULEENGINE', 'CONFIG', 'Rule engine'),
        ('EXPORT', 'SERVER', 'Export'), ('EXPORT', 'VIDEO', 'Video export'), ('COLLECTION', 'SERVER', 'Collections'),
        ('EXPORT', 'TRANSFORMER_SOURCE', 'Source files of the stitch transcode export'),
        ('EXPORT', 'TRANSFORMER', 'Stitch transcode export'))
        v (COMPONENT, KEY_NAME, DESCRIPTION)
    JOIN SYSTEM_SETTINGS_GROUP g ON g.NAME = v.COMPONENT
    WHERE NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = v.COMPONENT AND c.KEY_NAME = v.KEY_NAME);

INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION)
    SELECT nextval('sys_seq'), c.ID, v.NAME, v.VALUE, 'STRING', v.DESCRIPTION
    FROM (VALUES
        -- the named content areas (GetNamedContentAreasMapTask): NAMED_AREA_NAMES lists them, each
        -- has its directory under its own name (${TEAMS_HOME} is expanded); CreateManagedDirectoryTask
        -- needs IMPORT_WORKING_AREA among them
        ('CONTENT', 'CONFIG', 'NAMED_AREA_NAMES',
            'IMPORT_WORKING_AREA,EXPORT_WORKING_AREA,DEFAULT_EXPORT_AREA,JOB_WORKING_AREA,BULKEDIT_WORKING_AREA,ASSET_IMPORTER_JOBS_WORKING_AREA,VIDEO_FILE_STAGING_AREA,DMTS_WORKING_AREA',
            'Names of the named content areas, comma separated'),
        ('CONTENT', 'CONFIG', 'IMPORT_WORKING_AREA', '${TEAMS_HOME}/data/cs/working_area/import',
            'Working directories of import jobs'),
        -- ExportTaskHelper falls back to data/cs/working_area/export below TEAMS_HOME without it
        ('CONTENT', 'CONFIG', 'EXPORT_WORKING_AREA', '${TEAMS_HOME}/data/cs/working_area/export',
            'Working directories of export jobs'),
        ('CONTENT', 'CONFIG', 'DEFAULT_EXPORT_AREA', '${TEAMS_HOME}/data/export',
            'Where exports go when the request names no area'),
        ('CONTENT', 'CONFIG', 'JOB_WORKING_AREA', '${TEAMS_HOME}/data/cs/working_area/jobs',
            'Working directories of batch jobs'),
        ('CONTENT', 'CONFIG', 'BULKEDIT_WORKING_AREA', '${TEAMS_HOME}/data/cs/working_area/bulkedit',
            'Working directories of bulk edit jobs'),
        ('CONTENT', 'CONFIG', 'ASSET_IMPORTER_JOBS_WORKING_AREA', '${TEAMS_HOME}/data/cs/working_area/assetimporter',
            'Working directories of asset importer jobs'),
        ('CONTENT', 'CONFIG', 'VIDEO_FILE_STAGING_AREA', '${TEAMS_HOME}/data/cs/working_area/videostaging',
            'Where video files are staged for transcoding and export'),
        ('CONTENT', 'CONFIG', 'DMTS_WORKING_AREA', '${TEAMS_HOME}/data/cs/working_area/dmts',
            'Working area shared with the remote transformation service'),
        ('CONTENT', 'CONFIG', 'DEEP_ZOOM_FILES_LOCATION', '${TEAMS_HOME}/data/deepzoom',
            'Where the deep zoom files of images are written'),
        -- the job types that CreateAndInitiateJobTask / InitiateJobTask let start: the default job
        -- names that the code gives its jobs (JOB/CONFIG DEFAULT_IMPORT, DEFAULT_EXPORT,
        -- DEFAULT_BULK_EDIT, DEFAULT_CHECKIN, DEFAULT_VIDEO_AUDIO, DEFAULT_DEEP_ZOOM_JO,
        -- DEFAULT_UPLOAD_ASSETS_JOB, DEFAULT_ASSETS_SYNC_JOB, DEFAULT_SHUTTERSTOCK_IMPORT_JOB),
        -- the types the scheduler actions and tasks start by name, and the job of changed trigger fields
        ('JOB', 'CONFIG', 'JOBS_ALLOWED_TO_USERS',
            'Import,Export,BulkEdit,CheckInAsset,Retranscode,DeepZoom,UploadAssets,RetrieveExternalAssets,RetrieveShutterstockAssets,HightailSync,ColorAnalysis,MediaAnalysis,MoveContent,SmartCompose,Rollover,TriggerFieldChanges',
            'Job types that may be started, comma separated'),
        -- the locales that notification messages are kept in, ':'-separated (LocalizationUtils);
        -- en_US is the default locale of the notifications (OTMMNotificationBaseTask)
        ('COMMON', 'CLIENT', 'SUPPORTED_LOCALES', 'en_US', 'Supported locales, colon separated'),
        ('METADATA', 'VALIDATOR', 'METADATA_VALIDATOR_CLASS', 'com.eldanex.server.metadata.validation.EldanexMetadataValidator',
            'Class that validates metadata configurations'),
        -- the engine class RulesEngineFactory instantiates (it registers the Drools JSR-94 provider)
        ('RULEENGINE', 'CONFIG', 'RULE_SERVICE_PROVIDER', 'com.eldanex.server.rulesengine.drools.DroolsRuleEngineImpl',
            'Rule engine implementation class'),
        -- the base of export URLs (AssetExportURLGeneratorImpl; the URL's id is appended): the web client's page, on
        -- this machine WildFly's HTTP listener (scripts/start.sh writes the host)
        ('EXPORT', 'SERVER', 'EMAIL_URL_BASE', 'http://localhost:8080/teams/export?url=', 'Base of export URLs'),
        -- the base of the collection links in collection permission events (CollectionURLGeneratorImpl; the collection
        -- id is appended), the web client's page as above (scripts/start.sh writes the host)
        ('COLLECTION', 'SERVER', 'COLLECTION_URL_BASE', 'http://localhost:8080/teams/collection?id=', 'Base of collection links'),
        -- where the stitch transcode export's sources are (StitchTranscodeTransformer.initialize): a folder of this
        -- machine, EXPORT/TRANSFORMER PATH (scripts/start.sh writes it), which the Flip Factory host reads
        ('EXPORT', 'TRANSFORMER_SOURCE', 'TYPE', 'file', 'Where the stitch transcode sources are: file (a folder) or ftp')
        ) v (COMPONENT, KEY_NAME, NAME, VALUE, DESCRIPTION)
    JOIN SYSTEM_SETTINGS_COMPONENT c ON c.COMPONENT = v.COMPONENT AND c.KEY_NAME = v.KEY_NAME
    ON CONFLICT DO NOTHING;
