-- Lightboxes (misc mappings): the tables of lightbox/entity/Lightbox.hbm.xml. Lightbox ids come from
-- SYS_SEQ (LightboxStorageManager.createLightbox; the sequence is created in 70-jobs-mediaanalysis.sql).
CREATE TABLE IF NOT EXISTS LIGHTBOXES (
    LBOX_ID     BIGINT PRIMARY KEY,
    USER_ID     VARCHAR(40) NOT NULL,
    NAME        VARCHAR(255),
    DESCRIPTION VARCHAR(4000),
    UPDATE_DATE TIMESTAMP
);
CREATE INDEX IF NOT EXISTS LIGHTBOXES_USER_IDX ON LIGHTBOXES (USER_ID, NAME);

CREATE TABLE IF NOT EXISTS LIGHTBOX_ELEMENTS (
    LBOX_ID    NUMERIC(19) NOT NULL,
    ELEMENT_ID VARCHAR(40) NOT NULL,
    PRIMARY KEY (LBOX_ID, ELEMENT_ID)
);
