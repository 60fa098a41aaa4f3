package com.eldanex.bpm;

/**
 * SKELETON-REVIEW BPMServicePlugin
 */
public interface BPMServicePlugin
{
}
