package com.eldanex.search.intervalprofile;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A named list of intervals (date or numeric) used to count facet values.
 */
public class IntervalFacetProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String description;
	private Long lockingSession;

	/** Returns the id. */
	public TeamsIdentifier getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(TeamsIdentifier id) {
		this.id = id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the lockingSession. */
	public Long getLockingSession() {
		return lockingSession;
	}

	/** Sets the lockingSession. */
	public void setLockingSession(Long lockingSession) {
		this.lockingSession = lockingSession;
	}

}
