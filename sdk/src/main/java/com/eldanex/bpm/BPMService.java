package com.eldanex.bpm;

/**
 * SKELETON-REVIEW BPMService
 */
public interface BPMService
{
}
