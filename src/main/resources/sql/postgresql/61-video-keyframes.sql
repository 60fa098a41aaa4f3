-- The keyframes of video assets (VideoKeyframeEntity, video/entity/VideoKeyframes.hbm.xml): the asset
-- (UOI_ID, as UOIS.UOI_ID), the keyframe's content object (OBJECT_ID, as OBJECTS.OBJECT_ID), its SMPTE
-- and millisecond timecodes, and the legacy thumbnail bytes that AddKeyframeBlob writes. Ids come from
-- VIDEO_KEYFRAME_ID_SEQ (VideoKeyframeEntityStorageManager.createKeyFrameEntity).
CREATE SEQUENCE IF NOT EXISTS VIDEO_KEYFRAME_ID_SEQ START WITH 1;

CREATE TABLE IF NOT EXISTS VIDEO_KEYFRAMES (
    ID         BIGINT PRIMARY KEY,
    UOI_ID     VARCHAR(40) NOT NULL,
    OBJECT_ID  VARCHAR(64),
    TIME_SMPTE VARCHAR(32),
    TIME_MSEC  INTEGER,
    THUMBNAIL  BYTEA
);
CREATE INDEX IF NOT EXISTS VIDEO_KEYFRAMES_UOI ON VIDEO_KEYFRAMES (UOI_ID, TIME_MSEC);
CREATE INDEX IF NOT EXISTS VIDEO_KEYFRAMES_OBJECT ON VIDEO_KEYFRAMES (OBJECT_ID);
