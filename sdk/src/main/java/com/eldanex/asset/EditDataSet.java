package com.eldanex.asset;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * The changes of an edit of assets: the security policies and categories to append, remove or
 * replace (the subclasses add what else they change).
 */
public class EditDataSet implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** How a section's values are applied to the assets. */
	public static enum EDIT_MODE { APPEND, REMOVE, REPLACE }

	/** A section of an edit: how its values are applied. */
	public static class Section implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private EDIT_MODE editMode = EDIT_MODE.APPEND;

		public EDIT_MODE getEditMode()
		{
			return editMode;
		}

		public void setEditMode(EDIT_MODE editMode)
		{
			this.editMode = editMode;
		}
	}

	/** The categories (vocabulary terms) to apply. */
	public static class CategorySection extends Section
	{
		private static final long serialVersionUID = 1L;

		private TeamsIdentifier[] termIds;

		public CategorySection()
		{
		}

		public TeamsIdentifier[] getTermIds()
		{
			return termIds;
		}

		public void setTermIds(TeamsIdentifier[] termIds)
		{
			this.termIds = termIds;
		}
	}

	/** The security policies to apply. */
	public static class SecurityPolicySection extends Section
	{
		private static final long serialVersionUID = 1L;

		private TeamsNumberIdentifier[] securityPolicyIds;

		public SecurityPolicySection()
		{
		}

		public TeamsNumberIdentifier[] getSecurityPolicyIds()
		{
			return securityPolicyIds;
		}

		public void setSecurityPolicyIds(TeamsNumberIdentifier[] securityPolicyIds)
		{
			this.securityPolicyIds = securityPolicyIds;
		}
	}

	private SecurityPolicySection securityPolicies;
	private CategorySection categories;

	public SecurityPolicySection getSecurityPolicies()
	{
		return securityPolicies;
	}

	public void setSecurityPolicies(SecurityPolicySection securityPolicies)
	{
		this.securityPolicies = securityPolicies;
	}

	public CategorySection getCategories()
	{
		return categories;
	}

	public void setCategories(CategorySection categories)
	{
		this.categories = categories;
	}
}
