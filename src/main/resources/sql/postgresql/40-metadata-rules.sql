-- Rules (metadata helper): table of Rule.hbm.xml; RULE_FILE_LOCATION is the rule (drl) file that
-- the rule engine loads, RULE_TYPE groups the rules a validation runs (e.g. metadata rules).
CREATE TABLE IF NOT EXISTS RULES (
    RULE_ID            VARCHAR(255) PRIMARY KEY,
    RULE_NAME          VARCHAR(255) NOT NULL,
    RULE_TYPE          VARCHAR(64) NOT NULL,
    RULE_FILE_LOCATION VARCHAR(1000),
    DESCRIPTION        VARCHAR(4000),
    UNIQUE (RULE_NAME, RULE_TYPE)
);
