-- BPM (review area): the settings BPM/SERVER that the BPM code reads (SystemSettingTaskHelper, Preferences).
-- BPM_CONCRETE_CLASS names the BPMServicePlugin that BPMServiceFactoryImpl loads: the process server's
-- plug-in, here its stand-in in stubs/ (the process server lies outside this program). Routing of active
-- steps (BPMRouteActiveStepBean) is on; BPM_USER is the process server login of the cleanup timer
-- (ManagedDirectoryCleanUpTask).
INSERT INTO SYSTEM_SETTINGS_GROUP (ID, NAME, DESCRIPTION, IS_READONLY) VALUES
    (80, 'BPM', 'Business process settings', 'N') ON CONFLICT DO NOTHING;
INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION, IS_READONLY) VALUES
    (80, 80, 'BPM', 'SERVER', 'Business process server settings', 'N') ON CONFLICT DO NOTHING;
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION, IS_READONLY)
SELECT v.ID, c.ID, v.NAME, v.VALUE, 'STRING', v.DESCRIPTION, 'N'
FROM SYSTEM_SETTINGS_COMPONENT c, (VALUES
    (800, 'BPM_CONCRETE_CLASS', 'com.weldero.mediamanager.bpm.plugin.server.OpenTextBPMService', 'Class of the BPM server plug-in (implements BPMServicePlugin)'),
    (801, 'ROUTE_ACTIVE_STEPS_ENABLED', 'true', 'Route the active step of a process when its event arrives'),
    (802, 'BPM_USER', 'bpmadmin', 'Process server login of the managed directory cleanup timer')
) AS v (ID, NAME, VALUE, DESCRIPTION)
WHERE c.COMPONENT = 'BPM' AND c.KEY_NAME = 'SERVER'
ON CONFLICT DO NOTHING;
