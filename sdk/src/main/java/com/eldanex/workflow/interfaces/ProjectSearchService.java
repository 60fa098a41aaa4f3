/*
 * Declares four project searches that are reached remotely. Each takes an array of project
 * identifiers and a session, and each returns a SearchResultSummary.
 */
package com.eldanex.workflow.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.workflow.ProjectIdentifier;

/**
 * The remote business interface of ProjectSearchBean.
 */
public interface ProjectSearchService
{
	SearchResultSummary runActiveProjectsSearch( ProjectIdentifier[] p_projectIds, SecuritySession p_session) throws BaseTeamsException;

	SearchResultSummary runProjectsSearch( ProjectIdentifier[] p_projectIds, SecuritySession p_session) throws BaseTeamsException;

	/**
	 * pNumDays and the participant id are passed along with the project ids; the completed-tasks
	 * search below takes the same arguments.
	 */
	SearchResultSummary runUpcomingTasksProjectsSearch( ProjectIdentifier[] p_projectIds, int pNumDays, TeamsIdentifier pCurrentParticipantId, SecuritySession p_session) throws BaseTeamsException;

	SearchResultSummary runCompletedTasksProjectsSearch( ProjectIdentifier[] p_projectIds, int pNumDays, TeamsIdentifier pCurrentParticipantId, SecuritySession p_session) throws BaseTeamsException;

}
