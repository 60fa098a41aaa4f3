-- OBJECT_STACKS, as the code's SQL names it (ContentInfoEntityStorageManager: setFullTextContent locks
-- and updates a content object's TEXT_CONTENT by OBJECT_ID, getFullTextContent joins it to
-- UOIS.MASTER_OBJ_ID; the document content search scope of 97-seed-lookups.sql): the content objects
-- are the rows of CONTENT_INFOS (30-asset-content.sql), which keep their full text; the view makes a
-- row for every content object, as the lock expects, and takes the update.
ALTER TABLE CONTENT_INFOS ADD COLUMN IF NOT EXISTS TEXT_CONTENT TEXT;
CREATE OR REPLACE VIEW OBJECT_STACKS AS SELECT CONTENT_ID AS OBJECT_ID, TEXT_CONTENT FROM CONTENT_INFOS;
