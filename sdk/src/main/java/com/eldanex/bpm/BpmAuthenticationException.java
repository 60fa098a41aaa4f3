package com.eldanex.bpm;

/**
 * SKELETON-REVIEW BpmAuthenticationException
 */
public class BpmAuthenticationException extends com.eldanex.common.exception.BaseTeamsException
{
	private static final long serialVersionUID = 1L;
}
