-- Seed user preferences (tables of 20-security-preferences.sql): the preference definitions that the
-- code reads by id, the value types that ValidateUserPreferencesTask checks values against, and the
-- date ranges of the "imported by me" search (ImportedByAssetsPlugin).

-- value types: MODEL lists the model ids (an object view preference gets an element for each),
-- FIELD GROUP and FIELD name the model's categories and fields (checked against the metadata maps
-- when the query names $MODEL_ID$), DATE RANGE one of the date ranges below; TABLE is checked by
-- the code itself, and values of other types (a time zone, a sort order) by their form only
INSERT INTO PREFERENCE_TYPES (ID, COLUMN_NAME, VALIDATION_QUERY) VALUES
    ('MODEL', 'MODEL_ID', 'SELECT MODEL_ID FROM MODELS'),
    ('FIELD GROUP', 'CATEGORY_ID', 'SELECT CATEGORY_ID FROM MODEL_CATEGORY_MAP WHERE MODEL_ID = $MODEL_ID$'),
    ('FIELD', 'FIELD_ID', 'SELECT CFM.FIELD_ID FROM CATEGORY_FIELD_MAP CFM, MODEL_CATEGORY_MAP MCM'
        || ' WHERE CFM.CATEGORY_ID = MCM.CATEGORY_ID AND MCM.MODEL_ID = $MODEL_ID$'),
    ('DATE RANGE', 'ID', 'SELECT ID FROM PREFERENCE_DATE_RANGES')
    ON CONFLICT DO NOTHING;

-- the preferences the code names (UserUtils, SelectionContextTaskHelper, ImportedByAssetsPlugin,
-- MetadataTaskUtils); the object inspector's and editor's displayed fields are kept per model
INSERT INTO PREFERENCES (ID, NAME, GROUP_ID, TYPE_ID, IS_OBJECT_VIEW) VALUES
    ('ELDANEX.PREFERENCE.DEFAULT_TIMEZONE', 'Time zone', NULL, NULL, FALSE),
    ('ELDANEX.PREFERENCE.GENERAL.SYSTEM_LOCALE', 'Locale', NULL, NULL, FALSE),
    ('ELDANEX.PREFERENCE.GENERAL.SORT_CRITERIA', 'Sort order', NULL, NULL, FALSE),
    ('ELDANEX.PREFERENCE.SEARCH.MY_IMPORTED_DATE_RANGE', 'My imported assets: date range', NULL, 'DATE RANGE', FALSE),
    ('ELDANEX.PREFERENCE.SEARCH_FILTERS', 'Search filters', NULL, NULL, FALSE),
    ('ELDANEX.PREFERENCE.ADVANCEDSEARCH.CONFIGURATION.DISPLAYED_FIELDS', 'Advanced search fields', NULL, 'MODEL', FALSE),
    ('ELDANEX.PREFERENCE.OBJECTINSPECTOR.DISPLAYED_FIELDS', 'Inspector fields', NULL, 'MODEL', TRUE),
    ('ELDANEX.PREFERENCE.OBJECTEDITOR.DISPLAYED_FIELDS', 'Editor fields', NULL, 'MODEL', TRUE),
    ('ELDANEX.PREFERENCE.IMPORT.DISPLAYED_FIELDS', 'Import fields', NULL, 'MODEL', FALSE),
    ('ELDANEX.PREFERENCE.GALLERYVIEW.DISPLAYED_FIELDS', 'Gallery view fields', NULL, 'MODEL', FALSE),
    ('ELDANEX.PREFERENCE.SPREADSHEETVIEW.DISPLAYED_FIELDS', 'Spreadsheet view fields', NULL, 'MODEL', FALSE)
    ON CONFLICT DO NOTHING;

-- the date ranges, in days back from today (a negative one: all dates)
INSERT INTO PREFERENCE_DATE_RANGES (ID, DATE_RANGE) VALUES
    ('LAST_7_DAYS', 7), ('LAST_30_DAYS', 30), ('LAST_90_DAYS', 90), ('ALL_DATES', -1)
    ON CONFLICT DO NOTHING;

-- the default template (PREFERENCE_TEMPLATES 1, of every seeded user and group) gives each preference
-- a value, as reading a user's preferences needs one for each (UserPreferenceStorageManager): none
-- chosen yet, so the readers keep their own defaults (GMT, name order, the last 30 days)
INSERT INTO PREFERENCE_TEMPLATE_VALUES (PREFERENCE_TEMPLATE_ID, PREFERENCE_ID, VALUE)
    SELECT 1, ID, '<PREFERENCE PREFERENCE_ID="' || ID || '"/>' FROM PREFERENCES
    ON CONFLICT DO NOTHING;
