package com.eldanex.search.intervalprofile;

import java.io.Serializable;

/**
 * Constants of interval facet profiles.
 */
public class IntervalProfileConstants implements Serializable {

	private static final long serialVersionUID = 1L;

/** Which kinds of profiles a retrieval returns. */
public enum PROFILE_TYPES {
	ALL, DATE, NUMERIC
}
}
