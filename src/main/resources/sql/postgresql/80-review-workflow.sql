-- Legacy workflow (review area): what LegacyWorkflowBean's SQL reads. A project is an asset of model
-- ELDANEX.MODEL.PROJECT (CreateProjectTask) that holds its assets, and its sub-projects, by links of type
-- ELDANEX.LINKTYPE.PROJECT INCLUDES ASSET from the project (ImportIntoProjectTask): AT_PROJECT_ASSETS
-- (LegacyGetAssetProjectsTask) and AT_PARENT_PROJECTS (LegacyGetParentProjectsTask) are views of those
-- links. A comment thread is an asset of model ELDANEX.MODEL.COMMENTS (CreateThreadTask); its comments
-- and the parties on it (CommentQuery) are written by the legacy workflow client, outside this program.
CREATE OR REPLACE VIEW AT_PROJECT_ASSETS AS
    SELECT p.UOI_ID AS PROJECT_ID, p.NAME AS PROJECT_NAME, p.SYNOPSIS AS PROJECT_DESCRIPTION, l.DEST_VALUE AS ASSET_ID
    FROM TEAMS_LINKS l JOIN UOIS p ON p.UOI_ID = l.SRC_VALUE
    WHERE l.LINK_TYPE = 'ELDANEX.LINKTYPE.PROJECT INCLUDES ASSET';

CREATE OR REPLACE VIEW AT_PARENT_PROJECTS AS
    SELECT a.PROJECT_ID AS PARENT_PROJECT_ID, a.PROJECT_NAME AS PARENT_PROJECT_NAME, a.ASSET_ID AS CHILD_PROJECT_ID
    FROM AT_PROJECT_ASSETS a JOIN UOIS c ON c.UOI_ID = a.ASSET_ID
    WHERE c.META_MODEL_ID = 'ELDANEX.MODEL.PROJECT';

-- the comments of a thread (UOI_ID: the thread asset) and who wrote each (CREATE_PARTY: a participant)
CREATE TABLE IF NOT EXISTS AT_COMMENTS (
    COMMENT_ID   VARCHAR(40) PRIMARY KEY,
    UOI_ID       VARCHAR(40) NOT NULL,
    CREATE_PARTY VARCHAR(40)
);
CREATE INDEX IF NOT EXISTS AT_COMMENTS_THREAD_IDX ON AT_COMMENTS (UOI_ID);

-- the parties (participants) on a thread's access list
CREATE TABLE IF NOT EXISTS AT_THREAD_ACL (
    UOI_ID   VARCHAR(40) NOT NULL,
    PARTY_ID VARCHAR(40) NOT NULL,
    PRIMARY KEY (UOI_ID, PARTY_ID)
);
