/*
 * Gathers fixed string names for reading and writing container-type XML, so parsing and writing
 * code share one spelling of each name. All values are public constants, and changing one changes
 * the name matched for every user at once. Most of the values are capitalized names that match the
 * constant names. The last value is a message key in dotted lowercase form instead.
 */
package com.eldanex.server.tools.admin.container;

public class ContainerTypeXMLConstants
{
    public static final String CONTAINER_TYPES = "ContainerTypes";
    public static final String CONTAINER_TYPE = "ContainerType";
    public static final String ID = "ID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String MODEL_IDENTIFIER = "ModelIdentifier";
    public static final String THUMBNAIL_FILEPATH = "ThumbnailFilePath";
    public static final String PREVIEW_FILEPATH = "PreviewFilePath";
    public static final String IS_ACTIVE = "IsActive";
    public static final String RESTRICTED_TO_HAVE_SINGLE_PARENT = "RestrictedToHaveSingleParent";
    public static final String IS_ROOT = "IsRoot";
    public static final String ARE_CONTAINER_CHILDREN_RESTRICTED = "AreContainerChildrenRestricted";
    public static final String CAN_CONTAIN_ASSETS = "CanContainAssets";
    public static final String LIST_OF_ALLOWED_CHILDTYPES = "ListOfAllowedChildTypes";
    public static final String ALLOWED_CHILDTYPE = "AllowedChildType";
    public static final String ALL_LEVEL_INHERITANCE = "AllLevelInheritance";
    public static final String ONE_LEVEL_INHERITANCE = "OneLevelInheritance";
    public static final String TEAMS_IDENTIFER = "TeamsIdentifier";
    public static final String ARE_USER_GROUP_RESTRICTED = "AreUserGroupsRestricted";
    public static final String LIST_OF_ALLOWABLE_USER_GROUPS = "ListOfAllowableUserGroups";
    public static final String ALLOWABLE_USER_GROUP_ID = "AllowableUserGroupID";
    
    /**
     * This value is a dotted message key, not a capitalized XML name like the others.
     */
    public static final String MESSAGE_ERROR_UNSUPPORTED_PARSER_KEY = "message.error.xml.asset.unsupported-parser";
}
