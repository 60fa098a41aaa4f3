-- Announcements (foundation): the table of Announcements.hbm.xml, read and written by
-- SystemStorageManager; ids come from sys_seq (10-foundation-settings.sql).
CREATE TABLE IF NOT EXISTS ANNOUNCEMENTS (
    ID         BIGINT PRIMARY KEY,
    MESSAGE    VARCHAR(4000) NOT NULL,
    START_TIME TIMESTAMP NOT NULL,
    END_TIME   TIMESTAMP NOT NULL
);
