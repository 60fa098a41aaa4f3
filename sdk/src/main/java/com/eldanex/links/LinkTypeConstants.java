package com.eldanex.links;

import java.io.Serializable;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Ids of the link types the server itself creates and follows (subscriptions, projects, video clips,
 * derivatives, possible duplicates). Where the server's own SQL names a link type by its code (USR-AST,
 * USR-CST, PRJ-USR, PRJ-OWN), the constant holds that code.
 */
public class LinkTypeConstants implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final TeamsIdentifier BELONGS_TO_VIDEO_LINK_TYPE_ID = new TeamsIdentifier("ELDANEX.LINKTYPE.BELONGS TO VIDEO");

	public static final TeamsIdentifier DERIVATIVE_LINK_TYPE_ID = new TeamsIdentifier("ELDANEX.LINKTYPE.DERIVATIVE");

	public static final TeamsIdentifier DERIVATIVE_OF_LINK_TYPE_ID = new TeamsIdentifier("ELDANEX.LINKTYPE.DERIVATIVE OF");

	public static final TeamsIdentifier HAS_VIDEO_CLIPS_LINK_TYPE_ID = new TeamsIdentifier("ELDANEX.LINKTYPE.HAS VIDEO CLIPS");

	public static final TeamsIdentifier NEW_POSSIBLE_DUPLICATES_LINK_TYPE_ID = new TeamsIdentifier("ELDANEX.LINKTYPE.NEW POSSIBLE DUPLICATES");

	public static final TeamsIdentifier POSSIBLE_DUPLICATES_LINK_TYPE_ID = new TeamsIdentifier("ELDANEX.LINKTYPE.POSSIBLE DUPLICATES");

	public static final TeamsIdentifier PROJECT_HAS_PARTICIPANT_OF_LINK_TYPE_ID = new TeamsIdentifier("PRJ-USR");

	public static final TeamsIdentifier PROJECT_INCLUDES_ASSET_LINK_TYPE_ID = new TeamsIdentifier("ELDANEX.LINKTYPE.PROJECT INCLUDES ASSET");

	public static final TeamsIdentifier PROJECT_OWNED_BY_LINK_TYPE_ID = new TeamsIdentifier("PRJ-OWN");

	public static final TeamsIdentifier PROJECT_OWNER_OF_LINK_TYPE_ID = new TeamsIdentifier("ELDANEX.LINKTYPE.PROJECT OWNER OF");

	public static final TeamsIdentifier PROJECT_SUBSCRIBED_LINK_TYPE_ID = new TeamsIdentifier("ELDANEX.LINKTYPE.PROJECT SUBSCRIBED");

	public static final TeamsIdentifier USER_COLLECTION_SUBSCRIBED_LINK_TYPE_ID = new TeamsIdentifier("USR-CST");

	public static final TeamsIdentifier USER_SUBSCRIBED_LINK_TYPE_ID = new TeamsIdentifier("USR-AST");
}
