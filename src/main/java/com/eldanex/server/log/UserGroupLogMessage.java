package com.eldanex.server.log;

import com.eldanex.common.xml.XMLUtility;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityAdministrator;
import com.eldanex.security.UserGroup;
import com.eldanex.security.UserGroupUser;
import com.eldanex.user.TeamsUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>UserGroupLogMessage</code> encapsulates the XML needed to describe entries for a
 * set of user group instances.  Clients must utilize a constructor that will configure
 * this class according to the <code>action</code> it is meant to log.
 */
@SuppressWarnings({"unchecked"})
public class UserGroupLogMessage extends BaseLogMessage {

    public static final String CREATE_USER_GROUP_ACTION = "CreateUserGroup";
    public static final String MODIFY_USER_GROUP_ACTION = "ModifyUserGroup";
    public static final String DELETE_USER_GROUP_ACTION = "DeleteUserGroup";
    public static final String ADD_USER_ACTION = "AddUser";
    public static final String REMOVE_USER_ACTION = "RemoveUser";
    public static final String ADD_ADMINISTRATOR_ACTION = "AddAdministrator";
    public static final String REMOVE_ADMINISTRATOR_ACTION = "RemoveAdministrator";

    private static final String NEWLINE           = "\n";
    private static final String THREE_SPACES      = "   ";

    private static final String  USER_GROUP_ELEMENT_START  = "<UserGroup>";
    private static final String  USER_GROUP_ELEMENT_END    = "</UserGroup>";
    private static final String  ID_ELEMENT_START          = "<Id>";
    private static final String  ID_ELEMENT_END            = "</Id>";
    private static final String  NAME_ELEMENT_START        = "<Name>";
    private static final String  NAME_ELEMENT_END          = "</Name>";
    private static final String  DESCRIPTION_ELEMENT_START = "<Description>";
    private static final String  DESCRIPTION_ELEMENT_END   = "</Description>";
    private static final String  USER_ELEMENT_START       = "<UserId>";
    private static final String  USER_ELEMENT_END         = "</UserId>";

    // Map userGroupId -> UserGroupValue
    Map userGroupMap = new HashMap();

    /**
     * Used when action is CREATE_USER_GROUP_ACTION or MODIFY_USER_GROUP_ACTION.
     * Handles the case of one group.
     * @param action an action constant
     * @param group a group assigned an id
     */
    public UserGroupLogMessage(String action, UserGroup group) {
        setAction(action);
        UserGroupValue value = new UserGroupValue(group);
        // A group with a null id is stored under a null key. HashMap permits this, but the null id
        // later goes into the Id element as "null" and fails in ServerLog when the id is bound.
        userGroupMap.put(group.getId(), value);
    }

    /**
     * Same as above, but now only an id is available.
     * @param action an action constant
     * @param userGroupId the group id
     */
    public UserGroupLogMessage(String action, TeamsNumberIdentifier userGroupId) {
        setAction(action);
        // The placeholder group has only an id, so getState writes Name and Description from a
        // null name and description.
        UserGroup group = new UserGroup();
        group.setId(userGroupId);
        UserGroupValue value = new UserGroupValue(group);
        userGroupMap.put(group.getId(), value);
    }

    /**
     * Used when action is ADD_USER_ACTION, REMOVE_USER_ACTION, ADD_ADMINISTRATOR_ACTION, or
     * REMOVE_ADMINISTRATOR_ACTION.  Handle case where one user is logged for one group.
     * @param action action constant
     * @param userId user id
     * @param userGroupId group of the user
     */
    public UserGroupLogMessage(String action, String userId, TeamsNumberIdentifier userGroupId) {
        setAction(action);
        UserGroupValue value = new UserGroupValue();
        value.getUserIds().add(userId);
        userGroupMap.put(userGroupId, value);
    }

    /**
     * Used when action is ADD_USER_ACTION, REMOVE_USER_ACTION, ADD_ADMINISTRATOR_ACTION, or 
     * REMOVE_ADMINISTRATOR_ACTION.  Handle case where a user is to be added to a 
     * set of given groups.
     * @param action action constant
     * @param user user id (user_id in teams database)
     * @param userGroupIds group ids or <code>UserGroup</code>s to which user will be added
     */
    public UserGroupLogMessage(String action, String user, List userGroupIds) {
        // List entries that are neither TeamsNumberIdentifier nor UserGroup are skipped silently.
        setAction(action);

        // get ids of groups for which logging this change
        List groupIds = new ArrayList();
        for (int i=0; i<userGroupIds.size(); i++) {
            Object obj = userGroupIds.get(i);
            if (obj instanceof TeamsNumberIdentifier) {
                groupIds.add((TeamsNumberIdentifier)obj);
            }
            else if (obj instanceof UserGroup) {
                UserGroup group = (UserGroup)obj;
                groupIds.add(group.getId());
            }
        }

        // add user to groups
        for (int i=0; i<groupIds.size(); i++) {
            Object id = groupIds.get(i);
            // Each group gets its own value holding the same single user.
            UserGroupValue value = new UserGroupValue();
            value.getUserIds().add(user);
            userGroupMap.put(id, value);
        }
    }

    /**
     * Used when action is ADD_USER_ACTION, REMOVE_USER_ACTION, ADD_ADMINISTRATOR_ACTION, or
     * REMOVE_ADMINISTRATOR_ACTION.  Handle case where list of users is added to a given group.
     * @param action action constant
     * @param users users that are added
     * @param userGroupId group to which users are added
     */
    public UserGroupLogMessage(String action, List users, TeamsNumberIdentifier userGroupId) {
        // Entries that are neither String nor TeamsUser are dropped. The kept ids go straight into
        // the value, with no copy.
        setAction(action);

        // get ids of users that will be logged
        List userIds = new ArrayList();
        for (int i=0; i<users.size(); i++) {
            Object obj = users.get(i);
            if (obj instanceof String) {
                userIds.add(obj);
            }
            else if (obj instanceof TeamsUser) {
                TeamsUser user = (TeamsUser)obj;
                userIds.add(user.getUserId());
            }
        }

        UserGroupValue value = new UserGroupValue(userIds);
        userGroupMap.put(userGroupId, value);
    }

    /**
     * Get the user groups associated with this log message.
     * @return the user group ids
     */
    public List getUserGroupIds() {
        Set keyset = userGroupMap.keySet();
        // This returns a fresh copy, so callers may modify it without affecting the map. The order
        // is not defined.
        return new ArrayList(keyset);
    }

    /**
     * Get the XML representation of a specific user group.
     * @param userGroupId the group id
     * @return the XML state
     */
    public String getState(TeamsNumberIdentifier userGroupId) {
        StringBuffer buff = new StringBuffer();

        buff.append(USER_GROUP_ELEMENT_START).append(NEWLINE);
        buff.append(THREE_SPACES).append(ID_ELEMENT_START)
            .append(userGroupId).append(ID_ELEMENT_END).append(NEWLINE);

        // append user group info
        UserGroupValue value = (UserGroupValue)userGroupMap.get(userGroupId);
        UserGroup userGroup = value.getGroup();
        if (userGroup != null) {
            // Name and Description are written only for create and modify. Any other action lists
            // only user ids, even when a group is present.
            if (CREATE_USER_GROUP_ACTION.equals(getAction()) ||
                MODIFY_USER_GROUP_ACTION.equals(getAction())) {
                buff.append(THREE_SPACES).append(NAME_ELEMENT_START)
                    .append(XMLUtility.xmlSafe(userGroup.getName())).append(NAME_ELEMENT_END).append(NEWLINE);
                buff.append(THREE_SPACES).append(DESCRIPTION_ELEMENT_START)
                    .append(XMLUtility.xmlSafe(userGroup.getDescription())).append(DESCRIPTION_ELEMENT_END).append(NEWLINE);
            }
        }

        // append user info
        List users = value.getUserIds();
        if (users != null) {
            if (users.size() > 0) {
                for (int i=0; i<users.size(); i++) {
                    // User ids are appended without XML escaping, unlike name and description. An
                    // id containing markup characters can make the document invalid for xmlType.
                    buff.append(THREE_SPACES).append(USER_ELEMENT_START)
                        .append(users.get(i)).append(USER_ELEMENT_END).append(NEWLINE);
                }
            }
        }

        buff.append(USER_GROUP_ELEMENT_END).append(NEWLINE);

        return buff.toString();
    }

    /**
     * Get a list of example user group log messages.
     * @return list example user group log messages
     */
    public static List makeExamples() {
        List list = new ArrayList();

        // Use case: ModifyUserGroup
        TeamsNumberIdentifier groupId = new TeamsNumberIdentifier(new Long(1L));
        UserGroup group = new UserGroup();
        group.setId(groupId);
        group.setName("GroupName");
        group.setDescription("GroupDescription");

        UserGroupLogMessage log = new UserGroupLogMessage(MODIFY_USER_GROUP_ACTION, group);
        list.add(log);
        // This example uses the id-only constructor to show the state written when no name or
        // description is known.
        log = new UserGroupLogMessage(MODIFY_USER_GROUP_ACTION, group.getId());
        list.add(log);

        // Use Case: add user to a user group
        UserGroupUser user = new UserGroupUser();
        user.setUserGroupId(new Long(1L));
        user.setUserId("1");

        // add one user to one group
        log = new UserGroupLogMessage(ADD_USER_ACTION, user.getUserId(), groupId);
        list.add(log);

        // add one user to a list of groups
        List groupList = new ArrayList();
        groupList.add(groupId);
        log = new UserGroupLogMessage(ADD_USER_ACTION, "userA", groupList);
        list.add(log);

        // Use Case: administrators of a user group
        SecurityAdministrator admin = new SecurityAdministrator();
        admin.setEntityId("1");
        admin.setUserId("1");

        // remove one admin from one group
        log = new UserGroupLogMessage(REMOVE_ADMINISTRATOR_ACTION, admin.getUserId(), groupId);
        list.add(log);

        // add a list of admins to a group
        List users = new ArrayList();
        users.add("userA");
        users.add("userB");
        users.add("userC");
        log = new UserGroupLogMessage(ADD_ADMINISTRATOR_ACTION, users, groupId);
        list.add(log);

        return list;
    }

    /**
     * Encapsulate information stored for a specific user group.
     * Member 1 is the <code>UserGroup</code> representing the group whose
     * information shall be logged.
     * Member 2 is a list of user ids
     * representing users to be added or removed from the group.
     */
    private class UserGroupValue {

        private UserGroup  group;
        private List    userIds = new ArrayList();

        /**
         * Default constructor.
         */
        public UserGroupValue() { }

        /**
         * Initialize member 1.
         * @param group member 1
         */
        public UserGroupValue(UserGroup group) {
            setGroup(group);
        }

        /**
         * Initialize member 2.
         * @param userIds member 2
         */
        public UserGroupValue(List userIds) {
            setUserIds(userIds);
        }

        /**
         * Get the <code>UserGroup</code> assigned to this instance.
         * @return group
         */
        public UserGroup getGroup() {
            return group;
        }

        /**
         * Set the group for this instance.
         * @param group group
         */
        public void setGroup(UserGroup group) {
            this.group = group;
        }

        /**
         * Get id list.
         * @return list of user ids
         */
        public List getUserIds() {
            return userIds;
        }

        /**
         * Set userid list.
         * @param userIds userid list
         */
        public void setUserIds(List userIds) {
            this.userIds = userIds;
        }
    }
}
