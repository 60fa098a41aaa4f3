package com.eldanex.bpm;

/**
 * Publisher of BPM job messages; it declares nothing (only the 003_com copies of ProcessImportJobTask and
 * ExportMessageBean, which are not built, call its sendCompleteJobMessage).
 */
public interface BPMMessagePublisher
{
}
