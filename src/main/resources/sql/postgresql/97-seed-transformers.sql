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
