-- The FFmpeg transcoder's settings (FFMpegUtil.isTranscoderRunningLocally): VIDEO/TRANSCODE/TRANSCODE_HOST
-- localhost runs the transcode job processor inside the server (VideoTranscodeJobProcessingMessageBean),
-- on the server's datasource; any other host leaves the jobs to an FFmpegServer of its own.
INSERT INTO SYSTEM_SETTINGS_GROUP (ID, NAME, DESCRIPTION, IS_READONLY) VALUES
    (62, 'Video', 'Video transcoding settings', 'N') ON CONFLICT DO NOTHING;
INSERT INTO SYSTEM_SETTINGS_COMPONENT (ID, GROUP_ID, COMPONENT, KEY_NAME, DESCRIPTION, IS_READONLY) VALUES
    (62, 62, 'VIDEO', 'TRANSCODE', 'Video transcoder settings', 'N') ON CONFLICT DO NOTHING;
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION, IS_READONLY) VALUES
    (620, 62, 'TRANSCODE_HOST', 'localhost', 'STRING', 'Host of the FFmpeg transcoder (localhost: inside the server)', 'N')
    ON CONFLICT DO NOTHING;
-- The video transcode service (TranscodeService.getTranscodeClass) and the ffmpeg options of the transcode job
-- that RolloverTransformer names (VIDEO_TRANSCODE_JOB; the service reads VIDEO/TRANSCODE/<transcode job>).
INSERT INTO SYSTEM_SETTINGS (ID, COMPONENT_ID, NAME, VALUE, DATA_TYPE, DESCRIPTION, IS_READONLY) VALUES
    (621, 62, 'VIDEO_TRANSCODE_CLASS', 'com.eldanex.server.video.transcode.FFmpegVideoTranscodeServices', 'STRING', 'Video transcode service', 'N'),
    (622, 62, 'VIDEO_TRANSCODE_JOB', '-y -v error -i OTMM__INPUT__FILE OTMM__OUTPUT__FILE.mp4', 'STRING', 'ffmpeg options of the video transcode job', 'N')
    ON CONFLICT DO NOTHING;
