package com.eldanex.bpm;

/**
 * SKELETON-REVIEW BPMServiceFactory
 */
public interface BPMServiceFactory
{
}
