/*
 * Serializable set of projects held as three arrays, where index i of each belongs to the same
 * project.
 */
package evsara.workflow;

import java.io.Serializable;

/**
 * Legacy workflow projects as parallel arrays of names, ids and descriptions.
 */
public class ProjectResultSet implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String[] projectNames;
	private String[] projectIds;
	private String[] projectDescriptions;

	public ProjectResultSet()
	{
	}

	/**
	 * Stores the arrays as given, without copying them or checking their lengths.
	 */
	public ProjectResultSet(String[] projectNames, String[] projectIds, String[] projectDescriptions)
	{
		this.projectNames = projectNames;
		this.projectIds = projectIds;
		this.projectDescriptions = projectDescriptions;
	}

	/**
	 * @return the number of projects
	 */
	public int size()
	{
		// Counts by projectIds only, and a null array gives 0. Name and description lengths are
		// not checked, so ids of length 3 with names of length 2 still give 3.
		return projectIds == null ? 0 : projectIds.length;
	}

	public String[] getProjectNames()
	{
		return projectNames;
	}

	public void setProjectNames(String[] projectNames)
	{
		this.projectNames = projectNames;
	}

	public String[] getProjectIds()
	{
		return projectIds;
	}

	public void setProjectIds(String[] projectIds)
	{
		this.projectIds = projectIds;
	}

	public String[] getProjectDescriptions()
	{
		return projectDescriptions;
	}

	public void setProjectDescriptions(String[] projectDescriptions)
	{
		this.projectDescriptions = projectDescriptions;
	}
}
