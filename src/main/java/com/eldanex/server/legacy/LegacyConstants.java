/*
 * Integer result, error and event codes held as constants in a class that cannot be subclassed.
 */
package com.eldanex.server.legacy;

public final class LegacyConstants {

    /**
     * Success is zero and the general failures are negative.
     */
    public static final int TEAMS_SUCCESS       = 0;
    public static final int FAIL                = -1;
    public static final int ASSET_UNAVAILABLE   = -2;
    

    /**
     * The hex error codes share the 0x0007 high word.
     */
    public static final int E_DELETE_UOIS_FAILED = 0x0007002A;
    public static final int E_DELETE_FAILED_UOI_PURGED = 0x0007002C;
    public static final int E_SAVE_VIDEO_LINKS = 0x0007006A;
    public static final int EVENT_TYPE_SEARCH_RESULT_DELETED = 458872;


}
