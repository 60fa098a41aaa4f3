-- YouTube export (misc mappings): the transformer instances that hold YouTube credentials
-- (export/youtube/entity/YouTube.hbm.xml).
CREATE TABLE IF NOT EXISTS OTMM_YOUTUBE_AUTH_CREDENTIALS (
    TRANSFORMER_INSTANCE_ID VARCHAR(255) PRIMARY KEY
);
