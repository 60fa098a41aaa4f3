package com.eldanex.bpm;

/**
 * SKELETON-REVIEW BpmConnectionException
 */
public class BpmConnectionException extends com.eldanex.common.exception.BaseTeamsException
{
	private static final long serialVersionUID = 1L;
}
