/*
 * Declares a single remote operation that assigns security policies to projects.
 */
package com.eldanex.workflow.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;

/**
 * The remote business interface of ProjectSecurityBean.
 */
public interface ProjectSecurityService
{
	/**
	 * The boolean chooses whether the given policies replace every existing policy on the
	 * projects.
	 */
	void assignSecurityPoliciesToProjects( TeamsIdentifier[] p_projectIds, TeamsNumberIdentifier[] p_policyIds, boolean p_replaceAllExistingPolicies, SecuritySession p_session ) throws BaseTeamsException;

}
