/*
 * Defines string keys that name error messages for shared-asset uploads, YouTube uploads and
 * YouTube properties files, held as public static fields.
 */
package com.eldanex.server.common;

public class MessageKeyCatalog
{
    public static String SHARE_ASSET_UPLOAD_FAIL = "message.error.share.asset.upload.fail";
    public static String YOUTUBE_UPLOAD_FAIL = "message.error.youTube.upload.fail";
    public static String READING_YOUTUBE_ASSET_PROPERTIES_FILE_FAILED = "message.error.reading.youtube.assets.properties.file.failed";
    
    /**
     * Unlike the three keys above, this one is final, so code cannot reassign it at run time.
     */
    public static final String MESSAGE_ERROR_CREATE_YOUTUBE_PROPERTIES_FILE_FAILED_KEY = "message.error.create-youtube-properties-file.failed";
}
