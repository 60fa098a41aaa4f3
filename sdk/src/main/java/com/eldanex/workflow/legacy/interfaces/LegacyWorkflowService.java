/*
 * Declares six remote legacy-workflow operations. They take identifiers as plain strings and
 * return types from the evsara.workflow package, arrays or a boolean.
 */
package com.eldanex.workflow.legacy.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import evsara.workflow.ParticipantEntry;
import evsara.workflow.ProjectResultSet;

/**
 * The remote business interface of LegacyWorkflowBean.
 */
public interface LegacyWorkflowService
{
	/**
	 * A template is fetched by name and comes back as raw bytes.
	 */
	byte[] getWorkflowTemplate(String templateName, SecuritySession session) throws BaseTeamsException;

	String [] getWorkflowTemplateList(SecuritySession session) throws BaseTeamsException;

	ParticipantEntry[] getParticipantEntries(String topicId, SecuritySession session) throws BaseTeamsException;

	/**
	 * getParentProjects and getAssetProjects both return a ProjectResultSet, the first for a
	 * project id and the second for an asset id.
	 */
	ProjectResultSet getParentProjects(String projectId, SecuritySession session) throws BaseTeamsException;

	ProjectResultSet getAssetProjects(String assetId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Answers yes or no for one participant id and one asset id.
	 */
	boolean isSubscribed(String participantId, String assetId, SecuritySession session) throws BaseTeamsException;

}
