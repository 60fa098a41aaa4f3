package com.eldanex.server.export;

/**
 *  Export Constants is a global place where we store constants related to the
 *  Export process message attributes
 *
 */
public final  class ExportConstants
{
     /**
      * Names of attributes used to carry export data in messages; senders and receivers must use
      * the same strings.
      */
     public static final String EXPORT_LIST_MSG_ATTR_NAME = "ExportList";
     public static final String EXPORT_JOB_DATA_MSG_ATTR_NAME  = "ExportJobData";
     public static final String EXPORT_REQUEST_MSG_ATTR_NAME  = "ExportRequest";
     public static final String USER_ID_MSG_ATTR_NAME  = "UserId";

}
