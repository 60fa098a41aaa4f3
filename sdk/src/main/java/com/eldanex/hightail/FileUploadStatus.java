package com.eldanex.hightail;

/**
 * SKELETON-REVIEW FileUploadStatus
 */
public enum FileUploadStatus
{
}
