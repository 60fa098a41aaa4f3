/*
 * Reads and writes user records and the rows tied to them (group memberships, candidate
 * administrator entries, client sessions, participant data) through a Hibernate session and a JDBC
 * connection, both taken from the StorageContext that each call receives. One shared instance
 * holds no per-call state. Callers supply the context and a SecuritySession, and the permission
 * checks in createUser and updateUser read that session. The search methods turn a UserCriteria
 * into Hibernate criteria, run the query, then merge the result with the members of a requested
 * user group using AND or OR. Queued writes reach the database when a method flushes the session,
 * and Hibernate and SQL failures are rethrown as BaseTeamsException through the throw helpers near
 * the end.
 */
package com.eldanex.server.user.entity;

import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.sql.SqlUtil;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.AdministratorCriteria;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.log.ServerLog;
import com.eldanex.server.log.UserGroupLogMessage;
import com.eldanex.server.preference.entity.PreferenceTemplateEntity;
import com.eldanex.server.preference.entity.UserP13NEntity;
import com.eldanex.server.role.entity.FETRoleMapping;
import com.eldanex.server.role.entity.FETRoleMappingStorageManager;
import com.eldanex.server.role.entity.RoleEntity;
import com.eldanex.server.role.entity.RoleStorageManager;
import com.eldanex.server.security.entity.SecurityCandidateAdministratorEntity;
import com.eldanex.server.security.entity.SecurityPolicyEntity;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.security.entity.UserGroupEntity;
import com.eldanex.server.security.entity.UserGroupUserEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.usertype.entity.UserTypeStorageManager;
import com.eldanex.user.ClientSession;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserConstants;
import com.eldanex.user.UserDepartment;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.UserProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.PersistenceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * This class is responsible for the management of
 * the users entity objects.
 *
 */
public final class UserStorageManager
{
    //===========================================================
    // Private Variables
    //
    private static final Log log = LogFactory.getLog(UserStorageManager.class);
    /**
     * Role id of a system administrator. createUser compares the parsed role id of a new user
     * against it, so only a system administrator can create another one.
     */
    private static final long ADMINISTRATOR_ROLE_ID = 1;
    /**
     * Id of the base user group, kept as a string and parsed to Long wherever it is compared or
     * stored. createUser adds every new user to it, and updateUser keeps it in every selection.
     */
    private static final String BASE_GROUP_ID = "1";
    /**
     * Built eagerly. The class has no instance fields, so this one object can serve every caller;
     * all state comes in through StorageContext and SecuritySession.
     */
    private static final UserStorageManager _instance = new UserStorageManager();

    /**
     * Names of queries declared in the Hibernate mapping and looked up with getNamedQuery. A name
     * that does not match a declared query fails at the lookup, when the method runs.
     */
    private static final String GET_ADMIN_USERS =
            "com.eldanex.server.user.entity.UserStorageManager.GET_ADMIN_USERS";

    private static final String GET_USERS_WHO_ARE_NOT_SYS_ADMIN =
            "com.eldanex.server.user.entity.UserStorageManager.GET_USERS_WHO_ARE_NOT_SYS_ADMIN";

    /**
     * Case-sensitive and case-ignoring variants. isCaseSensitiveLoginNamesAllowed decides which
     * one runs; the domain queries below come in the same pair.
     */
    private static final String GET_TEAMS_USERS_BY_LOGIN_NAME =
            "com.eldanex.server.user.entity.UserStorageManager.GET_TEAMS_USERS_BY_LOGIN_NAME";

    private static final String GET_TEAMS_USERS_BY_LOGIN_NAME_CASE_IGNORED =
            "com.eldanex.server.user.entity.UserStorageManager.GET_TEAMS_USERS_BY_LOGIN_NAME_CASE_IGNORED";


    private static final String GET_USERS_BY_EMAIL_ADDRESS =
            "com.eldanex.server.user.entity.UserStorageManager.GET_USERS_BY_EMAIL_ADDRESS";

    private static final String GET_USER_DOMAIN_BY_LOGIN_NAME =
            "com.eldanex.server.user.entity.UserStorageManager.GET_USERS_DOMAIN";

    private static final String GET_USER_DOMAIN_BY_LOGIN_NAME_CASE_IGNORED =
            "com.eldanex.server.user.entity.UserStorageManager.GET_USERS_DOMAIN_LOGIN_NAME_CASE_IGNORED";

    /**
     * Native SQL. {ug.*} and {ug} are placeholders that Hibernate expands to the user_groups
     * columns once addEntity binds the alias ug to UserGroupEntity. This variant keeps only the
     * user's groups of one ownership type.
     */
    private static final String GET_USER_USERGROUPS_BY_OWNERSHIP_TYPE =
        "select {ug.*} from user_groups {ug}, user_group_users ugu where ugu.user_id = :userId and ugu.user_group_id = ug.id and ug.ownership_type = :ownershipType";

    /**
     * Same join, narrowed further to the group ids bound as a list to userGroupIds.
     */
    private static final String GET_USER_USERGROUPS_BY_OWNERSHIP_TYPE_AND_USER_GROUP_IDS =
        "select {ug.*} from user_groups {ug}, user_group_users ugu where ugu.user_id = :userId and ugu.user_group_id = ug.id and ug.ownership_type = :ownershipType and ugu.user_group_id in (:userGroupIds)";

    /**
     * No filter beyond membership: every group the user belongs to.
     */
    private static final String GET_ALL_USER_USERGROUPS =
        "select {ug.*} from user_groups {ug}, user_group_users ugu where ugu.user_id = :userId and ugu.user_group_id = ug.id";

    /**
     * Membership limited to the given group ids, whatever their ownership type.
     */
    private static final String GET_USER_USERGROUPS_BY_USER_GROUP_IDS =
        "select {ug.*} from user_groups {ug}, user_group_users ugu where ugu.user_id = :userId and ugu.user_group_id = ug.id and ugu.user_group_id in (:userGroupIds)";



    private static final String GET_USER_BY_PARTICIPANT_ID_QUERY =
            "com.eldanex.server.user.entity.UserStorageManager.GET_USER_BY_PARTICIPANT_ID";

    /**
     * Named bulk deletes used by deleteUserFromAllNonSystemUserGroups. The non-admin variant also
     * takes the logged-in user id.
     */
    private static final String DELETE_USER_FROM_NON_SYSTEM_GROUPS_QUERY =
            "com.eldanex.server.user.entity.UserStorageManager.DELETE_USER_FROM_NON_SYSTEM_GROUPS";

    private static final String DELETE_USER_FROM_NON_SYSTEM_GROUPS_QUERY_NON_ADMIN =
            "com.eldanex.server.user.entity.UserStorageManager.DELETE_USER_FROM_NON_SYSTEM_GROUPS_NON_ADMIN";

    /* do not use hibernate for the following queries */
    private static final String USER_EXISTS_SQL =
            "select count(1) from users where user_id = ? and is_disabled = ?";

    /**
     * Plain JDBC counts. The callers treat the user as existing only when the count is exactly
     * one.
     */
    private static final String VALIDATE_USER_SQL =
            "select count(1) from users where login_id = ? and is_disabled = ?";

    /**
     * Database sequence that getUserId reads to number new users.
     */
    private static final String USER_SEQUENCE = "user_seq";


    /**
     * Named count queries read by retrieveUserTypeToCountMap. Each must return a list whose first
     * element is a numeric count.
     */
    private static final String GET_ENABLED_STANDARD_USER_COUNT =
            "com.eldanex.server.user.entity.UserStorageManager.GET_ENABLED_STANDARD_USERS";

    private static final String GET_ENABLED_READONLY_USER_COUNT =
            "com.eldanex.server.user.entity.UserStorageManager.GET_ENABLED_READONLY_USERS";

    private static final String GET_DISABLED_STANDARD_USER_COUNT =
            "com.eldanex.server.user.entity.UserStorageManager.GET_DISABLED_STANDARD_USERS";

    private static final String GET_DISABLED_READONLY_USER_COUNT =
            "com.eldanex.server.user.entity.UserStorageManager.GET_DISABLED_READONLY_USERS";


    /**
     * Parameter names that the login-name and email named queries declare.
     */
    private static final String LOGIN_NAME_LIST = "loginNameList";

    private static final String EMAIL_ADDRESS = "emailAddress";

    /**
     * Constructor made private.
     */
    private UserStorageManager()
    {
        super();
    }

    /** Retrieve Instance of class */
    public static final UserStorageManager getInstance()
    {
        return _instance;
    }

    /**
     * The class uses hibernate to retrieve all the UserDepartments
     * that are stored for users in the system..
     */
    public UserDepartment[] retrieveUserDepartments(StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>RetrieveUserDepartments");

        final Session hibersession = context.getHibernateSession();
        // An unrestricted criteria query, so every stored department row is returned, in database
        // order. An empty table yields an empty array.
        Criteria criteria = hibersession.createCriteria(UserDepartmentEntity.class);
        UserDepartment[] userDepts = null;
        try{
            List depts = criteria.list();
            userDepts = new UserDepartment[depts.size()];
            for(int i=0;i<depts.size(); i++)
            {
                UserDepartmentEntity entity = (UserDepartmentEntity) depts.get(i);
                userDepts[i] = entity.getDepartment();
            }
        }
        catch(HibernateException e)
        {
            // throwHibernateException always throws, so the null starting value is never returned
            // after a failure.
            throwHibernateException(e);
        }

        log.trace("<<<RetrieveUserDepartments");
        return userDepts;
    }

    /**
     * Finds users by the field criteria in UserCriteria and, when a user group id is set, by that
     * group's membership, combines the two results and returns TeamsUser objects sorted by last
     * name. With no field criteria only the group members are returned; with neither, an empty
     * list is returned.
     */
    public List retrieveUsers(UserCriteria criteria, StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>RetrieveUsers");
        long start = System.currentTimeMillis();
        try{
            Session hibersession = context.getHibernateSession();
            Criteria criteriaQuery = hibersession.createCriteria(TeamsUserEntity.class);
            criteriaQuery.createAlias("participant", "userdata");
            // Clears the active/inactive and license filter on the caller's own criteria object.
            // Those filters therefore never apply here, and they cannot force the AND operator
            // through generateExpressionsFromUserCriteria.
            criteria.setUsersToShow(null);
            String caller = "retrieveUsers";
            // The caller name only labels debug messages.
            List<Criterion> criterionList =  generateExpressionsFromUserCriteria(criteria, caller);
            addExpressionListToHibernateCriteria(criteriaQuery, criterionList, criteria, caller);
            List userGroupUsers = generateUserGroupsUsersFromUserCriteria(criteria, caller, context, session);
            List userList = Collections.EMPTY_LIST;
            // With no field restriction the criteria query would match every user, so it is
            // skipped and only the group list can supply results.
            if (criterionList.size() > 0)
            {
                log.debug("RetrieveUsers - Running Query...");
                userList = criteriaQuery.list();
            }
            List returnList = new ArrayList();

            for (int i =0;i<userList.size(); i++)
            {
                TeamsUserEntity entity = (TeamsUserEntity) userList.get(i);
                TeamsUser user = entity.getTeamsUser();
                returnList.add(user);
            }

            // Now merge the two lists together
            if (userGroupUsers != null)
            {
                // Example: field criteria match {A,B} and the group holds {B,C}. OR gives {A,B,C}
                // and AND gives {B}; with no field criteria the group members are used as they
                // are. The result is then sorted by last name, which also replaces the arbitrary
                // order that a union produces.
                if (criterionList.size() > 0)
                    returnList = mergeTeamsUserLists(returnList, userGroupUsers, criteria.isOrOperator());
                else {
                    returnList = userGroupUsers;
                }
            }

            // We need to sort the users
            Collections.sort(returnList, TeamsUser.getLastNameComparator());

            long end = System.currentTimeMillis();
            double time = ((double)(end-start)/1000.0);
            log.debug("RetrieveUsers - Count of users returned [" + returnList.size() + "], Elapsed time [" + time + "] seconds.");

            log.debug("<<<RetrieveUsers");
            return returnList;
        }
        catch(HibernateException e)
        {
            // This return only satisfies the compiler; the helper above always throws.
            throwHibernateException(e);
            return null;
        }
    }

    /**
     * Combines two TeamsUser lists by user id. With orOperator the result is the union: users are
     * keyed by id in a HashMap, a user found in both lists ends up as the secondList object, and
     * the order is that of the map, not of either input. Otherwise the result is the intersection,
     * in secondList order and holding secondList objects. Example: first [A1,B1] and second
     * [B2,C2] give {A1,B2,C2} for OR and [B2] for AND.
     */
    private List mergeTeamsUserLists(List firstList, List secondList, boolean orOperator)
    {
        List returnList = null;
        Map firstListMap = new HashMap();
        for (int i=0;i<firstList.size();i++)
        {
            TeamsUser user = (TeamsUser) firstList.get(i);
            firstListMap.put(user.getUserId(), user);
        }

        if (orOperator)
        {
            for (int i=0;i<secondList.size();i++)
            {
                TeamsUser user = (TeamsUser) secondList.get(i);
                firstListMap.put(user.getUserId(), user);
            }
            returnList = new ArrayList(firstListMap.values());
        } else { // and operator
            returnList = new ArrayList();
            for (int i=0;i<secondList.size();i++)
            {
                TeamsUser user = (TeamsUser) secondList.get(i);
                if (firstListMap.get(user.getUserId()) != null)
                {
                    returnList.add(user);
                }
            }

        }

        if (returnList == null)
            returnList = new ArrayList();
        return returnList;
    }




    /**
     * Retrieves the (candidate) administrators based on the information in the criteria
     * object. The administrator type of the criteria selects whether security policy
     * or user group candidate administrators are queried.
     *
     * @param criteria The criteria to query against.
     * @param context The storage context.
     * @param session The session.
     * @return A list of teams users retrieved.
     * @exception BaseTeamsException Thrown if the administrator type was not set
     *  or the query fails.
     */
    public List retrieveAdministrators(AdministratorCriteria criteria,
        StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>Retrieve(Candidate)Administrators");

        long start = System.currentTimeMillis();

        try{
            // Process and build the criteria query
            List fromClauseList = new ArrayList();
            // The HQL is built from three lists. FROM entries are joined by commas, join
            // conditions by AND, and user criteria by AND or OR inside one pair of parentheses, so
            // an OR never escapes the joins. Every value goes into bindParameters and is bound as
            // a named parameter, never written into the query text.
            List whereJoinClauseList = new ArrayList();
            List whereCriteriaClauseList = new ArrayList();
            Map bindParameters = new HashMap();

            //******** Generate query sql pieces ********//
            // QuerySql
            String commaToken = " , ";
            String leftParenToken = " ( ";
            String rightParenToken = " ) ";
            String andToken = " and ";
            String orToken = " or ";

            // FromClause
            String selectClause = "select user ";
            String fromKeyword = " from ";
            String whereKeyword = " where ";

            String fromClauseUser = "com.eldanex.server.user.entity.TeamsUserEntity user";
            String fromClauseAdmin = "com.eldanex.server.security.entity.SecurityCandidateAdministratorEntity admin";
            String fromClauseUGU = "com.eldanex.server.security.entity.UserGroupUserEntity ugu";



            // WhereJoinClause
            String joinClauseUserAdmin = "user.userId = admin.securityAdministrator.userId";
            String joinClauseUserUGU = "user.userId = ugu.userGroupUser.userId";

            // OrderByClause
            String orderbyClause = " order by user.participant.participantData.lastName, user.participant.participantData.firstName";

            // BindParameters

            String firstNameParam = "firstName";
            String lastNameParam = "lastName";
            String LoginNameParam = "loginName";
            String userGroupIdParam = "userGroupId";
            String departmentParam = "department";
            String roleIdParam = "roleId";

            //****************************************//


            fromClauseList.add(fromClauseUser);
            fromClauseList.add(fromClauseAdmin);

            whereJoinClauseList.add(joinClauseUserAdmin);
            // Type 1 limits the candidate rows to SECPOL and type 2 to USRGROUP. Any other value
            // throws through throwBadParameterException, so the query is never built without an
            // entity type.
            if (criteria.getAdministratorType() == 1)
            {
                whereJoinClauseList.add("admin.securityAdministrator.entityType = :entityType");
                bindParameters.put("entityType", "SECPOL");
            } else if (criteria.getAdministratorType() == 2)
            {
                whereJoinClauseList.add("admin.securityAdministrator.entityType = :entityType");
                bindParameters.put("entityType", "USRGROUP");
            } else {
                throwBadParameterException("AdministratorCriteria", "The AdministratorCriteria object must have an administrator type set.");
            }

            // '*' becomes the SQL '%' and '?' becomes '_', then the pattern is lowercased to match
            // lower() on the column. Example: 'Sm*th?' is bound as 'sm%th_'. Last and login names
            // below get the same treatment.
            if (criteria.getFirstName() != null && criteria.getFirstName().length() > 0)
            {
                String firstName =    criteria.getFirstName();
                firstName = firstName.replace('*', '%');
                firstName = firstName.replace('?','_');
                firstName = firstName.toLowerCase();

                log.debug("RetrieveAdministrators - First Name:    " + firstName);
                whereCriteriaClauseList.add(" lower( user.participant.participantData.firstName )" + " like :" + firstNameParam);
                bindParameters.put(firstNameParam, firstName);
            }

            if (criteria.getLastName() != null && criteria.getLastName().length() > 0)
            {
                String lastName =        criteria.getLastName();
                lastName = lastName.replace('*', '%');
                lastName = lastName.replace('?','_');
                lastName = lastName.toLowerCase();

                log.debug("RetrieveAdministrators - Last Name:     " + lastName);
                whereCriteriaClauseList.add(" lower( user.participant.participantData.lastName )" + " like :" + lastNameParam);
                bindParameters.put(lastNameParam, lastName);
            }

            if (criteria.getLoginName() != null && criteria.getLoginName().length() > 0)
            {
                String loginName =    criteria.getLoginName();
                loginName = loginName.replace('*', '%');
                loginName = loginName.replace('?','_');
                loginName = loginName.toLowerCase();

                log.debug("RetrieveAdministrators - Login Name:       " + loginName);
                whereCriteriaClauseList.add(" lower( user.loginName )" + " like :" + LoginNameParam);
                bindParameters.put(LoginNameParam, loginName);
            }

            // A group filter adds a third entity and its join to the FROM and join lists, and also
            // counts as a criterion. The id is bound as a string, like every other parameter.
            if (criteria.getUserGroupId() != null)
            {
                Long userGroupId = criteria.getUserGroupId().getTeamsNumberId();

                log.debug("RetrieveAdministrators - User Group Id: " + userGroupId);
                fromClauseList.add(fromClauseUGU);
                whereJoinClauseList.add(joinClauseUserUGU);
                whereCriteriaClauseList.add(" ugu.userGroupUser.userGroupId" + " = :" + userGroupIdParam);
                bindParameters.put(userGroupIdParam, userGroupId.toString());
            }

            if (criteria.getDepartment() != null && criteria.getDepartment().asString().length() > 0)
            {
                String department = criteria.getDepartment().asString();

                log.debug("RetrieveAdministrators - Department:    " + department);
                whereCriteriaClauseList.add(" user.participant.participantData.department" + " = :" + departmentParam);
                bindParameters.put(departmentParam, department);
            }

            if (criteria.getRoleId() != null)
            {
                Long roleId = criteria.getRoleId().getTeamsNumberId();

                log.debug("RetrieveAdministrators - Role Id:       " + roleId);
                // The role id is compared with user.groupId; retrieveUsersByUserType and
                // generateExpressionsFromUserCriteria filter roles on the same property.
                whereCriteriaClauseList.add(" user.groupId" + " = :" + roleIdParam);
                bindParameters.put(roleIdParam, roleId.toString());
            }

            //******************************************************************
            StringBuilder queryBuff = new StringBuilder(selectClause);

            // FROM
            queryBuff.append(fromKeyword);
            for (int i=0;i<fromClauseList.size(); i++)
            {
                String s = (String)fromClauseList.get(i);
                if (i > 0) queryBuff.append(commaToken);
                queryBuff.append(s);
            }

            queryBuff.append(whereKeyword);
            for (int i=0;i<whereJoinClauseList.size(); i++)
            {
                String s = (String)whereJoinClauseList.get(i);
                if (i > 0) queryBuff.append(andToken);
                queryBuff.append(s);
            }

            // The type restriction alone does not run the query. Without at least one name, login,
            // group, department or role criterion, the method returns an empty immutable list.
            if (whereCriteriaClauseList.size() == 0)
            {
                log.debug("RetrieveAdministrators - No Criteria. Nothing to do.");
                return Collections.EMPTY_LIST;
            }

            // Example with type 2, first name 'j*' and role 3 under OR: select user from the user
            // entity, the candidate entity where the ids join and admin entityType = :entityType
            // and ( lower(firstName) like :firstName or user.groupId = :roleId ), ordered by last
            // name then first name.
            queryBuff.append(andToken);
            queryBuff.append(leftParenToken);
            for (int i=0;i<whereCriteriaClauseList.size(); i++)
            {
                String s = (String)whereCriteriaClauseList.get(i);

                if (i > 0)
                {
                    if (criteria.isOrOperator())
                        queryBuff.append(orToken);
                    else
                        queryBuff.append(andToken);
                }

                queryBuff.append(s);
            }
            queryBuff.append(rightParenToken);
            queryBuff.append(orderbyClause);

            String queryStr = queryBuff.toString();
            log.debug("Retrieve(Candidate)Administrators - QueryString: " + queryStr);
            log.debug("Retrieve(Candidate)Administrators - QueryParams: " + bindParameters);
            Session hibersession = context.getHibernateSession();

            Query sqlQuery = hibersession.createQuery(queryStr);

            // bind all collected parameters
            Set keyset = bindParameters.keySet();
            Iterator iterator = keyset.iterator();

            // Every collected value is a String, so setString suits all of them, including the
            // group and role ids converted with toString.
            while (iterator.hasNext())
            {
                String key = (String) iterator.next();
                String value = (String) bindParameters.get(key);
                sqlQuery.setString(key, value);
            }

            log.debug("RetrieveAdministrators - Running query...");
            // The query selects only the user alias, so each row is a TeamsUserEntity, already
            // ordered by last then first name.
            List users = sqlQuery.list();
            List retList = new ArrayList();
            for (int i=0; i<users.size();i++)
            {
                TeamsUserEntity entity = (TeamsUserEntity) users.get(i);
                retList.add(entity.getTeamsUser());
            }

            long end = System.currentTimeMillis();
            double time = ((double)(end-start)/1000.0);
            log.debug("Retrieve(Candidate)Administrators - Count of users returned [" + retList.size() + "], Elapsed time [" + time + "] seconds.");

            log.trace("<<<Retrieve(Candidate)Administrators");
            return retList;
        }
        catch(HibernateException e)
        {
            throwHibernateException(e);
            return null;
        }
    }

     /**
      * This function updates the user's record and removes the user's existing client sessions.
      * @param loginName the user's login name
      * @param oldPassword the old password
      * @param newPassword the new password
      * @param oldSuserId the old suserId
      * @param newSuserId the new suserId
      * @param context the storage context
      * @param session the security session object
      * @param verifyOldPassword whether the old password should be verified
      * @exception BaseTeamsException if no user record matches or a hibernate error occurs
      */

        public void updateUserPassword(String loginName, String oldPassword,
            String newPassword, String oldSuserId, String newSuserId,
            StorageContext context, SecuritySession session, boolean verifyOldPassword)
            throws BaseTeamsException
        {
            log.trace(">>>updateUserPassword");
            new ClientSessionEntity();

            Session hibersession = context.getHibernateSession();
            TeamsUserEntity userEntity = new TeamsUserEntity();
            Query query = null;

            try
            {
                // Looks the user up by exact login name with HQL and takes the first matching row.
                final StringBuilder buf = new StringBuilder();
                buf.append("from com.eldanex.server.user.entity.TeamsUserEntity user where ");
                buf.append("user.loginName = :setLoginName");

                query = hibersession.createQuery(buf.toString());

                query.setParameter("setLoginName", loginName);

                final List info = query.list();

                userEntity = (TeamsUserEntity) info.get(0);

            }
            catch(HibernateException ex)
            {
                // Any Hibernate failure during this lookup is reported as a missing user, not
                // through throwHibernateException.
                log.debug("Error executing query " + query);
                throw new BaseTeamsException("message.error.user.update.nouser",
                                                "Error retrieving users information");
            }

            //get the user's reference to the client session.
            try
            {
                log.debug("Loading existing sessions for user :" + loginName);
                // Every stored client session for this login name is deleted, with a flush after
                // each delete. Each session row is therefore gone from the database before the
                // next one is handled and before the user row is written.
                List<ClientSessionEntity> clientSessionEntities = loadClientSessionEntitesForUser(loginName,context);

                for(ClientSessionEntity clientSessionEntity : clientSessionEntities)
                {
                    try
                    {
                        log.debug("Updating user session " + clientSessionEntity.getLoginName() + " new password assigned.");
                        hibersession.delete(clientSessionEntity);
                        hibersession.flush();
                        log.debug("Session update succeeded.");
                    }
                    catch(HibernateException e)
                    {
                        throwHibernateException(e);
                    }
                }
            }
            catch(HibernateException e)
            {
                throwHibernateException(e);
            }

            try
            {
                log.debug("Updating user password");
                // update and flush write the loaded user entity's current state back to the
                // database.
                hibersession.update(userEntity);
                hibersession.flush();
                log.debug("updateUserPassword succeeded.");
            }
            catch(HibernateException e)
            {
                throwHibernateException(e);
            }

            log.trace("<<<updateUserPassword");
        }

        /**
         * The helper method to get the client sessions using user's loginName
         * @param loginName - the user's loginName
         * @param context - the storage context
         * @return - the list of client sessions entities
         * @throws BaseTeamsException - any error
         */
        private List<ClientSessionEntity> loadClientSessionEntitesForUser(String loginName, StorageContext context)
            throws BaseTeamsException
        {
            org.hibernate.Session session = context.getHibernateSession();

            // Exact match on loginName. A user with no sessions gives an empty list.
            StringBuilder buf = new StringBuilder();
            buf.append("from com.eldanex.server.user.entity.ClientSessionEntity clientSession where ");
            buf.append("clientSession.loginName = :loginName ");
            Query query = session.createQuery(buf.toString());
            query.setString("loginName", loginName);

          return query.list();

        }



    /**
     * Sets the disabled flag on one user. load returns a proxy without querying; the row is read
     * when setDisabled touches it, and if there is no row Hibernate raises an
     * ObjectNotFoundException at that point, which is converted like any HibernateException. The
     * change is written by Hibernate's dirty check at the flush, with no explicit update call.
     */
    public void updateUserDisabledFlag(UserIdentifier userId, boolean disabledFlag, StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        Session hibersession = context.getHibernateSession();
        try
        {
            TeamsUserEntity entity = hibersession.load(TeamsUserEntity.class, userId.asString());
            entity.setDisabled(disabledFlag);
            hibersession.flush();
        }
        catch(HibernateException e)
        {
            throwHibernateException(e);
        }
    }

    /**
     * This function used to update the user. It first gets the persisted user object. then update the changed fields.
     * @param user - new user object
     * @param userGroups - changed list of user groups
     * @param isCandidateUserGroupAdministrator - isUserGroupCandidate flag
     * @param isCandidateSecurityPolicyAdministrator - isSecurityPolicyCandidate flag
     * @param preferenceTemplate - preferenceTemplate
     * @param context - StorageContext
     * @param restrictedUpdate - if true, the candidate administrator flags are left unchanged.
     * @param session - Security Session
     * @return the updated user
     * @throws BaseTeamsException
     */
	public TeamsUser updateUser(TeamsUser user, List userGroups, boolean isCandidateUserGroupAdministrator,
			boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate,
			StorageContext context, boolean restrictedUpdate, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>UpdateUser");
		List groupIds = null;
		// The target user's stored candidate flag is read before anything changes. It is compared
		// with the requested flag both in the permission check and when deciding whether to remove
		// the user's group administrator entries.
		Boolean persistedCandidateUserGroupAdministrator = retrieveIsUserGroupCandidateAdministrator(user.getUserId(), context, session);

		// Whether the caller is a candidate user group administrator. Such callers, like system
		// administrators, skip the restrictions below and may touch all of the user's public
		// groups.
		Boolean isUserGroupAdministrator = retrieveIsUserGroupCandidateAdministrator(session.getUserId(), context, session);
		// Stays false unless the restricted branch reads it, and it is only compared inside that
		// branch.
		Boolean persistedCandidateSecurityPolicyAdministrator = false;

		// A restricted caller must administer at least one user group
		// (retrieveAdministratorUserGroups returns null when there is none), must not change
		// either candidate flag, and may only list groups they administer. Example: a caller
		// administering {5,9} may send [9] but not [7].
		if (!session.isSystemAdministrator() && !isUserGroupAdministrator) {

			if (retrieveAdministratorUserGroups(session.getUserId(), context, session) == null) {
				throw new BaseTeamsException("message.error.user.create.notsysadmin", "You cannot update the user as you are not a system Administrator or a User Group Administrator");
			}

			persistedCandidateSecurityPolicyAdministrator = retrieveIsSecurityPolicyCandidateAdministrator(user.getUserId(), context, session);
			if (hasCandidateUsergroupChanged(isCandidateUserGroupAdministrator, persistedCandidateUserGroupAdministrator) ||
				hasCandidateSecurityPolicyChanged(isCandidateSecurityPolicyAdministrator, persistedCandidateSecurityPolicyAdministrator)) {
				throw new BaseTeamsException("message.error.user.create.candidateadmin", "Only an administrator can make a user candidate user group or security policy administrator");
			}

			// groupIds is set only on this path, and the membership step below reads it only on
			// the same path, so it is not null where it is used.
			groupIds = SecurityStorageManager.getInstance().retrieveUserGroupAdministratorGroupIds(
			session.getUserId().asString(), context, session);

			if (userGroups != null && userGroups.size() > 0) {

				for (int i = 0; i < userGroups.size(); i++) {
					TeamsNumberIdentifier groupId = (TeamsNumberIdentifier) userGroups.get(i);
					if (!groupIds.contains(groupId)) {
						throw new BaseTeamsException("message.error.user.update.notgrpadmin",
								"You cannot update the user as you are not a system Administrator or some/all groups specified are not administered by you");

					}
				}
			}
		}

		Session hibersession = context.getHibernateSession();

		// save the User First
		log.debug("Loading existing user data.");
		TeamsUserEntity userEntity = null;
		try {
			// get returns null for a missing row instead of a proxy, so a failed lookup and an
			// absent user both end in the same not-found error.
			userEntity = hibersession.get(TeamsUserEntity.class, user.getUserId().asString());
		} catch (HibernateException ex) {
			throw new BaseTeamsException("message.error.user.update.nouser", "Error retrieving the user's information. The user may not exist.");
		}
		if (userEntity == null) {
			throw new BaseTeamsException("message.error.user.update.nouser", "Error retrieving the user's information. The user may not exist.");
		}

		// The creation date is always kept from the stored row, whatever the incoming object
		// carries, before the incoming values are copied onto the entity.
		user.setCreateDate(userEntity.getCreationDate());
		try {
			log.debug("Updating user entity.");
			userEntity.setTeamsUser(user);
			log.debug("Updating user");
			hibersession.update(userEntity);

		} catch (HibernateException e) {
			throwHibernateException(e);
		}

		// next update the user's user groups
		log.debug("Updating user's user group membership");
		// User can be part of multiple groups
		TeamsNumberIdentifier baseGrpId = new TeamsNumberIdentifier(new Long(BASE_GROUP_ID));
		// Only PUBLIC-ownership groups are read, so memberships of other ownership types are never
		// removed or re-added here.
		UserGroup[] existingUserGrpForUsr = retrieveUsersUserGroups(user.getUserId(), context, session, "PUBLIC");
		Set<TeamsNumberIdentifier> existingUsrGrpSet = new HashSet();
		for (UserGroup existingUserGroup : existingUserGrpForUsr) {
			existingUsrGrpSet.add(existingUserGroup.getId());
		}

		Set<TeamsNumberIdentifier> effectiveExistGrpSet = new HashSet();

		// For a restricted caller, the set this update may touch is the base group plus those of
		// the user's current groups that the caller administers; memberships outside that set stay
		// as they are. Other callers may touch all of the user's public groups.
		if (!session.isSystemAdministrator() && !isUserGroupAdministrator) {

			if (!effectiveExistGrpSet.contains(baseGrpId)) {
				effectiveExistGrpSet.add(baseGrpId);
			}
			for (int i = 0; i < groupIds.size(); i++) {
				if (existingUsrGrpSet.contains((TeamsNumberIdentifier) groupIds.get(i))) {
					effectiveExistGrpSet.add((TeamsNumberIdentifier) groupIds.get(i));
				}
			}
		} else {
			effectiveExistGrpSet = existingUsrGrpSet;
		}
		if (userGroups != null) {
			// The base group is always part of the selection. A copy is taken so that the caller's
			// list is not changed.
			if (!userGroups.contains(baseGrpId)) {
				List tempList = new ArrayList(userGroups);
				tempList.add(baseGrpId);
				userGroups = tempList;
			}

			// Example for a restricted caller administering {5,9}: the user is in {1,5,7} and the
			// request is [9]. The selection becomes [9,1] and the touchable set {1,5}. Group 5 is
			// not selected and is removed, group 9 is not in the set and is added, and group 7 is
			// left as it was.
			for (TeamsNumberIdentifier numId : effectiveExistGrpSet) {
				if (!isGroupSelected(numId.getTeamsNumberId(), userGroups)) {
					removeUserFromUserGroup(user.getUserId().asString(), numId, context, session);
				}
			}

			for (int j = 0; j < userGroups.size(); j++) {
				TeamsNumberIdentifier id = (TeamsNumberIdentifier) userGroups.get(j);
				Long groupId = id.getTeamsNumberId();
				// Whether to add is decided against the touchable set, copied into a list because
				// isUserInUserGroup scans a List, not against every group the user is in.
				if (!isUserInUserGroup(user.getUserId().asString(), groupId, new ArrayList(effectiveExistGrpSet))) {
					addUserToUserGroup(user.getUserId().asString(), id, context, session);
				}
			}
		} else {
			// Without a group list, only base group membership is guaranteed: the row is added
			// when the count query does not find exactly one. addBaseGrp is true because the list
			// helper otherwise skips group 1. That helper flushes and then clears the session.
			boolean baseGrp = isUserInRootUserGroup(user.getUserId(), context);
			if (!baseGrp) {
				List baseGrpList = new ArrayList();
				baseGrpList.add(baseGrpId);
				addUserToUserGroup(baseGrpList, user.getUserId().asString(), true, hibersession);
			}
		}

		// Now check and update the security administrator flags as needed


		if (session.isSystemAdministrator() && !restrictedUpdate) {

			// Only a system administrator doing an unrestricted update rewrites both candidate
			// entries. updateUserAsCandidate adds or deletes rows only where the stored state
			// differs from the request.
			updateUserAsCandidate(user.getUserId().asString(), "USRGROUP", isCandidateUserGroupAdministrator, hibersession);
			updateUserAsCandidate(user.getUserId().asString(), "SECPOL", isCandidateSecurityPolicyAdministrator, hibersession);
		}
		// When the user group candidate flag goes from true to false on an unrestricted update,
		// the user is also removed as administrator of every group they administer.
		if(!isCandidateUserGroupAdministrator && hasCandidateUsergroupChanged(isCandidateUserGroupAdministrator, persistedCandidateUserGroupAdministrator) && !restrictedUpdate) {
			// need to remove the user group from all security administrators entry
			removeUserGroupAdministratorsAssociation(user.getUserId().asString(), context, session);
		}
		try {
			// Writes the pending entity update, membership rows and candidate rows in one flush.
			hibersession.flush();
		} catch (HibernateException e) {
			throwHibernateException(e);
		}

		log.debug("Upadte of user data succeded");
		log.trace("<<<UpdateUser");

		return (user);
	}

    /**
     * Helper method that creates a new User object. The only
     * required attributes of the user are LoginID, Name and Role
     * @param user
     * @param userGroups
     * @param isCandidateUserGroupAdministrator
     * @param isCandidateSecurityPolicyAdministrator
     * @param context
     * @param session
     * @return the created user
     * @throws BaseTeamsException
     */
    public TeamsUser createUser(TeamsUser user, List userGroups, boolean isCandidateUserGroupAdministrator,
        boolean isCandidateSecurityPolicyAdministrator,
        StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>createUser");
        List groupIds = null;
        // A caller who is not a system administrator must administer at least one user group,
        // cannot give the new user role 1, cannot make the user a candidate administrator, and may
        // only list groups they administer.
        if (!session.isSystemAdministrator())
            {
                if (retrieveAdministratorUserGroups(session.getUserId(), context, session) == null)
                    throw new BaseTeamsException("message.error.user.create.notsysadmin",
                    "You cannot create the user as you are not a system Administrator or User Group Administrator");

                // and first check and see if the user role id is set to 1 (admin role)
                if (Long.parseLong(user.getRoleId().asString()) == ADMINISTRATOR_ROLE_ID)
                    throw new BaseTeamsException("message.error.user.create.needsysadmin",
                    "Only an system Adminstrator can create another system Administrator");

                if (isCandidateUserGroupAdministrator || isCandidateSecurityPolicyAdministrator)
                    throw new BaseTeamsException("message.error.user.create.candidateadmin",
                        "Only an administrator can make a user candidate user group or security policy administrator");

                groupIds = SecurityStorageManager.getInstance().retrieveUserGroupAdministratorGroupIds(
                    session.getUserId().asString(),
                    context, session);
                if (userGroups != null && userGroups.size() > 0)
                {
                    for (int i=0;i<userGroups.size();i++)
                    {
                        TeamsNumberIdentifier groupId = (TeamsNumberIdentifier) userGroups.get(i);
                        if (!groupIds.contains(groupId))
                            throw new BaseTeamsException("message.error.user.create.notgrpadmin",
                            "You cannot create the user as you are not a system Administrator or all/some of the groups specified are not administered by you");
                    }
                }
            }

        Session hibersession = context.getHibernateSession();

        // The login name and the name must each contain a non-blank character, and the role id
        // must be zero or more.
        if(user.getLoginName() == null || user.getLoginName().trim().length() == 0
            || user.getName()== null || user.getName().trim().length() == 0
            || user.getRoleId() == null || user.getRoleId().getTeamsNumberId().intValue() < 0)
            throw new BaseTeamsException("message.error.user.create.missingdata",
                "User creation failed: User login name, name, password, or role id is missing/not valid");

        //save the User first
        TeamsUserEntity userEntity = new TeamsUserEntity();
        try {
            // An incoming creation date is kept; only a missing one is set to the current time.
            if(user.getCreateDate() == null) user.setCreateDate(new Date());
            // The id always comes from the user sequence and replaces any id set on the incoming
            // object.
            user.setUserId(new Long(getUserId(context)).toString());

            userEntity.setTeamsUser(user);
            log.debug("Creating user");
            hibersession.save(userEntity);
        } catch (HibernateException e) {
            throwHibernateException(e);
        }

        // next create a user grouping
        log.debug("Creating entry in user group user as everyone");
        try {
            // Every new user gets a non-administrator membership row in the base group. Because it
            // is saved here, addUserToUserGroup below is called with addBaseGrp false and skips
            // group 1, so no second row is made for the same membership.
            UserGroupUserEntity userGrp = new UserGroupUserEntity();
            userGrp.setUserId(user.getUserId().asString());
            userGrp.setUserGroupId(new Long(BASE_GROUP_ID));
            userGrp.setAdministrator("N");

            hibersession.save(userGrp);

        } catch (HibernateException e) {
            throwHibernateException(e);
        }



        // create the user grouping
        if (userGroups != null && userGroups.size() > 0)
        {
            log.debug("Creating enteries for user group users");
            // The helper flushes and clears the session, so when a group list is given the user
            // and base-group rows are written at this point.
            addUserToUserGroup(userGroups, user.getUserId().asString(),
                false, hibersession);
        }

        // create an entry for the security adminsitrator
        if (isCandidateUserGroupAdministrator)
        {
            // Candidate entries are simply added here, because a new user has no existing entries
            // to compare against.
            log.debug("Creating entry for security administrator");
            addUserAsCandidate(user.getUserId().asString(),
                "USRGROUP", hibersession);
        }

        if (isCandidateSecurityPolicyAdministrator)
        {
            log.debug("Creating entry for security administrator candidate");
            addUserAsCandidate(user.getUserId().asString(),
                "SECPOL", hibersession);
        }


        try {
            // The final flush writes everything still pending. A unique-constraint failure is
            // reported as a duplicate login name, with LOGIN_NAME and USER_ID in the data map; any
            // other failure goes through throwHibernateException.
            hibersession.flush();
        }
        catch(PersistenceException pe) {
            // Hibernate 5.3's flush wraps the HibernateException (the constraint violation) in a PersistenceException
            final HibernateException e = pe.getCause() instanceof HibernateException ? (HibernateException) pe.getCause() : new HibernateException(pe);
            if (isLoginUniqueConstraint(e)) {
                Map errorMap= new HashMap();
                errorMap.put("LOGIN_NAME", user.getLoginName());
                errorMap.put("USER_ID", user.getUserId().asString());
                throw new BaseTeamsException("message.error.user.create.duploginname",
                    "user with this Login Name already exists.",
                    errorMap, e);
            }
            else {
                throwHibernateException(e);
            }
        }

        log.debug("Creating of user succeeded");

        log.trace("<<<createUser");
        return (user);
    }

    /**
     * Delete all user related and dependency information from the database.
     * @param userId ID of user to be deleted.
     * @param context Storage Context.
     * @param session User's session information.
     * @throws BaseTeamsException Thrown if an error occurs such as the user still has some dependencies.
     */
    public void deleteUser(UserIdentifier userId, StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        if(log.isDebugEnabled())
        {
            final StringBuilder buff = new StringBuilder(">>>DeleteUser [").append(userId).append("].");
            log.debug(buff.toString());
        }
        StringBuilder buff = null;
        Session hibersession = context.getHibernateSession();

        try {
            Map nonZeroCountMap = new HashMap();
            // The delete goes ahead only if no dependent table holds rows for the user. The
            // returned value counts tables, not rows.
            long count = getUserRelatedRowCount(userId, nonZeroCountMap, context);
            // If the user has rows in other tables that it is related to then do not delete but instead build a Map of key/value pair
            // whereby the key is the table name and the value the number of rows found in the table for that user.
            if(count != 0)
            {
                buff = new StringBuilder();
                buff.append("Error deleting user [").append(userId).append("] due to relational integrity contraints.");
                final BaseTeamsException bte = new BaseTeamsException("message.error.user.delete.constraints", buff.toString());
                // The exception carries the map of table label to row count, for example
                // {Facets=3, Tasks=2}, for the caller to report.
                bte.setData(nonZeroCountMap);
                throw bte;
            }

            // If we reach this point then it should be safe to delete the user.
            // Now we need to delete the users information from all the tables where the users data exist.

            log.debug("Delete User from security_admin_candidate.");
            // HQL bulk deletes go straight to the database without loading entities. Candidate
            // administrator rows are removed first.
            buff = new StringBuilder("delete from com.eldanex.server.security.entity.SecurityCandidateAdministratorEntity as sca where sca.securityAdministrator.userId = :userId");
            hibersession.createQuery(buff.toString()).
                    setString("userId", userId.asString()).
                    executeUpdate();

                log.debug("Get uoi_id from Participants table.");
                // The uoi id must be read before the participant row is deleted, because that row
                // is the only place it is taken from.
                buff = new StringBuilder("select data.participantData.uoiId from com.eldanex.server.user.entity.ParticipantDataEntity as data where data.participantData.teamsUserId = :userId");
                final List uoiIdList = hibersession.createQuery(buff.toString()).
                        setString("userId", userId.asString()).
                        list();
                // Only the first id is used. With no participant row it is null, and the asset
                // delete below then compares with a null parameter, which in SQL matches no row.
                final String uoiId = (uoiIdList != null && !uoiIdList.isEmpty()) ? (String) uoiIdList.get(0) : null;

                log.debug("Delete user from Participants table.");
                buff = new StringBuilder("delete from com.eldanex.server.user.entity.ParticipantDataEntity as data where data.participantData.teamsUserId = :userId");

                 hibersession.createQuery(buff.toString()).
                        setString("userId", userId.asString()).
                        executeUpdate();

                log.debug("Delete user from uois table.");
                buff = new StringBuilder("delete from com.eldanex.server.asset.entity.AssetEntity as asset where asset.id = :uoiId");
                hibersession.createQuery(buff.toString()).
                         setString("uoiId", uoiId).
                         executeUpdate();

                log.debug("Delete user from clientsession table.");
                buff = new StringBuilder("delete from com.eldanex.server.user.entity.ClientSessionEntity as sess where sess.userId = :userId");
                hibersession.createQuery(buff.toString()).
                         setString("userId", userId.asString()).
                         executeUpdate();

                log.debug("Delete user from Users table.");
                // The users row goes last, after the rows that reference the user id have been
                // removed.
                buff = new StringBuilder("delete from com.eldanex.server.user.entity.TeamsUserEntity as user where user.userId = :userId");
                hibersession.createQuery(buff.toString()).
                         setString("userId", userId.asString()).
                         executeUpdate();

            hibersession.flush();
        } catch (HibernateException e) {
            throwHibernateException(e);
        }

        log.trace("<<<DeleteUser");
    }

    /**
     * Value comparison of two flags, true when they differ. The callers pass autoboxed primitives
     * and results of isUserCandidateAdmin, which are never null.
     */
    private Boolean hasCandidateUsergroupChanged(Boolean newCandidateUserGroupAdministrator, Boolean oldCandidateUserGroupAdministrator){
    	return !newCandidateUserGroupAdministrator.equals(oldCandidateUserGroupAdministrator);
    }

    /**
     * The same value comparison, used for the security policy candidate flag.
     */
    private Boolean hasCandidateSecurityPolicyChanged(Boolean newCandidateSecurityPolicyAdministrator, Boolean oldCandidateSecurityPolicyAdministrator){
    	return !newCandidateSecurityPolicyAdministrator.equals(oldCandidateSecurityPolicyAdministrator);

    }
    // Retrieves all the user's properties
    public UserProperties retrieveUserProperties(UserIdentifier userId, StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        UserProperties props = new UserProperties();
        UserIdentifier[] users = new UserIdentifier[1];
        users[0] = userId;

        // Reuses the batch lookup with a one-element array. That lookup returns null when nothing
        // matches, and this method then returns null as well.
        TeamsUser[] teamsUsers = retrieveTeamsUsers(users, context, session);
        TeamsUser user = (teamsUsers != null && teamsUsers.length > 0) ? teamsUsers[0] : null;
        if (user != null)
        {
            props.setTeamsUser(user);
            // Each property below is a separate query. The user's groups are limited to PUBLIC
            // ownership.
            props.setUserGroups(retrieveUsersUserGroups(userId, context, session, "PUBLIC"));
            props.setCandidateSecurityPolicyAdmin(retrieveIsSecurityPolicyCandidateAdministrator(userId, context, session));
            props.setCandidateUserGroupAdmin(retrieveIsUserGroupCandidateAdministrator(userId, context, session));
            props.setSecurityPoliciesAdministered(retrieveAdministratorSecurityPolicies(userId, context, session));
            props.setUserGroupsAdministered(retrieveAdministratorUserGroups(userId, context, session));
            return props;
        }
        return null;
    }

    /**
     * Return the number of tables which have rows related to the given user id, based on
     * those tables columns that reference the user.
     * @param userId ID of user to check in other tables in the database.
     * @param nonZeroCountMap The map into which will be stored the key/value pairs detailing the table and the number of rows found
     * for the specified user.
     * @param context The context.
     * @return the number of tables with related rows.
     * @throws BaseTeamsException Thrown if the SQL query fails to execute or iterate the result set retrieved.
     */
    private long getUserRelatedRowCount(UserIdentifier userId, Map nonZeroCountMap, StorageContext context)
        throws BaseTeamsException
    {
        log.trace(">>>GetUserRelatedRowCount");
        final Connection conn = context.getJDBCConnection();
        final String userStr = userId.asString();
        StringBuilder buff = null;
        // The number of tables with rows for this user.
        long totalCount = 0L, currentCount = 0L;
        ResultSet rset = null;
        // statementList and tableList are parallel: the statement at index i belongs to the label
        // at index i, and that label becomes the key in nonZeroCountMap.
        final List statementList = new ArrayList();
        final List tableList = new ArrayList();
        try
        {
            // Every statement is prepared and bound before any of them runs. A table can be
            // checked through several columns at once, with each placeholder bound to the same
            // user id.
            final String buildListsQuery = "select count(*) from build_lists where user_id = ?";
            final PreparedStatement buildListsStmt = conn.prepareStatement(buildListsQuery);
            buildListsStmt.setString(1, userStr);
            statementList.add(buildListsStmt);
            tableList.add("Build Lists");

            final String facetsQuery = "select count(*) from facets where (update_id = ? or lock_user_id = ? or create_id = ?)";
            final PreparedStatement facetsStmt = conn.prepareStatement(facetsQuery);
            facetsStmt.setString(1, userStr);
            facetsStmt.setString(2, userStr);
            facetsStmt.setString(3, userStr);
            statementList.add(facetsStmt);
            tableList.add("Facets");

            final String searchesQuery = "select count(*) from searches where create_id = ?";
            final PreparedStatement searchesStmt = conn.prepareStatement(searchesQuery);
            searchesStmt.setString(1, userStr);
            statementList.add(searchesStmt);
            tableList.add("Searches");

            final String securityAdministratorsQuery = "select count(*) from security_administrators where user_id = ?";
            final PreparedStatement securityAdministratorsStmt = conn.prepareStatement(securityAdministratorsQuery);
            securityAdministratorsStmt.setString(1, userStr);
            statementList.add(securityAdministratorsStmt);
            tableList.add("Security Administrators");

            final String tasksQuery = "select count(*) from tasks where create_id = ?";
            final PreparedStatement tasksStmt = conn.prepareStatement(tasksQuery);
            tasksStmt.setString(1, userStr);
            statementList.add(tasksStmt);
            tableList.add("Tasks");


            final String termsQuery = "select count(*) from terms where (create_id = ? or update_id = ?)";
            final PreparedStatement termsStmt = conn.prepareStatement(termsQuery);
            termsStmt.setString(1, userStr);
            termsStmt.setString(2, userStr);
            statementList.add(termsStmt);
            tableList.add("Terms");

            final String transformersQuery = "select count(*) from transformers where (user_id = ? or update_id = ?)";
            final PreparedStatement transformersStmt = conn.prepareStatement(transformersQuery);
            transformersStmt.setString(1, userStr);
            transformersStmt.setString(2, userStr);
            statementList.add(transformersStmt);
            tableList.add("Transformers");

            final String uoisQuery = "select count(*) from uois where (valid_user_id  = ? or content_state_user_id  = ?  or metadata_state_user_id = ? or import_user_id = ?)";
            final PreparedStatement uoisStmt = conn.prepareStatement(uoisQuery);
            uoisStmt.setString(1, userStr);
            uoisStmt.setString(2, userStr);
            uoisStmt.setString(3, userStr);
            uoisStmt.setString(4, userStr);
            statementList.add(uoisStmt);
            tableList.add("UOIS");

            final String userSetsQuery = "select count(*) from user_sets where (create_id = ? or update_id = ?)";
            final PreparedStatement userSetsStmt = conn.prepareStatement(userSetsQuery);
            userSetsStmt.setString(1, userStr);
            userSetsStmt.setString(2, userStr);
            statementList.add(userSetsStmt);
            tableList.add("User Sets");

            // Example: 3 matching facets rows and 2 tasks rows make the method return 2 and fill
            // the map with Facets=3 and Tasks=2.
            for(int i = 0; i < statementList.size(); i++)
            {
                final PreparedStatement stmt = (PreparedStatement) statementList.get(i);
                final String table = (String) tableList.get(i);

                rset = stmt.executeQuery();
                if(rset.next())
                {
                    currentCount = rset.getInt(1);
                    if(currentCount > 0)
                    {
                        totalCount++;
                        nonZeroCountMap.put(table, new Long(currentCount));
                        if(log.isDebugEnabled())
                        {
                            buff = new StringBuilder("Table [");
                            buff.append(table).append("] has row/s related to user [");
                            buff.append(userStr).append("].");
                            log.debug(buff.toString());
                        }
                    }
                }
                // Each result set is closed before the next statement runs.
                rset.close();
            }
        }
        catch(SQLException e)
        {
            throwSQLException(e);
        }
        finally
        {
            // Closing a statement also closes any result set still open on it, which covers one
            // left open by a failure inside the loop. Only the statements are closed; the
            // connection from the context stays open.
            log.debug("Closing PreparedStatements and Connection.");
            try
            {
                for(int i = 0; i < statementList.size(); i++)
                {
                    final PreparedStatement stmt = (PreparedStatement) statementList.get(i);
                    if(stmt != null) stmt.close();
                }
            }
            catch (SQLException e)
            {
                log.error("GetUserRelatedRowCount", e);
            } // try / catch
        } // try / catch / finally
        if(log.isDebugEnabled())
        {
            buff = new StringBuilder("User [");
            buff.append(userStr).append("] has related rows in other tables in the database.");
            log.debug(buff.toString());
            log.debug("<<<GetUserRelatedRowCount");
        }
        return totalCount;
    }


    /**
     * Looks users up by a list of login names with one of two named queries, chosen by the
     * case-sensitive login setting.
     */
    public TeamsUser[] retrieveTeamsUsersByLoginName(String[] loginNames,
                                                     StorageContext context, SecuritySession session)
            throws BaseTeamsException
    {
        TeamsUser[] users = null;

        Session hibersession = context.getHibernateSession();
        try {
                Query query = null;
                // Arrays.asList wraps the caller's array rather than copying it, so the
                // lowercasing below writes through into loginNames.
                final List userLoginNames = Arrays.asList(loginNames);
                if(isCaseSensitiveLoginNamesAllowed())
                {
                    query = hibersession.getNamedQuery(GET_TEAMS_USERS_BY_LOGIN_NAME);
                }
                else
                {
                    query = hibersession.getNamedQuery(GET_TEAMS_USERS_BY_LOGIN_NAME_CASE_IGNORED);
                    // Convert all of the LoginNames to lower case
                    if(userLoginNames != null && userLoginNames.size() > 0)
                    {
                        for(int i = 0; i < userLoginNames.size(); i++)
                        {
                            // String.valueOf turns a null entry into the text "null" before
                            // lowercasing.
                            userLoginNames.set(i, String.valueOf(userLoginNames.get(i)).toLowerCase());
                        }
                    }
                }
                // HibernateUtil binds the names to the loginNameList parameter; the result holds
                // TeamsUserEntity rows.
                final List entityList = HibernateUtil.executeBatchableQueryWithParamList(query, LOGIN_NAME_LIST, userLoginNames);
                if(entityList != null)
                {
                    // A non-null result always yields an array, empty when no name matched, in
                    // query result order rather than input order.
                    users = new TeamsUser[entityList.size()];
                    for (int i = 0; i < entityList.size(); i++) {
                            TeamsUserEntity entity = (TeamsUserEntity)entityList.get(i);
                            users[i] = entity.getTeamsUser();
                    }
                }
        } catch (HibernateException e) {
            throwHibernateException(e);
        }
        return users;
    }

    /**
     * Returns every user whose row matches the address through the named email query. Several
     * users may share one address, and no match gives an empty array.
     */
    public TeamsUser[] retrieveUsersByEmailAddress(String emailAddress,
            StorageContext context, SecuritySession session)
            throws BaseTeamsException
    {
        TeamsUser[] users = null;

        Session hibersession = context.getHibernateSession();
        try {
                Query query = hibersession.getNamedQuery(GET_USERS_BY_EMAIL_ADDRESS);
                query.setString(EMAIL_ADDRESS, emailAddress);
                final List<TeamsUserEntity> userEntityList = query.list();
                if(userEntityList != null)
                {
                    users = new TeamsUser[userEntityList.size()];
                    for (int i = 0; i < userEntityList.size(); i++) {
                            TeamsUserEntity entity = userEntityList.get(i);
                            users[i] = entity.getTeamsUser();
                    }
                }
        }
        catch (HibernateException e) {
                  throwHibernateException(e);
        }
        return users;
    }

    /**
     * Retrieves the Users based on a select in statement.
     * The ids are unique for each user instance.
     *
     * @param users The ids of the users to retrieve.
     * @param context The storage context.
     * @param session The session object to use.
     * @return An array of TeamsUser objects, or null if none were found.
     * @exception BaseTeamsException Any TeamsException.
     */
    public TeamsUser[] retrieveTeamsUsers(UserIdentifier[] users, StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        TeamsUser[] userInfo = null;
        log.trace(">>>RetrieveTeamsUsers");
        try{
            Session hibersession = context.getHibernateSession();
            StringBuilder buf = new StringBuilder();
            buf.append("from com.eldanex.server.user.entity.TeamsUserEntity user where user.userId in (:userIds)");

            // User ids are bound as strings through setParameterList, which expands the IN list to
            // one placeholder per id.
            List<String> userIds = new ArrayList<String>();
            for (int x=0; x < users.length; x++)
            {
                userIds.add(users[x].asString());
            }
            Query query = hibersession.createQuery(buf.toString()).setParameterList("userIds", userIds);


            final List info = query.list();
            // An empty result leaves userInfo null rather than an empty array. The array follows
            // the database's order, not the input order, and holds each matching user once even if
            // an id was passed twice.
            if (info != null && info.size() > 0)
            {
                userInfo = new TeamsUser[info.size()];
                for (int i = 0; i < info.size(); i++)
                {
                    TeamsUserEntity o = (TeamsUserEntity)info.get(i);
                    userInfo[i] = o.getTeamsUser();
                }
            }
        }
        catch(HibernateException ex)
        {
            throwHibernateException(ex);
        }
        return userInfo;
    }

    /**
     * Retrieves the Users based on loginName passed
     * @param loginName The login name of user to be retrieved
     * @param context The storage context.
     * @param session The session object to use.
     * @return teamsUser object.
     * @exception BaseTeamsException Any TeamsException.
     */
    public TeamsUser retrieveTeamsUser(String loginName, StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        TeamsUser userInfo = null;
        log.trace(">>>RetrieveTeamsUsers");
        try{
            Session hibersession = context.getHibernateSession();
            StringBuilder buf = new StringBuilder();
            buf.append("from com.eldanex.server.user.entity.TeamsUserEntity user where ");
            // When case-sensitive login names are allowed the match is exact. Otherwise both sides
            // are lowercased, so 'JSmith' finds 'jsmith'.
            if(isCaseSensitiveLoginNamesAllowed())
            {
                buf.append("user.loginName = :setLoginName");
            }
            else
            {
                buf.append("lower(user.loginName) = lower(:setLoginName)");
            }
            Query query = hibersession.createQuery(buf.toString());
            query.setParameter("setLoginName", loginName);


            final List info = query.list();
            // Only the first row is used. No match returns null and is logged at debug level.
            if (info != null && info.size() > 0)
            {
             TeamsUserEntity user = (TeamsUserEntity)info.get(0);
               userInfo = user.getTeamsUser();
            }
            else
            {
                log.debug("unable to find users record for login_id = " + loginName );
            }

        }
        catch(HibernateException ex)
        {
            throwHibernateException(ex);
        }
        return userInfo;
    }

    /**
     * Returns the users of the user type: those whose role is one of the type's roles.
     */
    public List<TeamsUserEntity> retrieveUsersByUserType(Long userTypeId, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>retrieveUsersByUserType()");
        List<TeamsUserEntity> users = new ArrayList<TeamsUserEntity>();
        // The type id is resolved to its name, the name to its roles, and the role ids to the
        // users whose groupId is one of them.
        String userType = UserTypeStorageManager.getInstance()
                .retrieveUserTypeById(userTypeId, context).getName();
        List<Long> roleIds = new ArrayList<Long>();
        for (RoleEntity role : RoleStorageManager.getInstance()
                .retrieveAllRolesByUserType(userType, context))
        {
            roleIds.add(role.getRole().getRoleId().getTeamsNumberId());
        }
        // With no roles the query is skipped, so no empty IN list reaches the database and the
        // empty list is returned.
        if (!roleIds.isEmpty())
        {
            try
            {
                users = context.getHibernateSession().createCriteria(TeamsUserEntity.class)
                        .add(Restrictions.in("groupId", roleIds)).list();
            }
            catch (HibernateException ex)
            {
                throwHibernateException(ex);
            }
        }
        log.trace("<<retrieveUsersByUserType()");
        return users;
    }

    /**
     * This function returns the user with the given user id, or null if there is none.
     */
    public TeamsUser getUserByUserId(String userId, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>getUserByUserId()");
        TeamsUser userInfo = null;
        try
        {
            // get queries by primary key and returns null, rather than throwing, when no row
            // exists.
            TeamsUserEntity user = context.getHibernateSession().get(TeamsUserEntity.class, userId);
            if (user != null)
            {
                userInfo = user.getTeamsUser();
            }
        }
        catch (HibernateException ex)
        {
            throwHibernateException(ex);
        }
        log.trace("<<getUserByUserId()");
        return userInfo;
    }

    /**
     * This function returns the user matching the teams user's participant id.
     */
    public TeamsUser retrieveUserByParticipantId(String participantId,
                                                 StorageContext context) throws BaseTeamsException
    {
        log.trace(">>retrieveUserByParticipantId()");
        if (log.isDebugEnabled())
        {
            log.debug("Retrieving user with participant id " + participantId);
        }

        TeamsUser userInfo = null;
        try
        {
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(GET_USER_BY_PARTICIPANT_ID_QUERY);
            query.setString("participantId", participantId);

            // uniqueResult gives null when there is no row. If more than one user carries the
            // participant id, it throws a NonUniqueResultException, a HibernateException that is
            // converted below.
            TeamsUserEntity user = (TeamsUserEntity)query.uniqueResult();
            if (user != null)
            {
                userInfo = user.getTeamsUser();
            }
        }
        catch (HibernateException ex)
        {
            throwHibernateException(ex);
        }

        log.trace("<<retrieveUserByParticipantId()");
        return userInfo;
    }

    /**
     * Checks whether an enabled user with the given user id exists.
     * @param userId The user id to query against.
     * @param passwordDigest Not used.
     * @param context The storage context.
     * @return A boolean as to whether the user exists or not.
     * @exception BaseTeamsException Any TeamsException.
     */
    public boolean doesUserExist(String userId, String passwordDigest, StorageContext context)
        throws BaseTeamsException
    {
        log.debug(">>doesUserExist()");
        boolean exists = false;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
                ps = context.getJDBCConnection().prepareStatement(USER_EXISTS_SQL);
                /* check if the user is marked as not disabled */
                ps.setString(1, userId);
                ps.setString(2, "N");

                // Execute the query
                rs = ps.executeQuery();
                // A count query always returns one row, so the else branch fires only if the
                // driver returns none. A count of 0, or of 2 or more, gives false.
                if (rs.next()) {
                        // exactly one matching row means the user exists
                        if ( rs.getInt(1) == 1) exists = true;
                }
                else
                {
                        throw new BaseTeamsException("message.error.user.query.no.data", "An error occurred executing SQL " + USER_EXISTS_SQL );
                }

        }
        catch(SQLException e)
        {
            throwSQLException(e);
        }
        finally
        {
            // Closed in finally on every path, including the thrown exceptions.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }

        log.trace("<<doesUserExist()");
        return exists;
    }


    /**
     * Checks whether an enabled user with the given login name exists.
     * @param loginName The login name to query against.
     * @param passwordDigest Not used.
     * @param context The storage context.
     * @return A boolean as to whether the user exists or not.
     * @exception BaseTeamsException Any TeamsException.
     */
    public boolean validateUserCredentials(String loginName, String passwordDigest, StorageContext context)
        throws BaseTeamsException
    {
        log.debug(">>doesUserExist()");
        boolean exists = false;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
                // The same check by login_id instead of user_id. The login name is compared as
                // given, without the case-ignoring path that the Hibernate lookups use.
                ps = context.getJDBCConnection().prepareStatement(VALIDATE_USER_SQL);
                /* check if the user is marked as not disabled */
                ps.setString(1, loginName);
                ps.setString(2, "N");

                // Execute the query

                rs = ps.executeQuery();
                if (rs.next()) {
                        // exactly one matching row means the user exists

                        if ( rs.getInt(1) == 1) exists = true;
                }
                else
                {
                        throw new BaseTeamsException("message.error.user.query.no.data", "An error occurred executing SQL " + VALIDATE_USER_SQL );
                }

        }
        catch(SQLException e)
        {
            throwSQLException(e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }

        log.trace("<<doesUserExist()");
        return exists;
    }


    /**
     * Retrieves a list of user ids which do not belong to the system administrator group.
     * @param userIds The user ids to query against.
     * @param context The storage context.
     * @param session
     * @return An array of user ids that do not belong to the system administrator group.
     * @exception BaseTeamsException Any TeamsException.
     */
    public String[] getUsersWhoAreNotSysAdmin(String[] userIds, StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        if(log.isDebugEnabled())
        {
            log.debug(">>>GetUsersWhoAreNotSysAdmin");
            log.debug(debugStringArray("Input UserIds", userIds));
        }
        String[] returnUserIds = null;

        Session hibersession = context.getHibernateSession();
        try {
                // The ids are bound to the userIdList parameter of the named query. The result
                // rows are TeamsUserEntity objects, and only their ids are kept.
                final List entityList = HibernateUtil.executeBatchableQueryWithParamList(
                    hibersession.getNamedQuery(GET_USERS_WHO_ARE_NOT_SYS_ADMIN), "userIdList", Arrays.asList(userIds));
                // No match leaves the result null, not an empty array.
                if (entityList != null && entityList.size() > 0)
                {
                    returnUserIds = new String[entityList.size()];
                    for (int i=0;i<entityList.size();i++)
                    {
                       TeamsUserEntity entity = (TeamsUserEntity) entityList.get(i);
                       returnUserIds[i] = entity.getUserId();
                    }
                }
        } catch (HibernateException e) {
            throwHibernateException(e);
        }

        if(log.isDebugEnabled())
        {
            log.debug(debugStringArray("Output UserIds", returnUserIds));
            log.debug("<<<GetUsersWhoAreNotSysAdmin");
        } // if
        return returnUserIds;

    } // getUsersWhoAreNotSysAdmin()

    /**
     * Formats a label and an array for debug output. For example, 'Input UserIds' with {"7","9"}
     * gives 'Input UserIds [7,9]', and a null array gives 'Input UserIds []'.
     */
    private String debugStringArray(String name, String[] strings)
    {
        // The buffer to create the string inside
        final StringBuilder buff = new StringBuilder(name).append(" [");
        if(strings != null)
        {
            for(int i = 0; i < strings.length; i++)
            {
                if(i > 0) buff.append(",");
                final String string = strings[i];
                buff.append(string);
            }
        } // if
        buff.append("]");
        // Return the string
        return buff.toString();
    } // debugStringArray()


    /**
     * Grants the user as a candidate user group administrator.
     * @param user The user.
     * @param context The storage context.
     * @param session The session.
     * @exception BaseTeamsException Any TeamsException.
     */
    public void grantCandidateUserGroupAdministrator(
        UserIdentifier user, StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        Session hibersession = context.getHibernateSession();

        try {
            // updateUserAsCandidate adds a row only if none exists, so granting twice leaves one
            // entry. The flush writes it at once.
            updateUserAsCandidate(user.asString(),
                "USRGROUP", true, hibersession);
            hibersession.flush();
        } catch (HibernateException ex) {
            throwHibernateException(ex);
        }

    }

    /**
     * Removes this user as a candidate user group administrator..
     */
    public void revokeCandidateUserGroupAdministrator(UserIdentifier user,
        StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        Session hibersession = context.getHibernateSession();

        try {
            // Deletes every candidate row of this type for the user; revoking a user who has none
            // changes nothing.
            this.updateUserAsCandidate(user.asString(),
                "USRGROUP",
                false, hibersession);
            hibersession.flush();
        } catch (HibernateException ex) {
            throwHibernateException(ex);
        }
    }

    /**
     * Grant the user as a candidate security policy administrator.
     */
    public void grantCandidateSecurityPolicyAdministrator(UserIdentifier user,
        StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        Session hibersession = context.getHibernateSession();

        try {
            // Same grant path for the SECPOL type: at most one row is added, and the flush writes
            // it at once.
            updateUserAsCandidate(user.asString(),
                "SECPOL",
                true, hibersession);
            hibersession.flush();
        } catch (HibernateException ex) {
            throwHibernateException(ex);
        }
    }

    /**
     * Remove this user as a candidate security policy administrator.
     */
    public void revokeCandidateSecurityPolicyAdministrator(UserIdentifier user,
        StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        Session hibersession = context.getHibernateSession();

        try {
            // Deletes every SECPOL candidate row of the user, then flushes.
            updateUserAsCandidate(user.asString(),
                "SECPOL",
                false, hibersession);
            hibersession.flush();
        } catch (HibernateException ex) {
            throwHibernateException(ex);
        }
    }

    /**
     * Shortcut with no group-id filter. ownershipType still narrows the groups, and null means
     * every ownership type.
     */
    public UserGroup[] retrieveUsersUserGroups(UserIdentifier userId, StorageContext context, SecuritySession session,
        String ownershipType) throws BaseTeamsException
    {
      return retrieveUsersUserGroups(userId, null, context, session, ownershipType);
    }

    /**
     * Retrieves all the user groups that the user belongs to.
     * @param userId The user id to retrieve user groups for.
     * @param userGroupIds If not null, only these user groups are considered.
     * @param context The context to use.
     * @param session The session.
     * @param ownershipType ownership of the user groups returned, or null for all.
     * @return An arry of user groups based on the query.
     * @exception BaseTeamsException Any TeamsException.
     */
    public UserGroup[] retrieveUsersUserGroups(UserIdentifier userId, TeamsNumberIdentifier[] userGroupIds,
    		StorageContext context, SecuritySession session, String ownershipType)
        throws BaseTeamsException
    {
        Session hibersession = context.getHibernateSession();

        try {
            // Group ids are unwrapped to Long for the list parameter.
            Long[] userGroupIdsLong = null;
            if (userGroupIds != null)
            {
                userGroupIdsLong = new Long[userGroupIds.length];
                for (int i=0;i<userGroupIds.length;i++)
                    userGroupIdsLong[i] = userGroupIds[i].asLong();
            }
            String tableAlias = "ug";
            Class entityClass = UserGroupEntity.class;

            SQLQuery sqlQuery = null;
            // Four native queries cover the combinations of an optional ownership type and an
            // optional id list. Each binds the alias ug to UserGroupEntity so that Hibernate
            // builds entities from the selected columns. Example: ownership PUBLIC with ids {3,4}
            // uses the query that filters on both.
            if (ownershipType == null) {
            	if(userGroupIdsLong == null) {
            		sqlQuery = hibersession.createSQLQuery(GET_ALL_USER_USERGROUPS);
            		// tell hibernate to map the alias in the above sql query to this table and class
            		sqlQuery.addEntity(tableAlias, entityClass).setString("userId", userId.asString());
            	} else {
            		sqlQuery = hibersession.createSQLQuery(GET_USER_USERGROUPS_BY_USER_GROUP_IDS);
            		// tell hibernate to map the alias in the above sql query to this table and class
            		sqlQuery.addEntity(tableAlias, entityClass).setString("userId", userId.asString());
            		sqlQuery.setParameterList("userGroupIds", userGroupIdsLong);
            	}
            } else {
            	if(userGroupIdsLong == null) {
                	sqlQuery = hibersession.createSQLQuery(GET_USER_USERGROUPS_BY_OWNERSHIP_TYPE);
                    // tell hibernate to map the alias in the above sql query to this table and class
                    sqlQuery.addEntity(tableAlias, entityClass);
                    sqlQuery.setString("userId", userId.asString());
                    sqlQuery.setString("ownershipType", ownershipType);
            	} else {
            		sqlQuery = hibersession.createSQLQuery(GET_USER_USERGROUPS_BY_OWNERSHIP_TYPE_AND_USER_GROUP_IDS);
            		sqlQuery.addEntity(tableAlias, entityClass);
            		sqlQuery.setString("userId", userId.asString());
            		sqlQuery.setString("ownershipType", ownershipType);
            		sqlQuery.setParameterList("userGroupIds", userGroupIdsLong);
            	}
            }
            final List entityList = sqlQuery.list();
            // No membership gives an empty array here, unlike the administrator lookups below,
            // which return null.
            final UserGroup[] userGroups = new UserGroup[entityList.size()];
            for (int i=0;i<entityList.size();i++)
            {
                final UserGroupEntity entity = (UserGroupEntity) entityList.get(i);
                userGroups[i] = entity.getUserGroup();
            }
            return userGroups;
        } catch (HibernateException e) {
            throwHibernateException(e);
        }
        // Reached only for the compiler, because throwHibernateException always throws.
        return null;

    }

    /**
     * Helper method that checks to see if this user is a member of the base user group (id 1)
     * @param user
     * @param context
     * @return true if the user is in the base group, false otherwise
     * @throws BaseTeamsException
     */
    private boolean isUserInRootUserGroup(UserIdentifier user, StorageContext context)
        throws BaseTeamsException
    {
        boolean exists = false;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // Counts the user's rows for the base group with plain JDBC. Only a count of exactly
            // one returns true.
            String sqlString = "select count(*) from user_group_users where user_id = ? and user_group_id = ?";
                ps = context.getJDBCConnection().prepareStatement(sqlString);
                ps.setString(1,  user.asString());
                ps.setLong(2, Long.parseLong(BASE_GROUP_ID) );

                // Execute the query

                rs = ps.executeQuery();
                if (rs.next()) {
                        // exactly one matching row means the user is in the base group

                        if ( rs.getInt(1) == 1) exists = true;
                }
                else
                {
                        throw new BaseTeamsException("message.error.user.query.no.data", "An error occurred retrieving information about user's root group membership");
                }

        }
        catch(SQLException e)
        {
            throwSQLException(e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }

        log.debug("<<doesUserExist()");
        return exists;
    }

    /**
     * Retrieves the security policies that the user is administrator for.
     */
    public SecurityPolicy[] retrieveAdministratorSecurityPolicies(UserIdentifier user,
        StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>RetrieveAdministratorSecurityPolicies");
        Session hibersession = context.getHibernateSession();

        try {
            // security_administrators rows of type SECPOL link the user to security policies. The
            // native query maps the sp alias to SecurityPolicyEntity.
            String sqlString = "select {sp.*} from security_policies {sp}, security_administrators sa "
                + "where sa.security_entity_id = sp.id and sa.user_id = :userId "
                + "and sa.security_entity_type = :entityType";

            String tableAlias = "sp";
            Class entityClass = SecurityPolicyEntity.class;
            SQLQuery sqlQuery = hibersession.createSQLQuery(sqlString);
            // tell hibernate to map the alias in the above sql query to this table and class
            sqlQuery.addEntity(tableAlias, entityClass);
            sqlQuery.setString("userId", user.asString());
            sqlQuery.setString("entityType", "SECPOL");

            final List policies = sqlQuery.list();
            // No row returns null, not an empty array.
            if (policies != null && policies.size() > 0)
            {
                final SecurityPolicy[] secPolicies = new SecurityPolicy[policies.size()];
                for (int i =0; i<policies.size(); i++)
                {
                    final SecurityPolicyEntity entity = (SecurityPolicyEntity) policies.get(i);
                    secPolicies[i] = entity.getSecurityPolicy();
                }
                return secPolicies;
            }
        } catch (HibernateException ex) {
            throwHibernateException(ex);
        }
        return null;

    }


    /**
     * Retrieves the user groups that the user is administrator for.
     */
    public UserGroup[] retrieveAdministratorUserGroups(UserIdentifier user,
        StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>RetrieveAdministratorUserGroups");
        Session hibersession = context.getHibernateSession();

        try {
            // The same join, for USRGROUP rows against user_groups.
            String sqlString = "select {ug.*} from user_groups {ug}, security_administrators sa "
                + "where sa.security_entity_id = ug.id and sa.user_id = :userId "
                + "and sa.security_entity_type = :entityType";

            String tableAlias = "ug";
            Class entityClass = UserGroupEntity.class;
            SQLQuery sqlQuery = hibersession.createSQLQuery(sqlString);
            // tell hibernate to map the alias in the above sql query to this table and class
            sqlQuery.addEntity(tableAlias, entityClass);
            sqlQuery.setString("userId", user.asString());
            sqlQuery.setString("entityType", "USRGROUP");

            final List groups = sqlQuery.list();
            // Returning null when the user administers no group is what createUser and updateUser
            // test when rejecting callers who are not administrators.
            if (groups != null && groups.size()>0 )
            {
                final UserGroup[] userGrps = new UserGroup[groups.size()];
                for (int i=0; i<groups.size();i++)
                {
                    final UserGroupEntity entity = (UserGroupEntity)groups.get(i);
                    userGrps[i] = entity.getUserGroup();
                }
                return userGrps;
            }
        } catch (HibernateException ex) {
            throwHibernateException(ex);
        }
        return null;
    }

    /**
     * Retrieve only the users who are administrators for the user groups.
     * @param userId
     * @param context
     * @param session
     * @return the administrator users, or null if there are none
     * @throws BaseTeamsException
     */
    public TeamsUser[] retrieveUserGroupAdministratorsUsers(UserIdentifier userId, StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>RetrieveUserGroupAdministratorsUsers");
        Session hibersession = context.getHibernateSession();
        TeamsUser[] teamsUserArray = null;
        try {
            // Runs the named admin-users query with entity type USRGROUP and the given user id
            // bound. An empty result returns null.
            final List entityList = hibersession.getNamedQuery(GET_ADMIN_USERS).setString("entityType", "USRGROUP")
                    .setString("userId", userId.asString()).list();
            if (entityList == null || entityList.size() == 0)
            {
                log.debug("<<<RetrieveUserGroupAdministratorsUsers. No users.");
                return null;
            }
            teamsUserArray = new TeamsUser[entityList.size()];
            for(int i=0; i<entityList.size(); i++)
            {
              TeamsUserEntity entity = (TeamsUserEntity) entityList.get(i);
              teamsUserArray[i]= entity.getTeamsUser();
            }
        }
        catch (HibernateException e) {
            throwHibernateException(e);
        }

        log.debug("<<<RetrieveUserGroupAdministratorsUsers");
        return teamsUserArray;
    }



    /**
     * Retrieves all the currently active client sessions in
     * the system.
     *
     * @param context the storage context.
     * @param session The session object to query with.
     * @return An array of client session.
     * @exception BaseTeamsException Any TeamsException.
     */
    public  ClientSession[] retrieveAllClientSessions(StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        ClientSession[] sessionArray = null;
        Session hibersession = context.getHibernateSession();

        try {

            // An unrestricted criteria query over every stored client session. An empty table
            // gives an empty array.
            List entityList =  hibersession.createCriteria(ClientSessionEntity.class).list();
            if (entityList == null)
                return null;
            sessionArray = new ClientSession[entityList.size()];
            for (int i =0;i<entityList.size();i++)
            {
                ClientSessionEntity entity = (ClientSessionEntity) entityList.get(i);
                sessionArray[i] = entity.getClientSession();
            }
        } catch (HibernateException e) {
            throwHibernateException(e);
        }
        return sessionArray;
    }


    /**
     * Retrieves the user as security policy administrator candidate.
     */
    public Boolean retrieveIsSecurityPolicyCandidateAdministrator(UserIdentifier user,
        StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>retrieveIsSecurityPolicyCandidateAdministrator");
        Session hibersession = context.getHibernateSession();

        // Delegates to the shared candidate lookup with type SECPOL. The result is TRUE or FALSE
        // and never null.
        return isUserCandidateAdmin(user.asString(), 
            "SECPOL", hibersession);
    }

    /**
     * Retrieves the user as user group administrator candidate.
     */
    public Boolean retrieveIsUserGroupCandidateAdministrator(UserIdentifier user,
        StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        log.debug(">>>retrieveIsUserGroupCandidateAdministrator");
        Session hibersession = context.getHibernateSession();

        // The same lookup with type USRGROUP. updateUser also calls it with the caller's own id to
        // decide whether the caller is restricted.
        return  isUserCandidateAdmin(user.asString(), 
            "USRGROUP", hibersession);

    }

    /* ---==[ Used Methods ]==--- */

    /**
     * Retrieves the next valid user id for this repository.
     * @return The new user id.
     * @exception BaseTeamsException If the value could not be retrieved.
     */
    private long getUserId(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>getUserId()");

        // Reads the next value of user_seq over the context's JDBC connection; createUser turns it
        // into the string user id.
        long id = SequenceUtil.getNextValueInSequence(USER_SEQUENCE, context.getJDBCConnection());

        log.trace("<<getUserId()");
        return id;
    }



    /**
     * Deletes the preferences for the user if exist.
     */
    private void deletePreferences(String suserId, Session hiberSession)
        throws BaseTeamsException
    {
            try {
                // Loads every preference row of the user and deletes each one through the session.
                // The deletes reach the database at the next flush.
                StringBuilder buf = new StringBuilder();
                buf.append("from com.eldanex.server.preference.entity.UserP13NEntity as pref ");
                buf.append("where pref.userId = :userId");
                Query query = hiberSession.createQuery(buf.toString());
                query.setString("userId", suserId);

                List prefs = query.list();

                // Remove the p13nentries
                if (prefs != null && prefs.size() > 0)
                {
                    for (int i = 0; i < prefs.size(); i++) {
                        UserP13NEntity p13NEntity = (UserP13NEntity)prefs.get(i);
                        hiberSession.delete(p13NEntity);
                    }
                }
            } catch (HibernateException ex) {
                throwHibernateException(ex);
            }
    }


    /**
     * Copies the preferences to the new user.
     */
    private void copyPreferences(String suserId, String preferenceTemplate, Session hiberSession)
        throws BaseTeamsException
    {
            try {
                // Each template row named preferenceTemplate becomes one new preference row for
                // the user, with the template's section id and its XML blob read as bytes. A
                // template name with no rows copies nothing.
                StringBuilder buf = new StringBuilder();
                buf.append("from com.eldanex.server.preference.entity.PreferenceTemplateEntity as pref ");
                buf.append("where pref.name = :name");
                Query query = hiberSession.createQuery(buf.toString());
                query.setString("name", preferenceTemplate);

                List prefs = query.list();

                // Copy each template entry to the user
                if (prefs != null && prefs.size() > 0)
                {
                    for (int i = 0; i < prefs.size(); i++)
                    {
                        PreferenceTemplateEntity pref = (PreferenceTemplateEntity)prefs.get(i);
                        UserP13NEntity userPrefEntity = new UserP13NEntity();
                        userPrefEntity.setUserId(suserId);
                        {
                            try
                            {
                                userPrefEntity.setXmlData(SqlUtil.extractBytesFromBlob(pref.getXmlData()));
                            }
                            catch(SQLException ex)
                            {
                                // A SQLException while reading the blob is converted with its own
                                // debug message.
                                throwSQLException(ex,"Error extracting bytes from blob"); 
                            }
                        }
                        userPrefEntity.setXmlSectionId(pref.getXmlSectionId());
                        hiberSession.save(userPrefEntity);
                    }
                }

            } catch (HibernateException ex) {
                throwHibernateException(ex);
            }

    }


    /**
     * Returns TRUE if at least one candidate administrator row exists for the user and entity
     * type, otherwise FALSE. A query failure throws instead of returning, so the final return is
     * only for the compiler.
     */
    private Boolean isUserCandidateAdmin(String userId, String type, Session hibersession)
        throws BaseTeamsException
    {
        try {
             StringBuilder buf = new StringBuilder();
             buf.append("from com.eldanex.server.security.entity.SecurityCandidateAdministratorEntity as candidate ");
             buf.append("where candidate.securityAdministrator.userId = :userId and ");
             buf.append("candidate.securityAdministrator.entityType = :entityType");
             Query query = hibersession.createQuery(buf.toString());
             query.setString("userId", userId);
             query.setString("entityType", type);

             final List admins = query.list();
             if (admins != null && admins.size()> 0)
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        } catch (HibernateException ex) {
            throwHibernateException(ex);
        }
        return Boolean.FALSE;
    }

    /**
     * Saves a non-administrator membership row for each group id in the list. Group 1 is skipped
     * unless addBaseGrp is true, so a caller that has already saved the base row passes false. The
     * method ends with flush then clear: the flush writes every pending change in the session, and
     * clear detaches every loaded entity, so entities the caller holds are no longer managed
     * afterwards.
     */
    private void addUserToUserGroup(List userGroups, String userId, boolean addBaseGrp,
             Session hibersession)
        throws BaseTeamsException
    {
        try {
            for (int x=0;x<userGroups.size();x++)
            {
                UserGroupUserEntity userGrp = new UserGroupUserEntity();
                final Long id = ((TeamsNumberIdentifier) userGroups.get(x)).getTeamsNumberId();
                // Example: with [1,4,6] and addBaseGrp false, rows are saved for 4 and 6 only.
                if(id.compareTo(new Long(BASE_GROUP_ID))!=0 || addBaseGrp) //allow adding to base group only if the flag is set to true.
                {
                    log.debug("Adding user ["+ userId + "] to user group [" + id + "].");
                    userGrp.setUserId(userId);
                    userGrp.setUserGroupId(id);
                    userGrp.setAdministrator("N");

                    hibersession.save(userGrp);
                }
            }
            hibersession.flush();
            hibersession.clear();
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }
    }

    /**
     * Linear scan of the TeamsNumberIdentifier ids. compareTo compares Long values, where == would
     * compare boxed references. userId only labels the debug message.
     */
    private boolean isUserInUserGroup(String userId, Long groupId, List userGroups)
    {
        boolean isInGroup = false;
        for (int i=0;i<userGroups.size();i++)
       {
           Long id = ((TeamsNumberIdentifier) userGroups.get(i)).getTeamsNumberId();
           if (id.compareTo(groupId) == 0)
           {
               isInGroup = true;
               break;
           }
       }


        log.debug("user [" + userId + "] is in group[" + groupId + "] : " + isInGroup);
        return isInGroup;
    }

    /**
     * The same value scan as isUserInUserGroup, used to test whether a current group is still in
     * the requested selection.
     */
    private boolean isGroupSelected(Long groupId, List userGroups) {
    boolean isInGroup = false;
    for (int i = 0; i < userGroups.size(); i++) {
      Long id = ((TeamsNumberIdentifier) userGroups.get(i)).getTeamsNumberId();
      if (id.compareTo(groupId) == 0) {
        isInGroup = true;
        break;
      }
    }

    log.debug("isGroupSelected>> user selected to add group[" + groupId + "] : " + isInGroup);
    return isInGroup;
  }
    /**
     * Saves one non-administrator membership row and flushes at once, then writes an AddUser audit
     * entry through ServerLog. A failed save throws before the audit entry, so only successful
     * adds are logged. Unlike the list variant, it does not clear the session.
     */
    private void addUserToUserGroup(String userId, TeamsNumberIdentifier groupId, StorageContext context, SecuritySession session) throws BaseTeamsException
  {

        log.debug("addUserToUserGroup>> Adding user [" + userId + "] to the group [" + groupId + "]");

        Session hibersession = null;
        try {
            hibersession = context.getHibernateSession();

            UserGroupUserEntity entity = new UserGroupUserEntity();
            entity.setUserId(userId);
            entity.setUserGroupId(groupId.getTeamsNumberId());
            entity.setAdministrator("N");

            hibersession.save(entity);
            hibersession.flush();
        } catch (HibernateException e) {
            throwHibernateException(e);
        }
        UserGroupLogMessage msg = new UserGroupLogMessage("AddUser", userId, groupId);
        ServerLog.log(msg, context, session);
    }

 /**
  * Delegates the delete to SecurityStorageManager with a one-element user list, then records a
  * RemoveUser audit entry.
  */
 private void removeUserFromUserGroup(String userId, TeamsNumberIdentifier groupId,
            StorageContext context, SecuritySession session)
            throws BaseTeamsException
    {

        log.debug("removeUserFromUserGroup>> Removing user [" + userId + "] from the group [" + groupId + "]");

        List users = new ArrayList();
        users.add(userId);
        SecurityStorageManager.getInstance().removeUserGroupUsers(groupId, users, context, session);
        UserGroupLogMessage msg = new UserGroupLogMessage("RemoveUser", users, groupId);
        ServerLog.log(msg, context, session);
    }


    /**
     * Queues a new candidate administrator row of the given entity type, which reaches the
     * database at the caller's next flush. It does not look for an existing row;
     * updateUserAsCandidate checks that before calling it.
     */
    private void addUserAsCandidate(String userId, String type, Session hibersession)
        throws BaseTeamsException
    {
        try
        {
            SecurityCandidateAdministratorEntity secCandAdmin = new SecurityCandidateAdministratorEntity();
            log.debug("addUserAsCandidate>> Creating entry for candidate security administrator");
            secCandAdmin.setUserId(userId);
            secCandAdmin.setSecurityEntityType(type);

            hibersession.save(secCandAdmin);
        }
        catch (HibernateException ex)
        {
            throwHibernateException(ex);
        }
    }

    /**
     * Looks up every group the user administers and removes the user as administrator of each, one
     * call per group. A null group list means there is nothing to remove.
     */
    private void removeUserGroupAdministratorsAssociation(String userId, StorageContext context,
            SecuritySession session)
        throws BaseTeamsException
    {
       List groups = SecurityStorageManager.getInstance().retrieveUserGroupAdministratorGroupIds(userId, context, session);
       if (groups != null)
       {
        List<String> users = new ArrayList<String>();
        users.add(userId);
        for (Object obj : groups)
            {
              SecurityStorageManager.getInstance().removeUserGroupAdministrators((TeamsNumberIdentifier) obj, users, context, session);
            }
       }
    }


    /**
     * Update the user as candidate flag. Existing candidate entries are deleted if 'isCandidate'
     * is false; a new entry is created if 'isCandidate' is true and none exists yet.
     */
    private void updateUserAsCandidate(String userId, String type, boolean isCandidate, Session hibersession)
        throws BaseTeamsException
    {
        try
        {
            StringBuilder buf = new StringBuilder();
             buf.append("from com.eldanex.server.security.entity.SecurityCandidateAdministratorEntity as candidate ");
             buf.append("where candidate.securityAdministrator.userId = :userId and ");
             buf.append("candidate.securityAdministrator.entityType = :entityType");
             Query query = hibersession.createQuery(buf.toString());
             query.setString("userId", userId);
             query.setString("entityType", type);
             final List admins = query.list();
             // Example: revoking with two existing rows deletes both; granting with one existing
             // row changes nothing; granting with none adds one.
             if (admins != null && admins.size() > 0)
             {
                if (!isCandidate)
                {// delete the objs directly.
                  for (int i =0;i<admins.size();i++)
                  {
                     SecurityCandidateAdministratorEntity entity = (SecurityCandidateAdministratorEntity) admins.get(i);
                     hibersession.delete(entity);
                  }

                }
             }
             else
             {
                if (isCandidate)
                    addUserAsCandidate(userId, type, hibersession);
             }
        }
        catch (HibernateException ex)
        {
            throwHibernateException(ex);
        }
    }

    /**
     * Removes the user's memberships with a named bulk delete chosen by the caller's role; a
     * caller who is not a system administrator uses the variant that also takes their own id as
     * logged_in_user_id. Bulk deletes bypass the session, so the session is flushed and cleared
     * afterwards to drop entities that may no longer match the database.
     */
    private void deleteUserFromAllNonSystemUserGroups(String userId, SecuritySession session, Session hibersession)
        throws BaseTeamsException
    {
        log.trace(">>>DeleteUserFromAllNonSystemUserGroups");
        if(log.isDebugEnabled()) log.debug("Deleting user [" + userId + "] from all user groups (except SYSTEM user groups).");
        try {
            Query query = null;
            if (session.isSystemAdministrator())
                query = hibersession.getNamedQuery(DELETE_USER_FROM_NON_SYSTEM_GROUPS_QUERY);
            else {
                query = hibersession.getNamedQuery(DELETE_USER_FROM_NON_SYSTEM_GROUPS_QUERY_NON_ADMIN);
                query.setString("logged_in_user_id", session.getUserId().asString());
                    }
            query.setString("userId", userId);
            int rows = query.executeUpdate();
            if(log.isDebugEnabled()) log.debug("deleted " + rows + " rows");
            hibersession.flush();
            hibersession.clear();
        } catch (HibernateException ex) {
            throwHibernateException(ex);
        }
        log.trace("<<<DeleteUserFromAllNonSystemUserGroups");
    }
     
    /* ---==[ Helper Methods ]==--- */
    /**
     * Simple method to throw a Hibernate Exception.
     */
    private void throwHibernateException(HibernateException e)
        throws BaseTeamsException
    {
        // Uses the default debug text and no data map.
        throwHibernateException(e, "Hibernate Exception.");
    }
    /**
     * Simple method to throw a Hibernate Exception.
     */
    private void throwHibernateException(HibernateException e, String debugMsg)
        throws BaseTeamsException
    {
        throwHibernateException(e, null, debugMsg);
    }
    /**
     * Simple method to throw a Hibernate Exception.
     */
    private void throwHibernateException(HibernateException e, Map dataMap, String debugMsg)
        throws BaseTeamsException
    {
        // Every Hibernate failure that goes through these helpers reaches the caller as a
        // BaseTeamsException with this message id and the original exception as its cause. The
        // method always throws, so code after a call to it never runs.
        final String msgId = "message.error.user.hibernate.exception";

        final BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
        bte.setData(dataMap);
        bte.initCause(e);
        throw bte;
    }
    /**
     * Simple method to throw a SQLException.
     */
    private void throwSQLException(SQLException e)
        throws BaseTeamsException
    {
        // Default debug text for SQL failures.
        throwSQLException(e, "SQLException");
    }

    /**
     * Simple method to throw a SQLException.
     */
    private void throwSQLException(SQLException e, String debugMsg)
        throws BaseTeamsException
    {
        // All SQL failures share this message id, with the SQLException set as the cause.
        final String msgId = "message.error.user.sql.exception";
        final BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
        bte.initCause(e);
        throw bte;
    }
    /**
     * Simple method to throw a TeamsDigestException.
     */
    private void throwDigestException(TeamsDigestException e, String debugMsg)
        throws BaseTeamsException
    {
        // Converts a digest failure the same way, under its own message id.
        final String msgId = "message.error.user.digest.error";

        final BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
        bte.initCause(e);
        throw bte;
    }
    /**
     * Simple method to throw an invalid parameter exception.
     */
    private void throwBadParameterException(String parameterName, String debugMsg)
        throws BaseTeamsException
    {
        // The parameter name is passed in the data map under "Parameter Name". No cause is set,
        // because there is no underlying exception.
        final String msgId = "message.error.user.invalid.parameter";

        final BaseTeamsException bte = new BaseTeamsException(msgId, debugMsg);
        final Map dataMap = new HashMap();
        dataMap.put("Parameter Name", parameterName);
        bte.setData(dataMap);
        throw bte;
    }

    /**
     * Utility method to check if the Hibernate exception is a unique constraint
     * violation on the login id.
     * @param e The HiberanteException
     * @returns Returns true if login Id unique constraint violated, false otherwise.
     */
    private boolean isLoginUniqueConstraint(HibernateException e)
    {
        // Only the cause of the Hibernate exception is examined; an exception without a cause is
        // never treated as a violation.
        log.debug("isLoginUniqueConstraint::Hibernate exception message=" + e.getMessage());
        if (e.getCause() != null)
        {
            final Throwable cause = e.getCause();
            final String message = cause.getMessage();
            log.debug("isLoginUniqueConstraint::Hibernate cause exception message=" + message);
            // Oracle Unique Constraint Violation = ORA-00001
            if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
            {
                if (message != null && message.indexOf("ORA-00001") != -1)
                {
                    log.debug("Login Id Unique Constraint IS violated.");
                    return true;
                }
            }
            // Postgresql Unique Constraint Violation = SQLState 23505 (the driver's message does not hold it)
            else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
            {
                if (cause instanceof SQLException && "23505".equals(((SQLException) cause).getSQLState()))
                {
                    log.debug("Login Id Unique Constraint IS violated.");
                    return true;
                }
            }
            // Hana Unique Constraint Violation 
            else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA)
            {
                if (message != null && message.indexOf("unique constraint violated") != -1)
                {
                    log.debug("Login Id Unique Constraint IS violated.");
                    return true;
                }
            }
            //MSSQL Unique Constraint Violation 
            if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer)
            {
                // Written as a separate if rather than else-if. DB_TYPE holds one value, so at
                // most one of the four tests can match.
                if (message != null && message.indexOf("Violation of UNIQUE KEY constraint") != -1)
                {
                    log.debug("Login Id Unique Constraint IS violated.");
                    return true;
                }
            }
            
        }
        log.debug("Login Id Unique Constraint IS NOT violated.");
        return false;
    }

    /**
     * Counts users whose is_disabled is N in either case, leaving out the two fixed login ids
     * TEAMS and TSERVER.
     */
    private static final String ENABLED_USER_COUNT_SQL = "select count(*) from users where upper(is_disabled)='N' and login_id != 'TEAMS' and login_id != 'TSERVER'";

	public int retrieveEnabledUserCount(SecuritySession session, StorageContext context) throws BaseTeamsException
	{												    								
        log.trace(">>retrieveEnabledUserCount()");
        
        // -1 is only the starting value: a successful query always replaces it, and a missing row
        // throws.
        int numUsers = -1;
        
        //Create a prepared statement and a result set
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        //Start the try
        try
        {
            ps = context.getJDBCConnection().prepareStatement( ENABLED_USER_COUNT_SQL );            
            rs = ps.executeQuery();
            if (rs.next())
            {
                numUsers = rs.getInt(1);
            }
            else
            {
                throw new BaseTeamsException( "message.error.security.query.no.data", "An error occurred executing SQL: " + ENABLED_USER_COUNT_SQL );
            }
        }
        catch(SQLException e)
        {
            throwSQLException(e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }
            
        log.trace("<<retrieveEnabledUserCount()");
        
        return numUsers;
    }

    /**
     * This method returns a map of each userType as Key and the No of users corresponding to userType as Value.
     * @param session
     * @param context
     * @return the map of user type to user count
     */
    public Map<String, Integer> retrieveUserTypeToCountMap(SecuritySession session, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>retrieveUserTypeToCountMap()");
        Map<String, Integer> userTypeToCountMap = new HashMap<String, Integer>();
        Session hibersession = context.getHibernateSession();
        try
        {
            // Each named query returns a one-element list holding a Long count, narrowed to int
            // for the map.
            Query query1 = hibersession.getNamedQuery(GET_ENABLED_STANDARD_USER_COUNT);
            List<Long> result1 = query1.list();
            userTypeToCountMap.put("StandardEnabled", result1.get(0).intValue());
            log.debug("Enabled Standard Users Count "+userTypeToCountMap.get("StandardEnabled"));

            Query query2 = hibersession.getNamedQuery(GET_ENABLED_READONLY_USER_COUNT);
            List<Long> result2 = query2.list();
            userTypeToCountMap.put("ReadOnlyEnabled", result2.get(0).intValue());
            log.debug("Enabled ReadOnly Users Count" +userTypeToCountMap.get("ReadOnlyEnabled"));

            Query query3 = hibersession.getNamedQuery(GET_DISABLED_STANDARD_USER_COUNT);
            List<Long> result3 = query3.list();
            userTypeToCountMap.put("StandardDisabled", result3.get(0).intValue());
            log.debug("Disabled Standard Users Count "+userTypeToCountMap.get("StandardDisabled"));

            Query query4 = hibersession.getNamedQuery(GET_DISABLED_READONLY_USER_COUNT);
            List<Long> result4 = query4.list();
            userTypeToCountMap.put("ReadOnlyDisabled", result4.get(0).intValue());
            log.debug("Disabled ReadOnly Users Count" +userTypeToCountMap.get("ReadOnlyDisabled"));
            // All is the sum of the two enabled counts only, with disabled users left out.
            // Example: 10 enabled standard and 4 enabled read-only users give All = 14.
            userTypeToCountMap.put("All", userTypeToCountMap.get("StandardEnabled") + userTypeToCountMap.get("ReadOnlyEnabled"));
        }
        catch(HibernateException e)
        {
            // Unlike most methods here, a Hibernate failure is wrapped under the common database
            // error message id.
            throw new BaseTeamsException("message.error.common.database.error", "An database error occured", e);
        }
        log.trace("<<retrieveUserTypeToCountMap()");
        return userTypeToCountMap;
    }

    /**
     * Returns the domain of the user with the given login name, using one of two named queries
     * chosen by the case-sensitive login setting, or null when no user matches. More than one
     * match makes uniqueResult throw a NonUniqueResultException, which is wrapped below. The
     * caller passes the Hibernate session directly instead of a StorageContext.
     */
    public String retrieveUserDomainByLoginName(final String loginName, final Session hibernatesession) throws BaseTeamsException
    {
        log.trace(">>retrieveUserDomainByLoginName()");
        String userDomain = null;
        try
        {
            Query query = null;
            if(isCaseSensitiveLoginNamesAllowed())
            {
                query = hibernatesession.getNamedQuery(GET_USER_DOMAIN_BY_LOGIN_NAME);
            }
            else
            {
                query = hibernatesession.getNamedQuery(GET_USER_DOMAIN_BY_LOGIN_NAME_CASE_IGNORED);
            }
            query.setString("loginName", loginName);
            userDomain = (String)query.uniqueResult();
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.user.hibernate.exception", "Executing query failed", e);
        }
        log.trace("<<retrieveUserDomainByLoginName()");
        return userDomain;
    }

    /**
     * Returns one page of users that match the field criteria, sorted as the criteria asks,
     * combined with the members of a requested user group as retrieveUsers does. offset and limit
     * apply only to the database query; the group list is merged in full. Unlike retrieveUsers,
     * the active/inactive and license filter stays on the criteria and can force AND.
     */
    public List retrievePagedUsers(UserCriteria userCriteria, int offset, int limit,
            StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>retrievePagedUsers");
        long start = System.currentTimeMillis();
        boolean sortbyLicense = false;
        try{
            Session hibersession = context.getHibernateSession();
            Criteria criteriaQuery = hibersession.createCriteria(TeamsUserEntity.class);
            // createAlias uses an inner join by default, so only users with participant, role and
            // template rows are returned. The aliases also make roleData.name and
            // prefData.template.name usable for sorting.
            criteriaQuery.createAlias("participant", "userdata");
            criteriaQuery.createAlias("role", "roleData");
            criteriaQuery.createAlias("template", "prefData");
            String caller = "retrievePagedUsers";
            List<Criterion> criterionList =  generateExpressionsFromUserCriteria(userCriteria, caller);
            addExpressionListToHibernateCriteria(criteriaQuery, criterionList, userCriteria, caller);
            List userGroupUsers = generateUserGroupsUsersFromUserCriteria(userCriteria, caller, context, session);
            boolean isAsc = true;

            // Sort type 1 means descending; null or any other value sorts ascending.
            if(userCriteria.getSortType() !=null && userCriteria.getSortType().equals(1))
                isAsc = false;

            if(userCriteria.getSortByName() !=null)
            {
                // Sort names are matched case-insensitively against enum names. The role and
                // preference sorts add userId as a second key, so users with the same role or
                // template keep a fixed order from page to page.
                if(userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.USER_NAME.name()))
                {
                    if(isAsc) criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("name"));
                    else criteriaQuery.addOrder(org.hibernate.criterion.Order.desc("name"));
                }
                else if(userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.LOGIN_NAME.name()))
                {
                    if(isAsc) criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("loginName"));
                    else criteriaQuery.addOrder(org.hibernate.criterion.Order.desc("loginName"));

                }
                else if(userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.ROLE.name()))
                {
                    if(isAsc)
                    {
                        criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("roleData.name"));
                        criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("userId"));
                    }
                    else
                    {
                        criteriaQuery.addOrder(org.hibernate.criterion.Order.desc("roleData.name"));
                        criteriaQuery.addOrder(org.hibernate.criterion.Order.desc("userId"));
                    }
                }
                else if(userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.USER_ID.name()))
                {
                    if(isAsc) criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("userId"));
                    else criteriaQuery.addOrder(org.hibernate.criterion.Order.desc("userId"));
                }
                else if(userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.IS_DISABLED.name()))
                {
                    if(isAsc) criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("isDisabled"));
                    else criteriaQuery.addOrder(org.hibernate.criterion.Order.desc("isDisabled"));
                }
                else if(userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.PREFERENCE.name()))
                {
                    if(isAsc)
                    {
                        criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("prefData.template.name"));
                        criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("userId"));
                    }
                    else
                    {
                        criteriaQuery.addOrder(org.hibernate.criterion.Order.desc("prefData.template.name"));
                        criteriaQuery.addOrder(org.hibernate.criterion.Order.desc("userId"));
                    }
                }
                else if(userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.FIRST_NAME.name()))
                {
                    if(isAsc) criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("userdata.participantData.firstName"));
                    else criteriaQuery.addOrder(org.hibernate.criterion.Order.desc("userdata.participantData.firstName"));
                }
                else if(userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.FIRST_AND_LAST_NAME.name()))
                {
                    if(isAsc) criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("userdata.participantData.firstAndLastName"));
                    else criteriaQuery.addOrder(org.hibernate.criterion.Order.desc("userdata.participantData.firstAndLastName"));
                }
                else if(userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.LAST_NAME.name()))
                {
                    if(isAsc) criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("userdata.participantData.lastName"));
                    else criteriaQuery.addOrder(org.hibernate.criterion.Order.desc("userdata.participantData.lastName"));
                }
                else if(userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.usersTypeEnum.STANDARD_ONLY.name()))
                {
                    // STANDARD_ONLY, a usersTypeEnum name, selects an in-memory sort by license
                    // type, and no database order is added for it.
                    sortbyLicense = true;
                }
                else
                {
                    // Any other name logs a warning and falls back to last name ascending, the
                    // same order used when no sort name is given.
                    log.warn("Unrecognized sort order specified in UserCriteria [" + userCriteria.getSortByName()
                        + "], using default sort order");
                    criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("userdata.participantData.lastName"));
                }
            }
            else
            {
                criteriaQuery.addOrder(org.hibernate.criterion.Order.asc("userdata.participantData.lastName"));
            }
            
            List<TeamsUserEntity> userList =Collections.EMPTY_LIST;
            // As in retrieveUsers, no field criteria means no query, and the paging values are set
            // only when the query runs.
            if (criterionList.size() > 0)
            {
                log.debug("retrievePagedUsers - Running Query...");
                criteriaQuery.setFirstResult(offset);
                criteriaQuery.setMaxResults(limit);
                userList = criteriaQuery.list();
            }
            // The license sort runs after the page has been read, so it orders only the users on
            // this page. A descending request reverses the sorted list.
            if(sortbyLicense && userList!=null)
            {
                Collections.sort(userList, new Comparator<TeamsUserEntity>()
                {
                     @Override
                     public int compare(TeamsUserEntity e1, TeamsUserEntity e2) {
                     return e1.getlicenseType().compareTo(e2.getlicenseType());
                      }
                });
                if(! isAsc) Collections.reverse(userList);

            }
            List returnList = new ArrayList();
            for (int i =0;i<userList.size(); i++)
            {
                TeamsUserEntity entity = userList.get(i);
                TeamsUser user = entity.getTeamsUser();
                returnList.add(user);
            }
            // The same merge rule as in retrieveUsers applies, with no sort afterwards, so an OR
            // merge returns the map's order rather than the requested one.
            if (userGroupUsers != null)
            {
                if (criterionList.size() > 0)
                    returnList = mergeTeamsUserLists(returnList, userGroupUsers, userCriteria.isOrOperator());
                else {
                    returnList = userGroupUsers;
                }
            }
            if (log.isDebugEnabled())
            {
                long end = System.currentTimeMillis();
                double time = ((double)(end-start)/1000.0);
                log.debug("<<getPagedUsers - Count of users returned [" + returnList.size() + "], Elapsed time [" + time + "] seconds.");
            }
            return returnList;
        }
        catch(HibernateException e)
        {
            throwHibernateException(e);
            return null;
        }

    }

    /**
     * Counts users for the same criteria as retrievePagedUsers, without paging. With field
     * criteria it counts only the criteria query, using a rowCount projection that returns a Long.
     * The group membership is used only when there are no field criteria, and its size is then the
     * count. With neither, the count is 0.
     */
    public Integer getPagedUsersCount(UserCriteria criteria,
            StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>>getPagedUsersCount");
        long start = System.currentTimeMillis();
        Integer count = 0;
        try{
            Session hibersession = context.getHibernateSession();
            Criteria criteriaQuery = hibersession.createCriteria(TeamsUserEntity.class);
            criteriaQuery.createAlias("participant", "userdata");
            String caller = "getPagedUsersCount";
            List<Criterion> criterionList =  generateExpressionsFromUserCriteria(criteria, caller);
            addExpressionListToHibernateCriteria(criteriaQuery, criterionList, criteria, caller);

            if (criterionList.size() > 0)
            {
                log.debug("getPagedUsersCount - Running Query...");
                criteriaQuery.setProjection(Projections.rowCount());
                count = ((Long)criteriaQuery.uniqueResult()).intValue();
            }
            else
            {
                List userGroupUsers = generateUserGroupsUsersFromUserCriteria(criteria, caller, context, session);
                if (userGroupUsers != null)
                    count = userGroupUsers.size();
            }
            if (log.isDebugEnabled())
            {
                long end = System.currentTimeMillis();
                double time = ((double)(end-start)/1000.0);
                log.debug("<<getPagedUsersCount - Count of users returned [" + count + "], Elapsed time [" + time + "] seconds.");
            }
        }
        catch(HibernateException e)
        {
            throwHibernateException(e);
        }

        return count;
    }

    /**
     * Turns each filled field of UserCriteria into one Hibernate criterion, skipping null and
     * empty fields. Text fields map '*' to '%' and '?' to '_' and are matched case-insensitively
     * with like; department and role are matched exactly. Example: first name 'an*' with
     * usersToShow ACTIVE_ONLY yields like firstName 'an%' and like isDisabled 'N', combined with
     * AND.
     */
    private List<Criterion> generateExpressionsFromUserCriteria(UserCriteria userCriteria, String caller)
    {
        List<Criterion> criterionList = new ArrayList<Criterion>();
        if (userCriteria.getFirstName() != null && userCriteria.getFirstName().length() > 0)
        {
            String firstName = userCriteria.getFirstName();
            firstName = firstName.replace('*', '%');
            firstName = firstName.replace('?','_');

            log.debug(caller + " - First Name:    " + firstName);
            criterionList.add(Restrictions.like("userdata.participantData.firstName", firstName).ignoreCase());
        }

        if (userCriteria.getLastName() != null && userCriteria.getLastName().length() > 0)
        {
            String lastName =        userCriteria.getLastName();
            lastName = lastName.replace('*', '%');
            lastName = lastName.replace('?','_');

            log.debug(caller + " - Last Name:     " + lastName);
            criterionList.add(Restrictions.like("userdata.participantData.lastName", lastName).ignoreCase());
        }
        if (userCriteria.getFirstAndLastName() != null && userCriteria.getFirstAndLastName().length() > 0)
        {
            String firstAndLastName =    userCriteria.getFirstAndLastName();
            firstAndLastName = firstAndLastName.replace('*', '%');
            firstAndLastName = firstAndLastName.replace('?','_');
            firstAndLastName = firstAndLastName.toLowerCase();

            log.debug(caller + " - First and Last Name:    " + firstAndLastName);
            criterionList.add(Restrictions.like("userdata.participantData.firstAndLastName", firstAndLastName).ignoreCase());
        }

        if (userCriteria.getUserId() != null && userCriteria.getUserId().asString().length() > 0)
        {
            String userId =    userCriteria.getUserId().asString();
            userId = userId.replace('*', '%');
            userId = userId.replace('?','_');

            log.debug(caller + " - User Id:       " + userId);
            criterionList.add(Restrictions.like("userId", userId).ignoreCase());
        }
        if (userCriteria.getLoginName() != null && userCriteria.getLoginName().length() > 0)
        {
            String loginName =    userCriteria.getLoginName();
            loginName = loginName.replace('*', '%');
            loginName = loginName.replace('?','_');

            log.debug(caller + " - Login Name:       " + loginName);
            criterionList.add(Restrictions.like("loginName", loginName).ignoreCase());
        }

        if (userCriteria.getDepartment() != null && userCriteria.getDepartment().asString().length() > 0)
        {
            String department = userCriteria.getDepartment().asString();
            log.debug(caller + " - Department:    " + department);
            // Department is an exact, case-insensitive equality, with no wildcard translation.
            criterionList.add(Restrictions.eq("userdata.participantData.department", department).ignoreCase());
        }

        if (userCriteria.getRoleId() != null)
        {
            Long roleId = userCriteria.getRoleId().getTeamsNumberId();
            log.debug(caller + " - Role Id:       " + roleId);
            // Role ids are compared with groupId, the property used for role filtering throughout
            // this class.
            criterionList.add(Restrictions.eq("groupId", roleId));
        }
        if (userCriteria.getUsersToShow() != null)
        {
            if(userCriteria.getUsersToShow().equalsIgnoreCase(UserCriteria.usersTypeEnum.ACTIVE_ONLY.name()))
            {
            String isDisabledValue = "N";
            log.debug(caller + " - isEnabled:       " + userCriteria.getUsersToShow());
            criterionList.add(Restrictions.like("isDisabled", isDisabledValue).ignoreCase());
            // This changes the caller's object: the operator is forced to AND, which also applies
            // to the later merge with group members. The three filters below do the same.
            userCriteria.setOrOperator(false);
            }
            else if(userCriteria.getUsersToShow().equalsIgnoreCase(UserCriteria.usersTypeEnum.INACTIVE_ONLY.name()))
            {
                String isDisabledValue = "Y";
                log.debug(caller + " - isDisabled:       " + userCriteria.getUsersToShow());
                criterionList.add(Restrictions.like("isDisabled", isDisabledValue).ignoreCase());
                userCriteria.setOrOperator(false);
             }
            else if(userCriteria.getUsersToShow().equalsIgnoreCase(UserCriteria.usersTypeEnum.STANDARD_ONLY.name()))
            {
                criterionList.add(Restrictions.like("licenseType", UserConstants.LicenseType.Standard.name()).ignoreCase());
                userCriteria.setOrOperator(false);
            }
            else if(userCriteria.getUsersToShow().equalsIgnoreCase(UserCriteria.usersTypeEnum.READ_ONLY.name()))
            {
                criterionList.add(Restrictions.like("licenseType", UserConstants.LicenseType.ReadOnly.name()).ignoreCase());
                userCriteria.setOrOperator(false);
            }
        }

        // Retrieve users based on email address status
        if (!UserCriteria.emailAddressStatusEnum.SHOW_ALL.equals(userCriteria.getEmailAddressStatus()))
        {
        	// Any status other than SHOW_ALL can add one compound criterion. ACTIVE_ONLY requires
        	// email to be enabled and an address to be present; INACTIVE_ONLY accepts either email
        	// disabled or no address. A null status matches neither branch and adds nothing.
        	if (UserCriteria.emailAddressStatusEnum.ACTIVE_ONLY.equals(userCriteria.getEmailAddressStatus()))
    	    {
            	log.debug(caller + " - emailAddressStatus ACTIVE_ONLY");
    	        Criterion enabledCriterion = Restrictions.eq("userdata.participantData.emailEnabled", true);
    	        Criterion emailNotNullCriterion = Restrictions.isNotNull("userdata.participantData.emailAddress");
    	        criterionList.add(Restrictions.and(enabledCriterion, emailNotNullCriterion));
    	    }
    	    else if (UserCriteria.emailAddressStatusEnum.INACTIVE_ONLY.equals(userCriteria.getEmailAddressStatus()))
    	    {
    	    	log.debug(caller + " - emailAddressStatus INACTIVE_ONLY");
    	        Criterion disabledCriterion = Restrictions.eq("userdata.participantData.emailEnabled", false);
    	        Criterion emailNullCriterion = Restrictions.isNull("userdata.participantData.emailAddress");
    	        criterionList.add(Restrictions.or(disabledCriterion, emailNullCriterion));
    	    }
        }
        
        return criterionList;
    }

    /**
     * Attaches the criteria: a single criterion directly, several wrapped in a disjunction (OR) or
     * a conjunction (AND) according to the criteria's operator. An empty list adds nothing, and
     * the callers then skip running the query.
     */
    private void addExpressionListToHibernateCriteria(Criteria criteriaQuery,
            List<Criterion> criterionList, UserCriteria userCriteria, String caller)
    {
        if(criterionList.size() == 1)
            criteriaQuery.add(criterionList.get(0));
        else if(criterionList.size() > 1)
        {
            Junction junction = null;

            if (userCriteria.isOrOperator())
            {
                junction = Restrictions.disjunction();
                log.debug(caller + " - Use Or Operator to combine fields.");
            }
            else
            {
                junction = Restrictions.conjunction();
                log.debug(caller + " - User And Operator to combine fields.");
            }

            for(Criterion criterion : criterionList)
            {
                junction.add(criterion);
            }
            criteriaQuery.add(junction);
        }
    }

    /**
     * Returns the members of the requested user group through SecurityStorageManager, or null when
     * no group id is set. Callers read null as no group filter at all, which is different from an
     * empty group.
     */
    private List generateUserGroupsUsersFromUserCriteria(UserCriteria userCriteria, String caller,
            StorageContext context, SecuritySession session)
        throws BaseTeamsException
    {
        List userGroupUsers = null;
        if (userCriteria.getUserGroupId() != null)
        {
            if (log.isDebugEnabled())
            {
                Long userGroupId = userCriteria.getUserGroupId().getTeamsNumberId();
                log.debug(caller + " - User Group Id: " + userGroupId);
            }
            userGroupUsers = SecurityStorageManager.getInstance().retrieveUserGroupUsers(
                        userCriteria.getUserGroupId(),
                        context, session);
        }
        return userGroupUsers;
    }

    // Reads the case sensitive login names setting from the system settings.
    // Returns false only if the value is N; if the setting is not found it defaults to true.
    private boolean isCaseSensitiveLoginNamesAllowed()
    {
        // Evaluated on each call, so every lookup follows the setting as the helper returns it at
        // that moment. The comparison ignores case, so a lowercase 'n' also turns case-sensitive
        // names off.
        return !SystemSettingTaskHelper.getSystemSetting("SECURITY",
                "SERVER", "ALLOW_CASE_SENSITIVE_LOGIN_NAMES", "Y")
                        .equalsIgnoreCase("N");
    }

    /**
     * This function decides if the user has license type standard or readonly
     * @param request the task request
     * @param session the security session
     * @param user the user whose license type is set
     * @return LicenseType (enum - Standard / ReadOnly)
     * @exception BaseTeamsException Any TeamsException.
     */

    public UserConstants.LicenseType getLicenseTypeForUser(TaskRequest request, SecuritySession session,TeamsUser user) throws BaseTeamsException
    {
    	log.trace(">>getLicenseTypeForUser()");
    	boolean flag =false;
    	FETRoleMappingStorageManager storageManager = FETRoleMappingStorageManager.getInstance();
    	// Reads the feature mappings of the user's role, so the role id must be set.
    	List<FETRoleMapping> roleFeatures = storageManager.getMappingsForRole(request.getStorageContext(), user.getRoleId().asLong());
        for(FETRoleMapping role :roleFeatures)
        {
          // Any one of the three feature ids is enough for a Standard license, and the loop stops
          // at the first match. A role with no mappings, or with none of these features, gets
          // ReadOnly.
          if(role.getFetId().toString().equals("ASSET.EDIT_PROPERTIES.SINGLE") || role.getFetId().toString().equals("JOB_INITIATOR") || role.getFetId().toString().equals("IMPORT"))
           {
                user.setLicenseType(UserConstants.LicenseType.Standard);
                flag =true;
                break;
           }
        }
        if(!flag){
               user.setLicenseType(UserConstants.LicenseType.ReadOnly);
       }
        log.trace("<<getLicenseTypeForUser()");
        // The license type is also set on the passed user object, not only returned.
        return user.getLicenseType();
    }


    /**
     * Rows {user id, user name} of the given users; the login name stands in for a user without a name.
     */
    public List<Object[]> retrieveUserDataByUserIds(List<UserIdentifier> userIds, StorageContext context) throws BaseTeamsException
    {
        // Null identifiers are dropped. If none remain, an empty list is returned without a query,
        // so no empty IN list is sent.
        List<String> ids = new ArrayList<String>();
        for (UserIdentifier userId : userIds)
        {
            if (userId != null)
            {
                ids.add(userId.asString());
            }
        }
        if (ids.isEmpty())
        {
            return new ArrayList<Object[]>();
        }
        try
        {
            // Native SQL, so each row is an Object[] holding the user id and a display name, in
            // the database's order. Ids with no matching user simply produce no row.
            SQLQuery query = context.getHibernateSession().createSQLQuery(
                    "select USER_ID, coalesce(NAME, LOGIN_ID) from USERS where USER_ID in (:userIds)");
            query.setParameterList("userIds", ids);
            return query.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.common.database.error", "SQL exception reading user data", he);
        }
    }
}
