-- Legacy video players (LegacyVideoStorageManager, LegacyVideoBean): PLAYERS lists the players that play
-- a content type (CONTENT_TYPE, read in PREF order) with the MIME type of their embedded form, the type of
-- the metafile that points them at the stream (ram, asx, smil) and their handler; MEDIA_FORMAT_PLAYERS maps
-- a media MIME type to a player for an OS (OS_ID 1 Windows, 2 Mac OS, 3 Linux; the code reserves 0 for all).
CREATE TABLE IF NOT EXISTS PLAYERS (
    PLAYER_NAME   VARCHAR(64)  NOT NULL,
    EMBED_MIME    VARCHAR(128),
    METAFILE_TYPE VARCHAR(16),
    PREF          INTEGER      NOT NULL,
    CONTENT_TYPE  VARCHAR(128) NOT NULL,
    HANDLER       VARCHAR(256),
    PRIMARY KEY (PLAYER_NAME, CONTENT_TYPE)
);

CREATE TABLE IF NOT EXISTS MEDIA_FORMAT_PLAYERS (
    MIME_TYPE   VARCHAR(128) NOT NULL,
    PLAYER_NAME VARCHAR(64)  NOT NULL,
    OS_ID       INTEGER      NOT NULL,
    PRIMARY KEY (MIME_TYPE, PLAYER_NAME, OS_ID)
);

INSERT INTO PLAYERS (PLAYER_NAME, EMBED_MIME, METAFILE_TYPE, PREF, CONTENT_TYPE, HANDLER) VALUES
    ('QuickTime', 'video/quicktime', 'qtl', 1, 'video/quicktime', NULL),
    ('RealPlayer', 'audio/x-pn-realaudio-plugin', 'ram', 1, 'application/vnd.rn-realmedia', NULL),
    ('Windows Media Player', 'application/x-mplayer2', 'asx', 1, 'video/x-ms-wmv', NULL),
    ('QuickTime', 'video/quicktime', 'qtl', 2, 'video/mp4', NULL),
    ('Windows Media Player', 'application/x-mplayer2', 'asx', 1, 'video/mp4', NULL)
ON CONFLICT DO NOTHING;

INSERT INTO MEDIA_FORMAT_PLAYERS (MIME_TYPE, PLAYER_NAME, OS_ID) VALUES
    ('video/quicktime', 'QuickTime', 1),
    ('video/quicktime', 'QuickTime', 2),
    ('video/mp4', 'QuickTime', 2),
    ('video/mp4', 'Windows Media Player', 1),
    ('video/x-ms-wmv', 'Windows Media Player', 1),
    ('application/vnd.rn-realmedia', 'RealPlayer', 1),
    ('application/vnd.rn-realmedia', 'RealPlayer', 3)
ON CONFLICT DO NOTHING;

-- Shot list editor ids (ShotListEditorBean: GetNextShotListIdTask, GetNextShotIdTask; also named by
-- GetVideoAssetsFromProxyQueueTask and UpdateVideoToProxyQueueStatusTask).
CREATE SEQUENCE IF NOT EXISTS SLE_IPV_CLIP_LIST_ID_SEQ START WITH 1;
CREATE SEQUENCE IF NOT EXISTS SLE_IPV_CLIP_ID_SEQ START WITH 1;
