package com.eldanex.bpm;

/**
 * SKELETON-REVIEW BPMMessagePublisher
 */
public interface BPMMessagePublisher
{
}
