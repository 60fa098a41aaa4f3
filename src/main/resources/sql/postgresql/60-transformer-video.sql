-- Video transcoding (transformer helper): the transcode job table of video/entity/VideoTranscodeJob.hbm.xml,
-- shared with the FFmpeg transcode server, which queues jobs as QUEUED, takes them (STARTED, start time,
-- transcode server) in JOB_PRIORITY then SUBMIT_TIME order and ends them (status, end time, error).
CREATE TABLE IF NOT EXISTS OTMM_VIDEO_TRANSCODE_JOBS (
    JOB_ID                  VARCHAR(255) PRIMARY KEY,
    UOI_ID                  VARCHAR(255),
    JOB_TYPE                VARCHAR(64),
    JOB_REQUEST             TEXT,
    START_TIME              TIMESTAMP,
    SUBMIT_TIME             TIMESTAMP,
    STATUS                  VARCHAR(32),
    TRANSCODE_SERVER        VARCHAR(255),
    END_TIME                TIMESTAMP,
    ERROR_DETAIL            TEXT,
    JOB_PRIORITY            INTEGER DEFAULT 0 NOT NULL
);
CREATE INDEX IF NOT EXISTS OTMM_VIDEO_TRANSCODE_JOBS_STATUS ON OTMM_VIDEO_TRANSCODE_JOBS (STATUS, JOB_PRIORITY, SUBMIT_TIME);
CREATE INDEX IF NOT EXISTS OTMM_VIDEO_TRANSCODE_JOBS_UOI ON OTMM_VIDEO_TRANSCODE_JOBS (UOI_ID);
