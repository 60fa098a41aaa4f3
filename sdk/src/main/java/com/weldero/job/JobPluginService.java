package com.weldero.job;

/**
 * JobPluginService contract of the job area, with the methods its callers use.
 */
public interface JobPluginService {


}
