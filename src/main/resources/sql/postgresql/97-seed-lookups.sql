-- Seed rows that lookups expect: user types, report types, creative review roles, fulltext search
-- scopes and the default download delivery template with its transformer.

-- user types with the ids of UserCriteria.UserTypeIdEnum (the names UserTypeConstants accepts)
INSERT INTO USER_TYPES (ID, NAME, DESCRIPTION) VALUES
    (1, 'INTERNAL', 'Internal user'),
    (2, 'STANDARD', 'Standard user'),
    (3, 'REGISTERED_CONSUMER', 'Registered consumer')
    ON CONFLICT DO NOTHING;

-- report types: the names that listing reports by type accepts (RetrieveAllReportsTask), each with its label
INSERT INTO OTMM_REPORT_TYPES (ID, NAME, VALUE) VALUES
    (1, 'Assets', 'Assets'), (2, 'AssetInspector', 'Asset Inspector'), (3, 'UserProfile', 'User Profile'),
    (4, 'Dashboards', 'Dashboards'), (5, 'System', 'System'), (6, 'Usage', 'Usage')
    ON CONFLICT DO NOTHING;

-- the roles a creative reviewer takes (reviewers vote, approvers approve the assets)
INSERT INTO OTMM_CR_ROLES (ID, NAME) VALUES (1, 'REVIEWER'), (2, 'APPROVER') ON CONFLICT DO NOTHING;

-- the fulltext scopes of SearchConstants: keywords in the asset's properties, or in the text of its
-- document content (where SetFullTextContentTask stores it)
INSERT INTO SEARCH_SCOPES (ID, NAME, DESCRIPTION, TABLE_NAME, COLUMN_NAME) VALUES
    ('1', 'Properties and content',
        'Keywords in the properties and the content of assets', 'UOIS', 'KEYWORDS'),
    ('2', 'Document file content',
        'Keywords in the content of document files', 'OBJECT_STACKS', 'TEXT_CONTENT')
    ON CONFLICT DO NOTHING;

-- the download transformer (a managed directory transformer: FileDownloadDeliveryTransformer reads
-- argument 0 days available, 2 zip file name, 4 e-mail the download Y/N, 5 and 6 the mail's subject
-- and body, by default a plain notice with the link) and the default download delivery template (EXPORT/SERVER/DEFAULT_DOWNLOAD_DELIVERY_TEMPLATE's
-- default, CreateAndInitiateExportJobTask)
INSERT INTO TRANSFORMERS (TRANSFORMER_ID, NAME, DESCRIPTION, IMPLEMENTATION_CLASS, TRANSFORMER_TYPE,
        IS_PUBLIC, IS_NAMED_LOCATION, IS_SYSTEM, CREATE_DATE) VALUES
    ('ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD', 'Download', 'Makes the exported files available for download',
        'com.eldanex.server.transformer.impl.FileDownloadDeliveryTransformer', 'MANAGED_DIRECTORY', 'Y', 'Y', 'Y', CURRENT_TIMESTAMP)
    ON CONFLICT DO NOTHING;
INSERT INTO TRANSFORMER_ARGUMENTS (ARGUMENT_ID, TRANSFORMER_ID, NAME, DESCRIPTION, DEFAULT_VALUE, IS_REQUIRED,
        ARGUMENT_NUMBER, ARGUMENT_OPTION) VALUES
    (1, 'ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD', 'DAYS_AVAILABLE', 'Days the download stays available', '7', 'Y', 0, '7'),
    (2, 'ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD', 'ZIP_FILE_NAME', 'Name of the zip file', 'download.zip', 'Y', 2, 'download.zip'),
    (3, 'ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD', 'SEND_EMAIL', 'E-mail the download link (Y/N)', 'N', 'Y', 4, 'N'),
    (4, 'ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD', 'EMAIL_SUBJECT', 'Subject of the e-mail', 'Your download is ready', 'N', 5, 'Your download is ready'),
    (5, 'ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD', 'EMAIL_BODY', 'Body of the e-mail (__LINK, __HREF_LINK: the download)',
        'The files you exported are ready: __LINK', 'N', 6, 'The files you exported are ready: __LINK')
    ON CONFLICT DO NOTHING;
INSERT INTO TRANSFORMER_INSTANCES (INSTANCE_ID, INSTANCE_TYPE, NAME, DESCRIPTION, TRANSFORMER_ID, IS_DOWNLOADABLE) VALUES
    ('ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT', 'DeliveryTemplateEntity', 'Download',
        'Default download delivery template', 'ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD', 'Y')
    ON CONFLICT DO NOTHING;
INSERT INTO TRANSFORMER_INSTANCE_VALUES (INSTANCE_ID, ARGUMENT_NUMBER, VALUE) VALUES
    ('ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT', 0, '7'),
    ('ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT', 2, 'download.zip'),
    ('ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD.DEFAULT', 4, 'N')
    ON CONFLICT DO NOTHING;
