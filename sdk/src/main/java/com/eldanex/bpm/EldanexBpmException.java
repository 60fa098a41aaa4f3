package com.eldanex.bpm;

/**
 * SKELETON-REVIEW EldanexBpmException
 */
public class EldanexBpmException extends com.eldanex.common.exception.BaseTeamsException
{
	private static final long serialVersionUID = 1L;
}
