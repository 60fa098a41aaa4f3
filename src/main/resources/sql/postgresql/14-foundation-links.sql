-- Links (links helper): the links between objects of Links.hbm.xml (LinkEntity), read and written by
-- LinkEntityStorageManager and by the server's own SQL (subscriptions: AssetNotificationTaskHelper,
-- LegacyIsSubscribedTask, CollectionStorageManager; project members: ParticipantTaskHelper; video
-- clips: AssetEntityStorageManager). A link goes from a source (SRC_VALUE: a participant, a project, an
-- asset) to a destination (DEST_VALUE: an asset, a collection, a participant) and is of one link type
-- (LINK_TYPE: a link type code such as USR-AST, USR-CST, PRJ-USR, PRJ-OWN); LATEST_VERSION says whether
-- it follows the latest version of the destination, SEQ_NUM its place among the source's links.
-- The link types (LinkTypeEntity, LinkTypeEntityStorageManager) are in TEAMS_LINK_TYPES; the link types
-- the server itself makes links of (com.eldanex.links.LinkTypeConstants) are given below.
-- AT_LATEST_UOI, the latest version of each asset version, is a view over UOIS: 31-links-latest-uoi.sql.
CREATE TABLE IF NOT EXISTS TEAMS_LINK_TYPES (
    LINK_TYPE            VARCHAR(255) PRIMARY KEY,
    NAME                 VARCHAR(255) NOT NULL,
    DESCRIPTION          VARCHAR(1000),
    STATUS               VARCHAR(40),
    COPY_ON_CHECKIN      CHAR(1) DEFAULT 'N' NOT NULL,
    RECIPROCAL_LINK_TYPE VARCHAR(255),
    LATEST_VERSION       CHAR(1) DEFAULT 'N' NOT NULL,
    IS_EDITABLE          CHAR(1) DEFAULT 'Y' NOT NULL
);

CREATE TABLE IF NOT EXISTS TEAMS_LINKS (
    SRC_VALUE      VARCHAR(255) NOT NULL,
    DEST_VALUE     VARCHAR(255) NOT NULL,
    LINK_TYPE      VARCHAR(255) NOT NULL,
    LATEST_VERSION CHAR(1) DEFAULT 'N' NOT NULL,
    SEQ_NUM        INTEGER DEFAULT 0 NOT NULL,
    PRIMARY KEY (SRC_VALUE, DEST_VALUE, LINK_TYPE)
);
CREATE INDEX IF NOT EXISTS TEAMS_LINKS_DEST_IDX ON TEAMS_LINKS (DEST_VALUE, LINK_TYPE);
CREATE INDEX IF NOT EXISTS TEAMS_LINKS_TYPE_IDX ON TEAMS_LINKS (LINK_TYPE, SRC_VALUE);

-- subscriptions follow the latest version of the asset (SubscribeAssetTask)
INSERT INTO TEAMS_LINK_TYPES (LINK_TYPE, NAME, DESCRIPTION, COPY_ON_CHECKIN, RECIPROCAL_LINK_TYPE, LATEST_VERSION, IS_EDITABLE) VALUES
    ('USR-AST', 'User subscribed', 'A user subscribed to an asset', 'N', NULL, 'Y', 'N'),
    ('USR-CST', 'User collection subscribed', 'A user subscribed to a collection', 'N', NULL, 'N', 'N'),
    ('PRJ-USR', 'Project has participant', 'A participant of a project', 'N', NULL, 'N', 'N'),
    ('PRJ-OWN', 'Project owned by', 'The owner of a project', 'N', 'ELDANEX.LINKTYPE.PROJECT OWNER OF', 'N', 'N'),
    ('ELDANEX.LINKTYPE.PROJECT OWNER OF', 'Project owner of', 'A project the participant owns', 'N', 'PRJ-OWN', 'N', 'N'),
    ('ELDANEX.LINKTYPE.PROJECT INCLUDES ASSET', 'Project includes asset', 'An asset of a project', 'N', NULL, 'N', 'N'),
    ('ELDANEX.LINKTYPE.PROJECT SUBSCRIBED', 'Project subscribed', 'A user subscribed to a project', 'N', NULL, 'N', 'N'),
    ('ELDANEX.LINKTYPE.HAS VIDEO CLIPS', 'Has video clips', 'The clips of a video', 'N', 'ELDANEX.LINKTYPE.BELONGS TO VIDEO', 'N', 'N'),
    ('ELDANEX.LINKTYPE.BELONGS TO VIDEO', 'Belongs to video', 'The video a clip was cut from', 'N', 'ELDANEX.LINKTYPE.HAS VIDEO CLIPS', 'N', 'N'),
    ('ELDANEX.LINKTYPE.DERIVATIVE', 'Derivative', 'An asset derived from this asset', 'N', 'ELDANEX.LINKTYPE.DERIVATIVE OF', 'N', 'N'),
    ('ELDANEX.LINKTYPE.DERIVATIVE OF', 'Derivative of', 'The asset this asset was derived from', 'N', 'ELDANEX.LINKTYPE.DERIVATIVE', 'N', 'N'),
    ('ELDANEX.LINKTYPE.POSSIBLE DUPLICATES', 'Possible duplicates', 'Assets that may be duplicates of this asset', 'N', NULL, 'N', 'N'),
    ('ELDANEX.LINKTYPE.NEW POSSIBLE DUPLICATES', 'New possible duplicates', 'Newly found possible duplicates of this asset', 'N', NULL, 'N', 'N')
    ON CONFLICT DO NOTHING;
