/*
 * Holds message keys for error reporting as plain string constants.
 */
package com.eldanex.server.common;

public class MessageKeyCatalog {
    public static String SHARE_ASSET_UPLOAD_FAIL = "message.error.share.asset.upload.fail";
}
