package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessInstanceContext
 */
public interface ProcessInstanceContext
{
}
