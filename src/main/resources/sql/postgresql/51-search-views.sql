-- Search result sets (metadata/search helper): the rows of a search's result (DatabaseSearchPlugin,
-- SearchResultEntityStorageManager, LegacyPrepareSetForViewTask insert them; AssetEntityStorageManager
-- reads them by view id and position), and SEARCH_SEQ, the sequence of the result set ids (view ids).
CREATE SEQUENCE IF NOT EXISTS SEARCH_SEQ;

CREATE TABLE IF NOT EXISTS VIEW_ELEMENTS (
    VIEW_ID      BIGINT NOT NULL,
    ELEMENT_TYPE VARCHAR(20),
    ELEMENT_ID   VARCHAR(40) NOT NULL,
    POSITION     BIGINT NOT NULL,
    SESSION_ID   BIGINT
);
CREATE INDEX IF NOT EXISTS VIEW_ELEMENTS_VIEW_IDX ON VIEW_ELEMENTS (VIEW_ID, POSITION);
