-- Transformer seed (transformer helper), after the download transformer of 97-seed-lookups.sql.

-- How transformer arguments are shown (TRANSFORMER_ARG_DISPLAYS, ArgumentDisplay): the two display names that the
-- transformer and instance storage managers and PerformNamedLocationTransformationTask compare (EDITABLE: the
-- user's value comes first; READONLY: shown, the stored instance's value is used); the seeded download
-- transformer's arguments are editable.
INSERT INTO TRANSFORMER_ARG_DISPLAYS (DISPLAY_ID, NAME) VALUES (1, 'EDITABLE'), (2, 'READONLY') ON CONFLICT DO NOTHING;
UPDATE TRANSFORMER_ARGUMENTS SET DISPLAY_ID = 1 WHERE TRANSFORMER_ID = 'ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD' AND DISPLAY_ID IS NULL;

-- The data types and option types of transformer arguments (TRANSFORMER_ARG_DATA_TYPES, TRANSFORMER_ARG_OPTION_TYPES):
-- an argument is added with one of each (TransformerStorageManager.addTransformerArgument stores their ids), an option
-- type LIST takes one of the argument's values (TRANSFORMER_ARGUMENT_VALUES); the download transformer's arguments are text.
INSERT INTO TRANSFORMER_ARG_DATA_TYPES (DATA_TYPE_ID, NAME) VALUES (1, 'STRING'), (2, 'INTEGER') ON CONFLICT DO NOTHING;
INSERT INTO TRANSFORMER_ARG_OPTION_TYPES (OPTION_TYPE_ID, NAME) VALUES (1, 'TEXT'), (2, 'LIST') ON CONFLICT DO NOTHING;
UPDATE TRANSFORMER_ARGUMENTS SET DATA_TYPE_ID = CASE NAME WHEN 'DAYS_AVAILABLE' THEN 2 ELSE 1 END, OPTION_TYPE_ID = 1
    WHERE TRANSFORMER_ID = 'ELDANEX.TRANSFORMER.PROFILE.DOWNLOAD' AND DATA_TYPE_ID IS NULL;

-- the export job transformer that writes the assets' metadata into the exported files
-- (TransformerConstants.TRANSFORMER_ID_WRITE_METADATA; DefaultEmbeddedMetadataService names it in the DMTS jobs it
-- submits, AsyncTransformationJobProcessingBean looks it up when DMTS answers)
INSERT INTO TRANSFORMERS (TRANSFORMER_ID, NAME, DESCRIPTION, IMPLEMENTATION_CLASS, TRANSFORMER_TYPE,
        IS_EXPORT_JOB, IS_SYSTEM, CREATE_DATE) VALUES
    ('ELDANEX.TRANSFORMER.WRITE METADATA DEFAULT', 'Write Metadata', 'Writes the assets'' metadata into the exported files',
        'com.eldanex.server.transformer.impl.WriteMetadataTransformer', 'JOB', 'Y', 'Y', CURRENT_TIMESTAMP)
    ON CONFLICT DO NOTHING;

-- the e-mail URL delivery (TransformerConstants.TRANSFORMER_ID_EMAIL_URL: ExportBean.exportAsURL, or an export with
-- its template, mails the link through EmailURLTransformer; SaveExportURLTask fills the arguments from the template
-- but the sender): 3 to, 4 from (the exporting user's address, else COMMON/SERVER/ADMIN_EMAIL_ADDRESS), 5 cc,
-- 6 reply-to, 7 subject, 8 body (after the link), 9 mail server (else EMAIL_SERVER), 10 the link base
INSERT INTO TRANSFORMERS (TRANSFORMER_ID, NAME, DESCRIPTION, IMPLEMENTATION_CLASS, TRANSFORMER_TYPE,
        IS_PUBLIC, IS_NAMED_LOCATION, IS_SYSTEM, CREATE_DATE) VALUES
    ('ELDANEX.TRANSFORMER.EMAIL URL', 'E-mail URL', 'Mails a link to the exported assets',
        'com.eldanex.server.transformer.impl.EmailURLTransformer', 'MANAGED_DIRECTORY', 'Y', 'Y', 'Y', CURRENT_TIMESTAMP)
    ON CONFLICT DO NOTHING;
INSERT INTO TRANSFORMER_ARGUMENTS (ARGUMENT_ID, TRANSFORMER_ID, NAME, DESCRIPTION, DATA_TYPE_ID, OPTION_TYPE_ID,
        DISPLAY_ID, DEFAULT_VALUE, IS_REQUIRED, ARGUMENT_NUMBER) VALUES
    (6, 'ELDANEX.TRANSFORMER.EMAIL URL', 'TO', 'Recipients (separated by ;)', 1, 1, 1, NULL, 'Y', 3),
    (7, 'ELDANEX.TRANSFORMER.EMAIL URL', 'FROM', 'Sender', 1, 1, 2, '{user.email}', 'Y', 4),
    (8, 'ELDANEX.TRANSFORMER.EMAIL URL', 'CC', 'Copies to (separated by ;)', 1, 1, 1, NULL, 'N', 5),
    (9, 'ELDANEX.TRANSFORMER.EMAIL URL', 'REPLY_TO', 'Reply to', 1, 1, 1, NULL, 'N', 6),
    (10, 'ELDANEX.TRANSFORMER.EMAIL URL', 'SUBJECT', 'Subject of the e-mail', 1, 1, 1, NULL, 'N', 7),
    (11, 'ELDANEX.TRANSFORMER.EMAIL URL', 'BODY', 'Message after the link', 1, 1, 1, NULL, 'N', 8),
    (12, 'ELDANEX.TRANSFORMER.EMAIL URL', 'EMAIL_SERVER', 'Mail server', 1, 1, 2, NULL, 'N', 9),
    (13, 'ELDANEX.TRANSFORMER.EMAIL URL', 'URL_BASE', 'Base of the link', 1, 1, 2, NULL, 'N', 10)
    ON CONFLICT DO NOTHING;

-- The stitch transcode export (StitchTranscodeTransformer, an export job transformer): it sends each source to the
-- TeleStream Flip Factory host (its configuration attributes: ffHost, ffPort, which scripts/start.sh points at the host's
-- stand-in, the host's user ffUser and its factory ffFactoryName, used where the delivery profile names none). The
-- export gives the arguments' values, in order: 1 sources and 2 destinations ("count|file|file..."; a source below
-- the folder of EXPORT/TRANSFORMER_SOURCE TYPE file, EXPORT/TRANSFORMER PATH; a destination's folder takes its
-- output), 3 the delivery profile ($TEAMS_HOME/config/delivery-profiles.properties), 4 the shots to stitch
-- ("count|shot|in|out..."), without which the sources are transcoded only.
INSERT INTO TRANSFORMERS (TRANSFORMER_ID, NAME, DESCRIPTION, IMPLEMENTATION_CLASS, TRANSFORMER_TYPE,
        IS_EXPORT_JOB, IS_SYSTEM, CREATE_DATE) VALUES
    ('ELDANEX.TRANSFORMER.STITCH TRANSCODE', 'Stitch Transcode', 'Transcodes or stitches videos on the Flip Factory host',
        'com.eldanex.server.video.transformer.StitchTranscodeTransformer', 'JOB', 'Y', 'Y', CURRENT_TIMESTAMP)
    ON CONFLICT DO NOTHING;
INSERT INTO TRANSFORMER_ARGUMENTS (ARGUMENT_ID, TRANSFORMER_ID, NAME, DESCRIPTION, DATA_TYPE_ID, OPTION_TYPE_ID,
        DISPLAY_ID, DEFAULT_VALUE, IS_REQUIRED, ARGUMENT_NUMBER) VALUES
    (14, 'ELDANEX.TRANSFORMER.STITCH TRANSCODE', 'SOURCES', 'Source files (count|file|file...)', 1, 1, 1, NULL, 'Y', 1),
    (15, 'ELDANEX.TRANSFORMER.STITCH TRANSCODE', 'DESTINATIONS', 'Destination files (count|file|file...)', 1, 1, 1, NULL, 'Y', 2),
    (16, 'ELDANEX.TRANSFORMER.STITCH TRANSCODE', 'DELIVERY_PROFILE', 'Delivery profile', 1, 1, 1, NULL, 'Y', 3),
    (17, 'ELDANEX.TRANSFORMER.STITCH TRANSCODE', 'SHOTS', 'Shots to stitch (count|shot|in|out...)', 1, 1, 1, NULL, 'N', 4)
    ON CONFLICT DO NOTHING;
INSERT INTO TRANSFORMERS_CONFIG_ATTR (TRANSFORMER_ID, ATTR_NAME, ATTR_VALUE) VALUES
    ('ELDANEX.TRANSFORMER.STITCH TRANSCODE', 'ffHost', 'localhost'),
    ('ELDANEX.TRANSFORMER.STITCH TRANSCODE', 'ffPort', '8105'),
    ('ELDANEX.TRANSFORMER.STITCH TRANSCODE', 'ffUser', 'demo'),
    ('ELDANEX.TRANSFORMER.STITCH TRANSCODE', 'ffFactoryName', 'mpeg')
    ON CONFLICT DO NOTHING;
