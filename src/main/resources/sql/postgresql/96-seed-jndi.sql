-- The JNDI context that the server opens to call its own beans by their remote names
-- (RemoteEjbServiceProvider, MoveSingleAssetContentProcessor, MediaAnalysisUtil: JNDI/CONFIG).
-- The server's own naming (org.jboss.as.naming.InitialContextFactory) serves the ejb: names in the
-- server and needs no provider URL; the code puts one, so it is set, and that naming ignores it.

INSERT INTO SYSTEM_SETTINGS_GROUP (ID, NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), 'JNDI', 'JNDI settings'
    WHERE NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = 'JNDI');

INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION)
    SELECT nextval('sys_seq'), g.ID, 'JNDI', 'CONFIG', 'JNDI context of the server''s calls to its own beans'
    FROM SYSTEM_SETTINGS_GROUP g WHERE g.NAME = 'JNDI'
    AND NOT EXISTS (SELECT 1 FROM SYSTEM_SETTINGS_COMPONENT c WHERE c.COMPONENT = 'JNDI' AND c.KEY_NAME = 'CONFIG');

INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION)
    SELECT nextval('sys_seq'), c.ID, v.NAME, v.VALUE, 'STRING', v.DESCRIPTION
    FROM (VALUES
        ('INITIAL_CONTEXT_FACTORY', 'org.jboss.as.naming.InitialContextFactory', 'Initial context factory'),
        ('PROVIDER_HOST', 'local', 'Provider URL')
        ) v (NAME, VALUE, DESCRIPTION)
    JOIN SYSTEM_SETTINGS_COMPONENT c ON c.COMPONENT = 'JNDI' AND c.KEY_NAME = 'CONFIG'
    ON CONFLICT DO NOTHING;
