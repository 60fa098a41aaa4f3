/*
 * Defines four string keys, one each for an export list, export job data, an export request and a
 * login name.
 */
package com.eldanex.server.export;

public final class ExportConstants 
{

    public static final String EXPORT_LIST_MSG_ATTR_NAME = "ExportList";
    public static final String EXPORT_JOB_DATA_MSG_ATTR_NAME = "ExportJobData";
    public static final String EXPORT_REQUEST_MSG_ATTR_NAME = "ExportRequest";
    public static final String LOGIN_NAME_MSG_ATTR_NAME = "LoginName";
    
}
