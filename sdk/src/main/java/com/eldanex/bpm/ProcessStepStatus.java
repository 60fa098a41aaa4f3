package com.eldanex.bpm;

/**
 * SKELETON-REVIEW ProcessStepStatus
 */
public enum ProcessStepStatus
{
}
