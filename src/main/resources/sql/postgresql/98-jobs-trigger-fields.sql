-- Jobs: the trigger field that $TEAMS_HOME/data/trigger/fieldmappings.xml maps to a job (TriggerFieldMessageBean): a
-- saved change of an asset's orientation is published to the trigger-field-content topic (SaveMetadataTask,
-- PublishTriggerFieldMessageTask). After the seed fields (95-seed-models-fields.sql).
UPDATE METADATA_FIELDS SET IS_TRIGGER_FIELD = 'Y' WHERE FIELD_ID = 'ELDANEX.FIELD.ORIENTATION';
