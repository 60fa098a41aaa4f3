package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessInstanceStatus
 */
public enum ProcessInstanceStatus
{
}
