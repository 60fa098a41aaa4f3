/*
 * Declares three remote workflow operations. Each takes the session last and may throw
 * BaseTeamsException.
 */
package com.eldanex.workflow.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.workflow.ProjectIdentifier;
import java.util.Collection;

/**
 * The remote business interface of WorkflowBean.
 */
public interface WorkflowService
{
	/**
	 * Takes a name and a collection of policy ids, and returns the new project's
	 * ProjectIdentifier.
	 */
	ProjectIdentifier createProject(String projectName, Collection<TeamsNumberIdentifier> securityPolicyIds, SecuritySession p_session) throws BaseTeamsException;

	AssetIdentifier createEmptyThread(SecuritySession p_session) throws BaseTeamsException;

	/**
	 * Returns a primitive long; the sequence is chosen by its name.
	 */
	long generateWorkflowIdFromSequence(String sequenceName, SecuritySession p_session) throws BaseTeamsException;

}
