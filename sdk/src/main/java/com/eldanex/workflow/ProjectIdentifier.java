package com.eldanex.workflow;

/**
 * SKELETON-REVIEW ProjectIdentifier
 */
public class ProjectIdentifier implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
