package com.eldanex.links;

import java.io.Serializable;

/**
 * The link type constants of com.eldanex.links (the members its callers use).
 */
public class LinkTypeConstants implements Serializable
{
	private static final long serialVersionUID = 1L;


	public static final String USER_COLLECTION_SUBSCRIBED_LINK_TYPE_ID = "USER_COLLECTION_SUBSCRIBED_LINK_TYPE_ID";

	public static final String PROJECT_INCLUDES_ASSET_LINK_TYPE_ID = "PROJECT_INCLUDES_ASSET_LINK_TYPE_ID";

	public static final String PROJECT_HAS_PARTICIPANT_OF_LINK_TYPE_ID = "PROJECT_HAS_PARTICIPANT_OF_LINK_TYPE_ID";

	public static final String USER_SUBSCRIBED_LINK_TYPE_ID = "USER_SUBSCRIBED_LINK_TYPE_ID";

	public static final String BELONGS_TO_VIDEO_LINK_TYPE_ID = "BELONGS_TO_VIDEO_LINK_TYPE_ID";

	public static final String PROJECT_SUBSCRIBED_LINK_TYPE_ID = "PROJECT_SUBSCRIBED_LINK_TYPE_ID";

	public static final String PROJECT_OWNED_BY_LINK_TYPE_ID = "PROJECT_OWNED_BY_LINK_TYPE_ID";

	public static final String PROJECT_OWNER_OF_LINK_TYPE_ID = "PROJECT_OWNER_OF_LINK_TYPE_ID";

	public static final String HAS_VIDEO_CLIPS_LINK_TYPE_ID = "HAS_VIDEO_CLIPS_LINK_TYPE_ID";

	public static final String NEW_POSSIBLE_DUPLICATES_LINK_TYPE_ID = "NEW_POSSIBLE_DUPLICATES_LINK_TYPE_ID";

	public static final String POSSIBLE_DUPLICATES_LINK_TYPE_ID = "POSSIBLE_DUPLICATES_LINK_TYPE_ID";

	public static final String DERIVATIVE_LINK_TYPE_ID = "DERIVATIVE_LINK_TYPE_ID";

	public static final String DERIVATIVE_OF_LINK_TYPE_ID = "DERIVATIVE_OF_LINK_TYPE_ID";

}
