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

-- Media analysis (MediaAnalysisProcessingMessageBean, MediaAnalysisServiceNotifier): the analysis service (on this
-- machine the stand-in rma.service.MediaAnalysisServer, whose address on the host scripts/start.sh writes here), the
-- web layer's endpoint that the service sends its results to, and the content manager that video analysis uploads to.
INSERT INTO SYSTEM_SETTINGS_GROUP (ID, NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), 'MEDIAANALYSIS', 'Media analysis settings'
    WHERE NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = 'MEDIAANALYSIS');
INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), g.ID, 'MEDIAANALYSIS', 'GENERAL', 'Media analysis service'
    FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = 'MEDIAANALYSIS'
    AND NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'MEDIAANALYSIS' AND c.KEY_NAME = 'GENERAL');
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION)
    SELECT nextval('sys_seq'), c.ID, v.NAME, v.VALUE, 'STRING', v.DESCRIPTION
    FROM (VALUES
        ('MEDIAANALYSIS_ACCESS_URL', 'http://localhost:8095/', 'Address of the media analysis service'),
        ('OTMM_CALLBACK_URL', 'http://localhost:8096/mediaanalysis/callback', 'Endpoint that the service sends results to'),
        ('CONTENT_MANAGER_ID', 'FILESYSTEM', 'Content manager that video analysis uploads proxies to')
        ) v (NAME, VALUE, DESCRIPTION)
    JOIN SYSTEM_SETTINGS_COMPONENT c ON c.COMPONENT = 'MEDIAANALYSIS' AND c.KEY_NAME = 'GENERAL'
    ON CONFLICT DO NOTHING;

-- The database's JDBC URL, as the installer writes it (the media analysis queue processor, MediaAnalysisUtil, connects
-- with it and the database login; scripts/start.sh writes the started database's URL here).
INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), c.GROUP_ID, 'COMMON', 'JDBC', 'Database connection'
    FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'COMMON' AND c.KEY_NAME = 'SERVER'
    AND NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_COMPONENT j WHERE j.COMPONENT = 'COMMON' AND j.KEY_NAME = 'JDBC');
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION)
    SELECT nextval('sys_seq'), c.ID, 'JDBC_URL', 'jdbc:postgresql://localhost:5432/teamsdb?stringtype=unspecified', 'STRING', 'JDBC URL of the database'
    FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'COMMON' AND c.KEY_NAME = 'JDBC'
    ON CONFLICT DO NOTHING;

-- The external notification services that EventNotificationBean hands each event of the event-notify queue to: the
-- program's ExternalNotificationService classes (the adaptive media delivery service, the callback URL of a completed
-- job, the media analysis service's video jobs).
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION)
    SELECT nextval('sys_seq'), c.ID, 'EXTERNAL_NOTIFICATION_SERVICES',
        'com.eldanex.server.asset.notification.DeliveryServiceNotification,com.weldero.server.job.notification.JobCallbackNotifierService,com.weldero.server.mediaanalysis.notification.MediaAnalysisServiceNotifier',
        'STRING', 'Comma separated ExternalNotificationService classes told of events'
    FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'SERVER' AND c.KEY_NAME = 'EVENTS'
    ON CONFLICT DO NOTHING;

-- Adaptive media (DeliveryServiceNotification tells an asset's event notifiers of its events only when it is on; AssetEntity
-- then also builds delivery URLs from ADAPTIVE_MEDIA_URL): off, the code's default, as its delivery service lies outside.
INSERT INTO SYSTEM_SETTINGS_GROUP (ID, NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), 'ADAPTIVE_MEDIA', 'Adaptive media settings'
    WHERE NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = 'ADAPTIVE_MEDIA');
INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), g.ID, 'ADAPTIVE_MEDIA', 'CONFIG', 'Adaptive media delivery service'
    FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = 'ADAPTIVE_MEDIA'
    AND NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'ADAPTIVE_MEDIA' AND c.KEY_NAME = 'CONFIG');
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION)
    SELECT nextval('sys_seq'), c.ID, 'ADAPTIVE_MEDIA_ENABLED', 'N', 'STRING', 'Y when the adaptive media delivery service is told of asset events'
    FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'ADAPTIVE_MEDIA' AND c.KEY_NAME = 'CONFIG'
    ON CONFLICT DO NOTHING;

-- The web applications' base URL (Shutterstock's sign-in redirect, links in mails and deliveries): the web layer lies
-- outside this program; on this machine it is WildFly's HTTP listener (scripts/start.sh writes the host).
INSERT INTO SYSTEM_SETTINGS_GROUP (ID, NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), 'WEB_APPLICATIONS', 'Web application settings'
    WHERE NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = 'WEB_APPLICATIONS');
INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), g.ID, 'WEB_APPLICATIONS', 'CONFIG', 'Web applications'
    FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = 'WEB_APPLICATIONS'
    AND NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'WEB_APPLICATIONS' AND c.KEY_NAME = 'CONFIG');
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION)
    SELECT nextval('sys_seq'), c.ID, 'WEB_APPS_BASE_URL', 'http://localhost:8080', 'STRING', 'Base URL of the web applications'
    FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'WEB_APPLICATIONS' AND c.KEY_NAME = 'CONFIG'
    ON CONFLICT DO NOTHING;
