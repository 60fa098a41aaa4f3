package com.eldanex.server.user.entity;

import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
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
import com.eldanex.server.log.ServerLog;
import com.eldanex.server.log.UserGroupLogMessage;
import com.eldanex.server.preference.entity.PreferenceTemplateEntity;
import com.eldanex.server.preference.entity.UserP13NEntity;
import com.eldanex.server.security.entity.SecurityCandidateAdministratorEntity;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.security.entity.UserGroupEntity;
import com.eldanex.server.security.entity.UserGroupUserEntity;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.ClientSession;
import com.eldanex.user.TeamsUser;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.SimpleExpression;

/**
 * 
 * This singleton class is responsible for handling the
 * storage and retrieval of user and user group related 
 * data in the database.
 */
public final class UserStorageManager
{
	private static final Log log = LogFactory.getLog(UserStorageManager.class);
	
	private static final long ADMINISTRATOR_ROLE_ID = 1l;
	private static final String BASE_GROUP_ID = "1";
	private static final UserStorageManager _instance = new UserStorageManager();
	
	private static final String GET_ADMIN_USERS = "com.eldanex.server.user.entity.UserStorageManager.GET_ADMIN_USERS";
	private static final String GET_USERS_WHO_ARE_NOT_SYS_ADMIN = "com.eldanex.server.user.entity.UserStorageManager.GET_USERS_WHO_ARE_NOT_SYS_ADMIN";
	private static final String GET_TEAMS_USERS_BY_LOGIN_NAME = "com.eldanex.server.user.entity.UserStorageManager.GET_TEAMS_USERS_BY_LOGIN_NAME";
	private static final String GET_TEAMS_USERS_BY_LOGIN_NAME_CASE_IGNORED = "com.eldanex.server.user.entity.UserStorageManager.GET_TEAMS_USERS_BY_LOGIN_NAME_CASE_IGNORED";
	private static final String GET_USERS_BY_EMAIL_ADDRESS = "com.eldanex.server.user.entity.UserStorageManager.GET_USERS_BY_EMAIL_ADDRESS";
	private static final String GET_USER_DOMAIN_BY_LOGIN_NAME = "com.eldanex.server.user.entity.UserStorageManager.GET_USERS_DOMAIN";//user domain
	private static final String GET_USER_DOMAIN_BY_LOGIN_NAME_CASE_IGNORED = "com.eldanex.server.user.entity.UserStorageManager.GET_USERS_DOMAIN_LOGIN_NAME_CASE_IGNORED";//user domain ignore case
	private static final String GET_USER_USERGROUPS_BY_OWNERSHIP_TYPE = "select {ug.*} from user_groups {ug}, user_group_users ugu where ugu.user_id = :userId and ugu.user_group_id = ug.id and ug.ownership_type = :ownershipType";
	private static final String GET_ALL_USER_USERGROUPS = "select {ug.*} from user_groups {ug}, user_group_users ugu where ugu.user_id = :userId and ugu.user_group_id = ug.id";	
	private static final String GET_USER_BY_PARTICIPANT_ID_QUERY = "com.eldanex.server.user.entity.UserStorageManager.GET_USER_BY_PARTICIPANT_ID";
	private static final String DELETE_USER_FROM_NON_SYSTEM_GROUPS_QUERY = "com.eldanex.server.user.entity.UserStorageManager.DELETE_USER_FROM_NON_SYSTEM_GROUPS";
	private static final String DELETE_USER_FROM_NON_SYSTEM_GROUPS_QUERY_NON_ADMIN = "com.eldanex.server.user.entity.UserStorageManager.DELETE_USER_FROM_NON_SYSTEM_GROUPS_NON_ADMIN";
	private static final String USER_EXISTS_SQL = "select count(1) from users where user_id = ? and is_disabled = ?";
	private static final String VALIDATE_USER_SQL = "select count(1) from users where login_id = ? and is_disabled = ?";
	
	private static final String USER_SEQUENCE = "user_seq";
	
	private static final String ENABLED_USER_COUNT_SQL = "select count(*) from users where upper(is_disabled)='N' and login_id != 'TEAMS' and login_id != 'TSERVER'";

    private static final String LOGIN_NAME_LIST = "loginNameList";
    private static final String EMAIL_ADDRESS = "emailAddress";
    
    //If Y, then case sensitive Login Names are allowed.  This preference must equal N to ignore case.
    private static final boolean CaseSensitiveLoginNamesAllowed = !Preferences.getPreference("SECURITY", "SERVER", "ALLOW_CASE_SENSITIVE_LOGIN_NAMES", "Y").equalsIgnoreCase("N"); 
	
	/**
	 * Singleton Class - Private Constructor
	 * 
	 */
	private UserStorageManager()
	{
	}
	
	/**
	 * Singleton Class - Static method that returns this singleton's
	 * instance.
	 * 
	 * @return The singleton UserStorageManager.
	 */
	public static final UserStorageManager getInstance()
	{
		return UserStorageManager._instance;
	}
	
	/**
	 * Retrieves all of the user departments.
	 * 
	 * @param context The storage context that should be used to access
	 * the database.
	 * 
	 * @param session The current security session.
	 * 
	 * @return An array of every UserDepartment in the system.
	 * 
	 * @throws BaseTeamsException
	 */
	public UserDepartment[] retrieveUserDepartments( StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		log.trace(">>>RetrieveUserDepartments");
		Session hibersession = context.getHibernateSession();
		Criteria criteria = hibersession.createCriteria(UserDepartmentEntity.class);
		UserDepartment[] userDepts = null;
	
		try {	
			List depts = criteria.list();
			userDepts = new UserDepartment[depts.size()];
			for(int i = 0 ; i < depts.size() ; i++)
			{
				UserDepartmentEntity entity = (UserDepartmentEntity)depts.get(i);
				userDepts[i] = entity.getDepartment();	
			}
				
		} catch (HibernateException e) {
			throwHibernateException(e);
		}
		
		log.trace("<<<RetrieveUserDepartments");
		
		return userDepts;
	}

	/**
	 * This method retrieves users by specific user identifiers as
	 * specified in the user criteria object.  Any fields in the user
	 * criteria that are set to null are ignored.
	 * 
	 * @param criteria The user criteria object.
	 * 
	 * @param context The storage context that should 
	 * be used to access the database.
	 * 
	 * @param session The current security session.
	 * 
	 * @return A list of TeamsUser instances representing
	 * all of the users that met the search criteria.  This may be
	 * an empty list if no such users exist.
	 * 
	 * @throws BaseTeamsException
	 */
	public List retrieveUsers(UserCriteria criteria, StorageContext context, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>>RetrieveUsers");
		long start = System.currentTimeMillis(); 
		try
		{
			Session hibersession = context.getHibernateSession();
			Criteria criteriaQuery = hibersession.createCriteria(TeamsUserEntity.class);
			
			//Join to the participant object.
			criteriaQuery.createAlias("participant","userdata");

			//Add all the search criteria to a list.
			List expressionList = new java.util.ArrayList();
			if(criteria.getFirstName() != null && criteria.getFirstName().length() > 0)
			{
				String firstName = criteria.getFirstName();
				firstName = firstName.replace('*','%');
				firstName = firstName.replace('?','_');
				log.debug("RetrieveUsers - First Name:    " + firstName);
				expressionList.add(Expression.like("userdata.participantData.firstName",firstName).ignoreCase());
			}
			
			if(criteria.getLastName() != null && criteria.getLastName().length() > 0)
			{
				String lastName = criteria.getLastName();
				lastName = lastName.replace('*','%');
				lastName = lastName.replace('?','_');
				log.debug("RetrieveUsers - Last Name:     " + lastName);
				expressionList.add(Expression.like("userdata.participantData.lastName",lastName).ignoreCase());
			}
			
			if(criteria.getUserId() != null && criteria.getUserId().asString().length() > 0)
			{
				String userId = criteria.getUserId().asString();
				userId = userId.replace('*','%');
				userId = userId.replace('?','_');
				log.debug("RetrieveUsers - User Id:       " + userId);
				expressionList.add(Expression.like("userId",userId).ignoreCase());
			}

			if(criteria.getLoginName() != null && criteria.getLoginName().length() > 0)
			{
				String loginName = criteria.getLoginName();
				loginName = loginName.replace('*','%');
				loginName = loginName.replace('?','_');
				log.debug("RetrieveUsers - Login Name:       " + loginName);
				expressionList.add(Expression.like("loginName",loginName).ignoreCase());
			}
			
			List userGroupUsers = null;
			if(criteria.getUserGroupId() != null)
			{
				Long userGroupId = criteria.getUserGroupId().getTeamsNumberId();
				log.debug("RetrieveUsers - User Group Id: " + userGroupId);
				userGroupUsers = SecurityStorageManager.getInstance().retrieveUserGroupUsers( criteria.getUserGroupId(), context, session );				
			}
			
			if(criteria.getDepartment() != null && criteria.getDepartment().asString().length() > 0)
			{
				String department = criteria.getDepartment().asString();
				log.debug("RetrieveUsers - Department:    " + department);
				expressionList.add(Expression.eq("userdata.participantData.department",department));
			}
			
			if(criteria.getRoleId() != null)
			{
				Long roleId = criteria.getRoleId().getTeamsNumberId();
				log.debug("RetrieveUsers - Role Id:       " + roleId);
				expressionList.add(Expression.eq("groupId",roleId));
			}
			
			//Add all the search criteria items to the query.
			if(expressionList.size() == 1)
			{
				criteriaQuery.add((SimpleExpression)expressionList.get(0));
			}
			else if(expressionList.size() > 1)
			{
				Junction junction = null;
				if(criteria.isOrOperator())
				{
					junction = Expression.disjunction();
					log.debug("RetrieveUsers - Use Or Operator to combine fields.");
				}
				else
				{
					junction = Expression.conjunction();
					log.debug("RetrieveUsers - User And Operator to combine fields.");
				}
				
				for(int i=0; i<expressionList.size(); i++)
				{
					SimpleExpression simpleExpression = (SimpleExpression)expressionList.get(i);
					junction.add(simpleExpression);
				}
				
				criteriaQuery.add(junction);
			}			

			//Run the query.
			List userList = Collections.EMPTY_LIST;
			if(expressionList.size() > 0)
			{
				log.debug("RetrieveUsers - Running Query...");
				userList = criteriaQuery.list();	
			}
			
			//Loop through the result and grab all of the TeamsUser objects.
			List returnList = new java.util.ArrayList();
			for(int i=0; i<userList.size(); i++)
			{
				TeamsUserEntity entity = (TeamsUserEntity)userList.get(i);
				TeamsUser user = entity.getTeamsUser();
				returnList.add(user);
			}
			
			//If we queried for user groups, merge the list of TeamsUser objects with this list.
			if(userGroupUsers != null)
			{
				if(expressionList.size() > 0)
				{
					returnList = mergeTeamsUserLists(returnList, userGroupUsers, criteria.isOrOperator());
				}
				else
				{
					returnList = userGroupUsers;
				}
			}
			
			//Sort the list of TeamsUser objects on last name.
			java.util.Collections.sort( returnList, TeamsUser.getLastNameComparator() );				
			
			long end = System.currentTimeMillis();
		    double time = ((double)(end - start) / 1000);
		    
			log.debug("RetrieveUsers - Count of users returned ["+returnList.size()+"], Elapsed time ["+time+"] seconds.");
			
			log.debug("<<<RetrieveUsers");
			return returnList;
				
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
			return null;
		}
		
	}
	
	private List mergeTeamsUserLists(List firstList, List secondList, boolean orOperator)
	{
		List returnList = null;		
		Map firstListMap = new HashMap();
		for(int i = 0 ; i < firstList.size() ; i++)
		{
			TeamsUser user = (TeamsUser)firstList.get(i);
			firstListMap.put( user.getUserId(), user );
		}
		
		if(orOperator)			
		{
			for(int i = 0 ; i < secondList.size() ; i++)
			{
				TeamsUser user = (TeamsUser)secondList.get(i);
				firstListMap.put( user.getUserId(), user );
			}
			returnList = new ArrayList( firstListMap.values() );
		}
		else
		{
			returnList = new java.util.ArrayList(); 
			for(int i = 0 ; i < secondList.size() ; i++)
			{
				TeamsUser user = (TeamsUser)secondList.get(i);
				if(firstListMap.get( user.getUserId() ) != null)
				{
					returnList.add(user);
				}
			}
		}
		if(returnList == null)
		{
			returnList = new ArrayList();
		}
		return returnList;
	}

	/**
	 * This method retrieves administrators by specific criteria. The
	 * administartors retrieved are candidate administrators without
	 * any security policies or user groups assigned to them. Any fields in
	 * the administrator criteria that are set to null are ignored.
	 *  
	 * @param criteria The AdministratorCriteria object.
	 * @param context The Hibernate context.
	 * @param session The SecuritySession instance.
	 * 
	 * @return A list of TeamsUser instances representing all of the administrators
	 * that meet the search criteria. This list will be empty if no such administrators
	 * exist.
	 * 
	 * @throws BaseTeamsException
	 */
	public List retrieveAdministrators(AdministratorCriteria criteria, StorageContext context, SecuritySession session) 
		throws BaseTeamsException
	{		
		log.trace(">>>Retrieve(Candidate)Administrators");
		long start = System.currentTimeMillis(); 
		try
		{
			// From and where clause lists			
			List fromClauseList = new ArrayList();
			List whereJoinClauseList = new ArrayList();
			List whereCriteriaClauseList = new ArrayList();
			Map bindParameters = new HashMap();
			// Tokens
			String commaToken = " , ";
			String leftParenToken = " ( ";
			String rightParenToken = " ) ";
			String andToken = " and ";
			String orToken = " or ";
			// Clause strings
			String selectClause = "select user ";
			String fromKeyword = " from ";
			String whereKeyword = " where ";
			String fromClauseUser = "com.eldanex.server.user.entity.TeamsUserEntity user";
			String fromClauseAdmin = "com.eldanex.server.security.entity.SecurityCandidateAdministratorEntity admin";
			String fromClauseUGU = "com.eldanex.server.security.entity.UserGroupUserEntity ugu";
			String joinClauseUserAdmin = "user.userId = admin.securityAdministrator.userId";
			String joinClauseUserUGU = "user.userId = ugu.userGroupUser.userId";
			String orderbyClause = " order by user.participant.participantData.lastName, user.participant.participantData.firstName";
			// Parameter names.
			String firstNameParam = "firstName";
			String lastNameParam = "lastName";
			String LoginNameParam = "loginName";
			String userGroupIdParam = "userGroupId";
			String departmentParam = "department";
			String roleIdParam = "roleId";
			
			// Add to fromClauseList. Always search administrators every time.
			fromClauseList.add(fromClauseUser);
			fromClauseList.add(fromClauseAdmin);
			// Always join on the administrator userId.
			whereJoinClauseList.add(joinClauseUserAdmin);
			// Add the right administrator info.
			if(criteria.getAdministratorType() == 1)
			{
				whereJoinClauseList.add("admin.securityAdministrator.entityType = :entityType");
				bindParameters.put("entityType", "SECPOL");				
			}
			else if(criteria.getAdministratorType() == 2)
			{
				whereJoinClauseList.add("admin.securityAdministrator.entityType = :entityType");
				bindParameters.put("entityType", "USRGROUP");			
			}
			else
			{
				throwBadParameterException("AdministratorCriteria", "The AdministratorCriteria object must have an administrator type set.");				
			}
			
			if(criteria.getFirstName() != null && criteria.getFirstName().length() > 0)
			{
				String firstName = criteria.getFirstName();
				firstName = firstName.replace('*','%');
				firstName = firstName.replace('?','_');
				firstName = firstName.toLowerCase();
				log.debug("RetrieveAdministrators - First Name:    " + firstName);
				whereCriteriaClauseList.add(" lower( user.participant.participantData.firstName ) like :"+firstNameParam);
				bindParameters.put(firstNameParam,firstName);
			}
			
			if(criteria.getLastName() != null && criteria.getLastName().length() > 0)
			{
				String lastName = criteria.getLastName();
				lastName = lastName.replace('*','%');
				lastName = lastName.replace('?','_');
				lastName = lastName.toLowerCase();
				log.debug("RetrieveAdministrators - Last Name:     " + lastName);
				whereCriteriaClauseList.add(" lower( user.participant.participantData.lastName ) like :"+lastNameParam);
				bindParameters.put(lastNameParam,lastName);
			}

			if(criteria.getLoginName() != null && criteria.getLoginName().length() > 0)
			{
				String loginName = criteria.getLoginName();
				loginName = loginName.replace('*','%');
				loginName = loginName.replace('?','_');
				loginName = loginName.toLowerCase();
				log.debug("RetrieveAdministrators - Login Name:       " + loginName);
				whereCriteriaClauseList.add(" lower( user.loginName ) like :"+LoginNameParam);
				bindParameters.put(LoginNameParam,loginName);
			}
			
			if(criteria.getUserGroupId() != null)
			{
				Long userGroupId = criteria.getUserGroupId().getTeamsNumberId();
				log.debug("RetrieveAdministrators - User Group Id: " + userGroupId);
				fromClauseList.add(fromClauseUGU);
				whereJoinClauseList.add(joinClauseUserUGU);
				whereCriteriaClauseList.add(" ugu.userGroupUser.userGroupId = :"+userGroupIdParam);
				bindParameters.put(userGroupIdParam,userGroupId.toString());
			}
			
			if(criteria.getDepartment() != null && criteria.getDepartment().asString().length() > 0)
			{
				String department = criteria.getDepartment().asString();
				log.debug("RetrieveAdministrators - Department:    " + department);
				whereCriteriaClauseList.add(" user.participant.participantData.department = :"+departmentParam);
				bindParameters.put(departmentParam,department);
			}
			
			if(criteria.getRoleId() != null)
			{
				Long roleId = criteria.getRoleId().getTeamsNumberId();
				log.debug("RetrieveAdministrators - Role Id:       " + roleId);
				whereCriteriaClauseList.add(" user.groupId = :"+roleIdParam);
				bindParameters.put(roleIdParam,roleId.toString());
			}
			
			// Now build the query.
			StringBuilder queryBuff = new StringBuilder (selectClause);
			queryBuff.append(fromKeyword);
			
			// Add from section.
			for(int i=0; i<fromClauseList.size(); i++)
			{
				String s = (String)fromClauseList.get(i);
				if(i>0)
				{
					queryBuff.append(commaToken);
				}
				queryBuff.append(s);
			}
			
			queryBuff.append(whereKeyword);

			// Add the join section.
			for(int i=0; i<whereJoinClauseList.size(); i++)
			{
				String s = (String)whereJoinClauseList.get(i);
				if(i>0)
				{
					queryBuff.append(andToken);
				}
				queryBuff.append(s);
			}
			
			// We need something in the where clause criteria list.
			if(whereCriteriaClauseList.size() == 0)
			{
				log.debug("RetrieveAdministrators - No Criteria. Nothing to do.");
				return Collections.EMPTY_LIST;
			}
			else
			{
				queryBuff.append(andToken);
				queryBuff.append(leftParenToken);// Add paren.
			}
			
			// Add the criteria section.
			for(int i=0; i<whereCriteriaClauseList.size(); i++)
			{
				String s = (String)whereCriteriaClauseList.get(i);
				if(i>0)
				{
					if(criteria.isOrOperator())
					{
						queryBuff.append(orToken);
					}
					else
					{
						queryBuff.append(andToken);
					}
				}
				queryBuff.append(s);
			}
			
			queryBuff.append(rightParenToken);// Add paren.			
			queryBuff.append(orderbyClause);

			// Complete the query.
			String queryStr = queryBuff.toString();
			
			log.debug("Retrieve(Candidate)Administrators - QueryString: "+queryStr);
			log.debug("Retrieve(Candidate)Administrators - QueryParams: "+bindParameters);
			
			// Execute the query with bind params.
			Session hibersession = context.getHibernateSession();
			Query sqlQuery = hibersession.createQuery(queryStr);
			Set keyset = bindParameters.keySet();
			Iterator iterator = keyset.iterator();
			while(iterator.hasNext())
			{
				String key = (String)iterator.next();
				String value = (String)bindParameters.get(key);
				sqlQuery.setString(key,value);
			}
			log.debug("RetrieveAdministrators - Running query...");
			List users = sqlQuery.list();
			
			//Loop through the result and grab all of the TeamsUser objects.
			List retList = new java.util.ArrayList();
			for(int i=0; i<users.size(); i++)
			{
				TeamsUserEntity entity = (TeamsUserEntity)users.get(i);
				retList.add(entity.getTeamsUser());
			}
			
			long end = System.currentTimeMillis();
		    double time = ((double)(end - start) / 1000);
		    
			log.debug("Retrieve(Candidate)Administrators - Count of users returned ["+retList.size()+"], Elapsed time ["+time+"] seconds.");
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
	 * This method removes the existing client sessions of a user and
	 * updates the user's data.
	 * 
	 * @param loginName The login name of the user whose password needs to be 
	 * updated.
	 * 
	 * @param oldPassword The existing password of the user.
	 * 
	 * @param newPassword The new password of the user. 
	 * 
	 * @param oldSuserId The existing user id.
	 * 
	 * @param newSuserId The new user id.
	 * 
	 * @param context The storage context that should be used to access
	 * the database.
	 * 
	 * @param session The current security session.
	 * 
	 * @param verifyOldPassword Whether the old password should be verified.
	 * 
	 * @throws BaseTeamsException
	 */
	public void updateUserPassword( String loginName, String oldPassword, String newPassword, 
			String oldSuserId, String newSuserId,StorageContext context, 
			SecuritySession session, boolean verifyOldPassword )
					throws BaseTeamsException 
	{
		
		log.trace( ">>>updateUserPassword" );
		
		
		ClientSessionEntity e = new ClientSessionEntity();
		Session hibersession = context.getHibernateSession();
		TeamsUserEntity users = new TeamsUserEntity();
		Query query = null;
		
		try
		{	
			StringBuilder buf = new StringBuilder();
			buf.append( "from com.eldanex.server.user.entity.TeamsUserEntity user where ");
			buf.append( "user.loginName = :setLoginName");
			query = hibersession.createQuery(buf.toString());
			query.setParameter("setLoginName", loginName);
			List info = query.list();
			users = (TeamsUserEntity)info.get(0);  
		} catch (HibernateException ex)
		{		
			log.debug("Error executing query " + query);
			throw new BaseTeamsException("message.error.user.update.nouser","Error retrieving users information"); 
		}	
		//Remove all the existing client sessions of the user.
		try
		{
			log.debug("Loading existing sessions for user :" + loginName);
			List<ClientSessionEntity> clientSessionEntities = loadClientSessionEntitesForUser(loginName, context);
			for(ClientSessionEntity clientSessionEntity: clientSessionEntities)
			{
				try
				{
					//delete the old session
					log.debug( "Updating user session " + clientSessionEntity.getLoginName() + " new password assigned." );
					
					hibersession.delete(clientSessionEntity);
					hibersession.flush();
					log.debug( "Session update succeeded.");
				}
				catch (HibernateException ex)
				{
					throwHibernateException ( ex );
				}
			}
		}
		catch(HibernateException ex)
		{
			throwHibernateException ( ex );
		}
		
		try
		{
			log.debug( "Updating user password" );
			
			hibersession.update(users);
			hibersession.flush();
			
			log.debug( "updateUserPassword succeeded.");	
		}
		catch (HibernateException ex)
		{
			throwHibernateException ( ex );
		}
		log.trace( "<<<updateUserPassword" );
	}
	
	
	/**
	 * Loads the client session object for the provided login name
	 * 
	 * @param loginName
	 * @param context
	 * @return The client sessions
	 */
	private List<ClientSessionEntity> loadClientSessionEntitesForUser(String loginName, StorageContext context) throws BaseTeamsException
	{
		Session session = context.getHibernateSession();
		StringBuilder buf = new StringBuilder();
		buf.append("from com.eldanex.server.user.entity.ClientSessionEntity clientSession where ");
		buf.append("clientSession.loginName = :loginName ");
		
		Query query = session.createQuery(buf.toString());
		query.setString("loginName", loginName);
		List clientSessions = query.list();
		return clientSessions;
	}
	
	
	
	/**
	 * Updates the disabled flag for the user with the provided id
	 * 
	 * @param userId The user to update
	 * 
	 * @param disabledFlag The new disabled flag
	 * 
	 * @param context The hibernate context
	 */
	public void updateUserDisabledFlag( UserIdentifier userId, boolean disabledFlag, StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		
		Session hibersession = context.getHibernateSession();
		try
		{
			//Load the existing persisted user data
			TeamsUserEntity entity  = ( TeamsUserEntity ) hibersession.load( TeamsUserEntity.class, userId.asString() );
		
			entity.setDisabled(disabledFlag);
		
			//flush the session
			hibersession.flush();
		}
		catch(HibernateException ex)
		{
			throwHibernateException(ex);	
		}
		
	}	
	
	
	/**
	 *  This method is responsible for updating the permanent information associated with 
	 *  a user stored in the database.
	 * 
	 *  @param user An instance of TeamsUser representing the user data
	 *  that should be updated in the database.
	 * 
	 *  @param userGroups A list of TeamsNumberIdentifier instances representing
	 *  the user groups the user should be a member of. If the list is null,
	 *  the user is only ensured to be a member of the root user group.
	 * 
	 *  @param isCandidateUserGroupAdministrator If this is set to true, then
	 *  the user should be flagged in the database as a candidate user group
	 *  administrator. If false, then the user should not be flagged as a
	 *  candidate user group administrator.
	 * 
	 *  @param isCandidateSecurityPolicyAdministrator If this is set to true, 
	 *  then the user should be flagged in the database as a candidate security
	 *  policy administrator. If false, then the user should not be flagged as a
	 *  candidate security policy administrator.	
	 *
	 *  @param preferenceTemplate The name of the preference template of the user.
	 *  
	 *  @param context The storage context that should be used to access the database.
	 * 
	 *  @param session The current security session.
	 * 
	 *  @throws BaseTeamsException
	 */
	public TeamsUser updateUser(TeamsUser user, List userGroups, boolean isCandidateUserGroupAdministrator,
		boolean isCandidateSecurityPolicyAdministrator, String preferenceTemplate, StorageContext context, SecuritySession session )
			throws BaseTeamsException
    {
		
		log.trace( ">>>UpdateUser" );
		
		List groupIds = null;
		
		//Load the candidate admin flags persisted in the database
		Boolean persistedCandidateUserGroupAdministrator = retrieveIsUserGroupCandidateAdministrator( user.getUserId(), context, session );	//The candidate user group admin persisted in db
		Boolean persistedCandidateSecurityPolicyAdministrator = false;	
		
		//if not a system admin, can only:-
		//1 update the user's membership in user groups they administer
		//2 candidate user group and security policy administrator cannot be changed
		if ( !session.isSystemAdministrator() )
		{
			//if not a system admin, then must be user group administrator to administer user
			UserGroup[] adminUserGroups = retrieveAdministratorUserGroups( session.getUserId(), context, session );
			
			if ( adminUserGroups == null  ) //If null, then no user groups administered, so the current user not a user group administrator
			{
				throw new BaseTeamsException("message.error.user.create.notsysadmin",
						"You cannot update the user as you are not a system Administrator or a User Group Administrator");
			}

			persistedCandidateSecurityPolicyAdministrator = retrieveIsSecurityPolicyCandidateAdministrator( user.getUserId(), context, session );	//The candidate security policy admin persisted in db
			
			//If candidate user group and security policy administrator is changed, then throw Exception
			if ( hasCandidateUsergroupChanged(isCandidateUserGroupAdministrator, persistedCandidateUserGroupAdministrator) ||
				hasCandidateSecurityPolicyChanged ( isCandidateSecurityPolicyAdministrator, persistedCandidateSecurityPolicyAdministrator )  )
			{
				throw new BaseTeamsException("message.error.user.create.candidateadmin",
						"Only an administrator can make a user candidate user group or security policy administrator");
			}

			//retrieve the user groups administered by the current user
			groupIds = SecurityStorageManager.getInstance().retrieveUserGroupAdministratorGroupIds( session.getUserId().asString(), context, session);
			
			//to update the user, every requested user group
			//must be administered by the current user
			if ( userGroups != null && userGroups.size() > 0 )
			{
				for (int i = 0 ; i < userGroups.size() ; i++ )
				{ 
					TeamsNumberIdentifier groupId = (TeamsNumberIdentifier)userGroups.get(i);
					if( !(groupIds.contains(groupId)) )
					{
						throw new BaseTeamsException("message.error.user.update.notgrpadmin",
								"You cannot update the user as you are not a system Administrator or some/all groups specified are not administered by you" );
					}
				}
			}			
		}
		
		Session hibersession = context.getHibernateSession();
		
		log.debug("Loading existing user data." );
		//Load the existing persisted user data
		TeamsUserEntity userEntity=null;
		try
		{
			userEntity  = ( TeamsUserEntity ) hibersession.get( TeamsUserEntity.class, user.getUserId().asString() );
		}
		catch(HibernateException ex)
		{
			throw new BaseTeamsException("message.error.user.update.nouser","Error retrieving the user's information. The user may not exist.");
		}
		if (userEntity == null)
		{
			throw new BaseTeamsException("message.error.user.update.nouser","Error retrieving the user's information. The user may not exist.");
		}
				
		
		//User's create date must stay unchanged.
		user.setCreateDate( userEntity.getCreationDate() );
		
			
		try
		{
			
			log.debug( "Updating user entity." );
			//Update the user.
			userEntity.setTeamsUser(user);
			
			log.debug( "Updating user" );
			hibersession.update(userEntity);
			
		}
		catch (HibernateException e)
		{
			throwHibernateException(e);
		}
		
		log.debug( "Updating user's user group membership" );
		
		TeamsNumberIdentifier baseGrpId = new TeamsNumberIdentifier( new Long ( BASE_GROUP_ID ) );
		List allUserGroups = new ArrayList();		
		if ( !session.isSystemAdministrator() )
		{
			//Every user needs to belong to the 'Everyone' user group - add it to the list for
			//perform add/remove operation
			UserGroup[] currentUserGroupsArray = retrieveUsersUserGroups( user.getUserId(), context, session, null );
			for ( UserGroup group: currentUserGroupsArray )
			{
				allUserGroups.add(group.getId());
			}
			
			if ( !allUserGroups.contains(baseGrpId) )
			{
				allUserGroups.add(baseGrpId);
			}
		}
		else	
		{
			//Retrieve all the user groups for the user
			UserGroup[] allUserGroupsArray = retrieveUsersUserGroups( user.getUserId(), context, session, "PUBLIC" );
			
			for ( UserGroup group: allUserGroupsArray )
			{
				allUserGroups.add(group.getId());
			}
		}
		
		//If no user groups assigned then no change in association of user group
		if( userGroups != null )
		{			
			//Every user needs to belong to the 'everyone' user group whether or not they specified it
			if ( !userGroups.contains(baseGrpId) )
			{
				List tempList = new ArrayList(userGroups);
				tempList.add(baseGrpId);
				userGroups = tempList;
			}
			
			//A non-administrator only removes the user from unselected groups that
			//they administer, so the user's membership in other groups is left untouched.
			if( !session.isSystemAdministrator() )
			{
				//userGroup is a List of TeamsNumberIdentifier object
				for ( int i = 0 ; i < groupIds.size() ; i++ )
				{
					Long groupId = ((TeamsNumberIdentifier)groupIds.get(i)).getTeamsNumberId();
					
					if( !isGroupSelected(groupId, userGroups) )
					{
						TeamsNumberIdentifier id = new TeamsNumberIdentifier( groupId );
						removeUserFromUserGroup( user.getUserId().asString(), id, context, session );
					}
				}

			}
			else
			{
				for ( int i = 0 ; i < allUserGroups.size() ; i++ )
				{
					Long groupId = ((TeamsNumberIdentifier)allUserGroups.get(i)).getTeamsNumberId();
					
					if( !isGroupSelected(groupId, userGroups) )
					{
						TeamsNumberIdentifier id = new TeamsNumberIdentifier( groupId );
						removeUserFromUserGroup( user.getUserId().asString(), id, context, session );
					}
				}
			}
			
			//add user to new user groups not belonging to previous groups
			for ( int j = 0 ; j<userGroups.size() ; j++ )
			{
				TeamsNumberIdentifier id = (TeamsNumberIdentifier)userGroups.get(j);
				Long groupId = id.getTeamsNumberId();
				
				if( !isUserInUserGroup(user.getUserId().asString(), groupId, allUserGroups) )
				{
					addUserToUserGroup( user.getUserId().asString(), id, context, session );
				}				
			}
		}
		else
		{
			//Check to see if the user has been added to the root user group.  If this
			//is null and so no user groups specified, then should be at least added to the root user group.
			boolean baseGrp = isUserInRootUserGroup( user.getUserId(), context );
			if ( !baseGrp )
			{
				List baseGrpList = new ArrayList();
				baseGrpList.add(baseGrpId);
				addUserToUserGroup( baseGrpList, user.getUserId().asString(), true, hibersession );
			}
		}		
		
		//Is the user being updated by an administrator?
		//If so, then this is also where we need to handle all
		//of the user candidate administrator information.
		if( session.isSystemAdministrator() )
		{	
			//Update the candidate user group admin information.
			updateUserAsCandidate(user.getUserId().asString(), "USRGROUP", isCandidateUserGroupAdministrator, hibersession);
									
			//Update the candidate security policy admin information.
			updateUserAsCandidate(user.getUserId().asString(), "SECPOL", isCandidateSecurityPolicyAdministrator, hibersession);
		}		
		
		//if user group admin changed from true to false, remove the user
		//as administrator of the user groups they administer
		if ( !isCandidateUserGroupAdministrator && 
				hasCandidateUsergroupChanged (isCandidateUserGroupAdministrator, persistedCandidateUserGroupAdministrator) )
		{
			removeUserGroupAdministratorsAssociation(user.getUserId().asString(), context, session);
		}
		
		try
		{
			hibersession.flush();
		}
		catch(HibernateException hEx)
		{
			throwHibernateException(hEx);	
		}
		log.debug( "Upadte of user data succeded");
		
		log.trace( "<<<UpdateUser" );
		
		return user;
            
    }
	
	/**
	 *  This method is responsible for adding information associated with 
	 *  a user to the database.
	 *  
	 *  @param user An instance of TeamsUser representing the user data
	 *  that should be added to the database.
	 * 
	 *  @param userGroups A list of TeamsNumberIdentifier instances representing
	 *  the user groups the user should be a member of.
	 * 
	 *  @param isCandidateUserGroupAdministrator If this is set to true, then
	 *  the user should be flagged in the database as a candidate user group
	 *  administrator. If false, then the user should not be flagged as a
	 *  candidate user group administrator.
	 * 
	 *  @param isCandidateSecurityPolicyAdministrator If this is set to true, 
	 *  then the user should be flagged in the database as a candidate security
	 *  policy administrator. If false, then the user should not be flagged as a
	 *  candidate security policy administrator.
	 * 
	 *  @param context Hibernate context to use
	 * 
	 *  @param session The user session that can be used to authenticate the current
	 *  user and ensure that they have rights to peform the operation.
	 * 
	 *  @throws BaseTeamsException
	 */
	public TeamsUser createUser(TeamsUser user, List userGroups, boolean isCandidateUserGroupAdministrator,
		boolean isCandidateSecurityPolicyAdministrator, StorageContext context, SecuritySession session )	
	 		throws BaseTeamsException
	{	
		log.trace( ">>>createUser" );		
		
		List groupIds = null;
		
		if ( !session.isSystemAdministrator() )	//if not a system admin, then must be user group administrator to create user
		{			
			UserGroup[] adminUserGroups = retrieveAdministratorUserGroups( session.getUserId(), context, session );			
			if ( adminUserGroups == null  ) //If null, then no user groups administered, so the current user not a user group administrator
			{
				throw new BaseTeamsException("message.error.user.create.notsysadmin",
						"You cannot create the user as you are not a system Administrator or User Group Administrator");
			}
			if ( Long.parseLong(user.getRoleId().asString()) == ADMINISTRATOR_ROLE_ID ) //If role is system admin then not allowed.
			{
				throw new BaseTeamsException("message.error.user.create.needsysadmin",
						"Only an system Adminstrator can create another system Administrator");
			}
			
			//Only system administrators can make a user a candidate administrator.
			if(isCandidateUserGroupAdministrator || isCandidateSecurityPolicyAdministrator )
			{
				throw new BaseTeamsException("message.error.user.create.candidateadmin",
						"Only an administrator can make a user candidate user group or security policy administrator");
			}
			
			groupIds = SecurityStorageManager.getInstance().retrieveUserGroupAdministratorGroupIds(session.getUserId().asString(),
					context, session);
			if ( userGroups != null && userGroups.size() > 0 )
			{
				for (int i = 0 ; i < userGroups.size() ; i++ )
				{ 
					TeamsNumberIdentifier groupId = (TeamsNumberIdentifier)userGroups.get(i);
					if( !(groupIds.contains(groupId)) )
					{						
						throw new BaseTeamsException("message.error.user.create.notgrpadmin",
								"You cannot create the user as you are not a system Administrator or all/some of the groups specified are not administered by you" );
					}
				}
			}			
		}
		
		Session hibersession = context.getHibernateSession();
		
		//Make sure that the user name and role id are set, else fail.
		if(user.getLoginName() == null || user.getLoginName().trim().length() == 0 ||
		   user.getName() == null || user.getName().trim().length() == 0 ||
		   user.getRoleId() == null || user.getRoleId().getTeamsNumberId().intValue() < 0)
		{
			throw new BaseTeamsException("message.error.user.create.missingdata",
					"User creation failed: User login name, name, password, or role id is missing/not valid");
		}

		TeamsUserEntity userEntity = new TeamsUserEntity();
		
		try
		{
			
			//Assign the create date only if it hasn't been set
			if(user.getCreateDate() == null)
			{
				user.setCreateDate(new Date());				
			}
			
			//Set the userId to a new user id.
			user.setUserId(new Long(getUserId(context)).toString());

			userEntity.setTeamsUser( user );
			
			log.debug( "Creating user" );
			hibersession.save(userEntity);
			
		}
		catch (HibernateException e)
		{
			throwHibernateException(e);
		}
		
		
		log.debug( "Creating entry in user group user as everyone" );
		try
		{
			UserGroupUserEntity userGrp = new UserGroupUserEntity();
			userGrp.setUserId(user.getUserId().asString());
			userGrp.setUserGroupId(new Long (BASE_GROUP_ID));	
			userGrp.setAdministrator("N");
			hibersession.save(userGrp);
		}
		catch (HibernateException e)
		{
			throwHibernateException(e);
		}
		
		if( userGroups != null && userGroups.size() > 0 )			
		{
			log.debug( "Creating enteries for user group users" );
			//The base group was already added above, so it is skipped here.
			addUserToUserGroup(userGroups, user.getUserId().asString(), false ,
					hibersession);
		}			
		
		if( isCandidateUserGroupAdministrator )
		{
			log.debug( "Creating entry for security administrator" );
			addUserAsCandidate(user.getUserId().asString(), "USRGROUP", hibersession);
		}
		
		if( isCandidateSecurityPolicyAdministrator )
		{
			log.debug( "Creating entry for security administrator candidate" );
			addUserAsCandidate(user.getUserId().asString(), "SECPOL", hibersession);
		}
			

		try
		{
			hibersession.flush();
		}
		catch(HibernateException hEx)
		{
			//Look for the login name unique constraint exception.  If detected, 
			//then throw an exception for the duplicate login name.
			if(isLoginUniqueConstraint(hEx))
			{
				Map errorMap = new HashMap();
				errorMap.put("LOGIN_NAME", user.getLoginName());
				errorMap.put("USER_ID", user.getUserId().asString());
				
				throw new BaseTeamsException("message.error.user.create.duploginname",
						"user with this Login Name already exists.", errorMap, hEx);
			}
			else
			{
				throwHibernateException(hEx);
			}
		}		
		
		log.debug( "Creating of user succeeded" );
		log.trace( "<<<createUser" );
		
		return user;
            
    }
	
	/**
	 * This method deletes information associated with a user stored in the 
	 * repository. Users who have related rows in other tables cannot be deleted.
	 * 
	 * @param userId The user that should be deleted from the repository.
	 * 
	 * @param context The hibernate context
	 * 
	 * @param session The session that can be used to determine if the user
	 * has the correct job privileges to perform this operation.
	 * 
	 * @throws BaseTeamsException
	 */
	 public void deleteUser( UserIdentifier userId, StorageContext context, SecuritySession session )
	 	throws BaseTeamsException
	 {
		 if (log.isDebugEnabled())
		 {
			 StringBuilder buff = new StringBuilder(">>>DeleteUser [");
			 buff.append(userId);
			 buff.append("].");
			 log.debug(buff.toString());
		 }
		 
		 StringBuilder buff = null;
		 
		 //Cannot delete a user that "owns" any objects in the system. So first
		 //check to see if any related data to the user exists anywhere.
		 Session hibersession = context.getHibernateSession();
		 
		 try
		 {			
			 //Check for related rows.
			//Create map to hold the non zero count results. We pass this map to the 
			 //getUserRelatedRowCount() method.  If we detect that the user has any related
			 //data, then we will include the related tables in this map so it can be included
			 //in the exception info that we throw.
			 Map nonZeroCountMap = new HashMap();
			 
			 long count = getUserRelatedRowCount (userId, nonZeroCountMap, context);
			 if(count != 0)
			 {
				 buff = new StringBuilder ();
				 buff.append("Error deleting user [");
				 buff.append(userId);
				 buff.append("] due to relational integrity contraints.");
				 BaseTeamsException bte = new BaseTeamsException( "message.error.user.delete.constraints" , buff.toString());
				 
				 bte.setData(nonZeroCountMap);
				 
				 throw bte;
			 }
			 
			 log.debug("Delete User from security_admin_candidate.");
			 //Need to delete the user from the security_admin_candidate table, or 
			 //Constraint violation will be thrown.
			 buff = new StringBuilder ("delete from com.eldanex.server.security.entity.SecurityCandidateAdministratorEntity as sca ");
			 buff.append("where sca.securityAdministrator.userId = :userId");
			 
			 hibersession.createQuery (buff.toString()).setString("userId", userId.asString()).executeUpdate();
			 
			 log.debug("Get uoi_id from Participants table.");
			 buff = new StringBuilder ("select data.participantData.uoiId from com.eldanex.server.user.entity.ParticipantDataEntity as data ");
			 buff.append("where data.participantData.teamsUserId = :userId");
			 List uoiIdList = hibersession.createQuery (buff.toString()).setString("userId", userId.asString()).list();
			 
			 String uoiId = null;
			 if(uoiIdList != null && !uoiIdList.isEmpty())
			 {
				 uoiId = (String)uoiIdList.get(0);
			 }

			 log.debug("Delete user from Participants table.");
			 buff = new StringBuilder ("delete from com.eldanex.server.user.entity.ParticipantDataEntity as data ");
			 buff.append("where data.participantData.teamsUserId = :userId");
			 hibersession.createQuery (buff.toString()).setString("userId", userId.asString()).executeUpdate();
			 
			 log.debug("Delete user from uois table.");
			 buff = new StringBuilder ("delete from com.eldanex.server.asset.entity.AssetEntity as asset ");
			 buff.append("where asset.id = :uoiId");
			 hibersession.createQuery (buff.toString()).setString("uoiId", uoiId).executeUpdate();
			 
			 log.debug("Delete user from clientsession table.");
			 buff = new StringBuilder ("delete from com.eldanex.server.user.entity.ClientSessionEntity as sess ");
			 buff.append("where sess.userId = :userId");
			 
			 hibersession.createQuery (buff.toString()).setString("userId", userId.asString()).executeUpdate();
			 
			 log.debug("Delete user from Users table.");
			 
			 buff = new StringBuilder("delete from com.eldanex.server.user.entity.TeamsUserEntity as user where user.userId = :userId");
			 hibersession.createQuery(buff.toString()).setString("userId", userId.asString()).executeUpdate();
			
			 hibersession.flush();
		 }
		 catch(HibernateException e)
		 {
			 throwHibernateException(e);
		 }	
		 
		 log.trace ("<<<DeleteUser");
		 
		 return;		 
	 }
	 	 
	 private Boolean hasCandidateUsergroupChanged (Boolean newCandidateUserGroupAdministrator, 
			 Boolean oldCandidateUserGroupAdministrator)
	 {
		 return !newCandidateUserGroupAdministrator.equals(oldCandidateUserGroupAdministrator);		 
	 }
	 
	 private Boolean hasCandidateSecurityPolicyChanged ( Boolean newCandidateSecurityPolicyAdministrator, 
			 Boolean oldCandidateSecurityPolicyAdministrator )
	 {
		 return !newCandidateSecurityPolicyAdministrator.equals(oldCandidateSecurityPolicyAdministrator);				 
	 }
	 
	 
	 /**
	  * Retrieves the actual TeamsUser class and the administration
	  * information associated with the user.
	  * 
	  * @param userId The user object identifier for the user who
	  * is being queried for.
	  * 
	  * @param context Hibernate context object
	  * 
	  * @param session The session that can be used to validate whether
	  * the calling user has the correct privileges to perform this operation.
	  * 
	  * @return A completely populated UserProperties object, or null if the user
	  * doesn't exist.
	  * 
	  * @throws BaseTeamsException 
	  */
	public UserProperties retrieveUserProperties( UserIdentifier userId, StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		UserProperties props = new UserProperties();
		
		UserIdentifier users[] = new UserIdentifier[1];
		users[0] = userId;
		TeamsUser teamsUsers[] = retrieveTeamsUsers(users, context, session);
		TeamsUser user = teamsUsers != null ? teamsUsers[0] : null;
		
		if(user != null)
		{
			props.setTeamsUser (user);
			props.setUserGroups( retrieveUsersUserGroups( userId, context, session,
					"PUBLIC" ) );			
			 
			props.setCandidateSecurityPolicyAdmin(
					retrieveIsSecurityPolicyCandidateAdministrator( userId, context, session ) );
			props.setCandidateUserGroupAdmin( 
					retrieveIsUserGroupCandidateAdministrator( userId, context, session ) );
			
			props.setSecurityPoliciesAdministered( 
					retrieveAdministratorSecurityPolicies( userId, context, session ) );
			
			props.setUserGroupsAdministered(
					retrieveAdministratorUserGroups( userId, context, session ) );
		}
		else
		{
			return null;
		}
		
		return(props);
	}
	 
	 /**
	 * Counts the database tables that hold rows related to the
	 * user id specified.
	 * 
	 * @param userId The user to count the related rows for.
	 * 
	 * @param nonZeroCountMap This map should be an empty map when passed in.
	 * It is populated with the table name (String) as the key and the actual row count
	 * as the value for every table that has rows related to the user.  This Map can be
	 * used to tell where there is data that needs to be cleaned up before a
	 * user can be deleted.
	 * 
	 * @param context The storage context providing the database connection.
	 * 
	 * @return The number of tables that have rows related to the user.  If this
	 * count == 0, then the user is free to be deleted from the system.  If a value > 0,
	 * then the user can't be deleted.
	 * 
	 * @throws BaseTeamsException
	 * 
	 */
	private long getUserRelatedRowCount (UserIdentifier userId, Map nonZeroCountMap, StorageContext context)
		throws BaseTeamsException
	{		
		log.trace( ">>>GetUserRelatedRowCount" );
		
		Connection conn = context.getJDBCConnection();
		
		String userStr = userId.asString();
				
		StringBuilder buff = null;
		
		long totalCount = 0;
		long currentCount = 0;
		ResultSet rset = null;
		
		List statementList = new ArrayList();
		List tableList = new ArrayList();
		try
		{
			String buildListsQuery = "select count(*) from build_lists where user_id = ?";
			PreparedStatement buildListsStmt = conn.prepareStatement (buildListsQuery);
			buildListsStmt.setString (1, userStr);
			statementList.add (buildListsStmt);
			tableList.add ("Build Lists");
			
			String facetsQuery = "select count(*) from facets where (update_id = ? or lock_user_id = ? or create_id = ?)";
			PreparedStatement facetsStmt = conn.prepareStatement (facetsQuery);
			facetsStmt.setString (1, userStr);
			facetsStmt.setString (2, userStr);
			facetsStmt.setString (3, userStr);
			statementList.add (facetsStmt);
			tableList.add ("Facets");
			
			String searchesQuery = "select count(*) from searches where create_id = ?";
			PreparedStatement searchesStmt = conn.prepareStatement (searchesQuery);
			searchesStmt.setString (1, userStr);
			statementList.add (searchesStmt);
			tableList.add ("Searches");
			
			String securityAdministratorsQuery = "select count(*) from security_administrators where user_id = ?";
			PreparedStatement securityAdministratorsStmt = conn.prepareStatement (securityAdministratorsQuery);
			securityAdministratorsStmt.setString(1, userStr);
			statementList.add (securityAdministratorsStmt);
			tableList.add ("Security Administrators");
			
			String tasksQuery = "select count(*) from tasks where create_id = ?";
			PreparedStatement tasksStmt = conn.prepareStatement (tasksQuery);
			tasksStmt.setString (1, userStr);
			statementList.add (tasksStmt);
			tableList.add ("Tasks");
			
			String termsQuery = "select count(*) from terms where (create_id = ? or update_id = ?)";
			PreparedStatement termsStmt = conn.prepareStatement (termsQuery);
			termsStmt.setString (1, userStr);
			termsStmt.setString (2, userStr);
			statementList.add (termsStmt);
			tableList.add ("Terms");
			
			String transformersQuery = "select count(*) from transformers where (user_id = ? or update_id = ?)";
			PreparedStatement transformersStmt = conn.prepareStatement (transformersQuery);
			transformersStmt.setString (1, userStr);
			transformersStmt.setString (2, userStr);
			statementList.add (transformersStmt);
			tableList.add ("Transformers");
			
			String uoisQuery = "select count(*) from uois where (valid_user_id  = ? or content_state_user_id  = ?  or metadata_state_user_id = ? or import_user_id = ?)";
			PreparedStatement uoisStmt = conn.prepareStatement (uoisQuery);
			uoisStmt.setString (1, userStr);
			uoisStmt.setString (2, userStr);
			uoisStmt.setString (3, userStr);
			uoisStmt.setString (4, userStr);
			statementList.add (uoisStmt);
			tableList.add ("UOIS");
			
			String userSetsQuery = "select count(*) from user_sets where (create_id = ? or update_id = ?)";
			PreparedStatement userSetsStmt = conn.prepareStatement (userSetsQuery);
			userSetsStmt.setString (1, userStr);
			userSetsStmt.setString (2, userStr);
			statementList.add (userSetsStmt);
			tableList.add("User Sets");
			
			//Now get the counts for all of the tables in the lists.
			for(int i=0; i<statementList.size(); i++)
			{
				PreparedStatement stmt = (PreparedStatement)statementList.get(i);
				String table = (String)tableList.get(i);
				rset = stmt.executeQuery();
				if (rset.next())
				{
					currentCount = rset.getInt(1);
					if(currentCount > 0)
					{
						totalCount += 1;
						nonZeroCountMap.put (table, Long.valueOf(currentCount));
						
						if (log.isDebugEnabled())
						{
							buff = new StringBuilder ("Table [");
							buff.append(table);
							buff.append("] has row/s related to user [");
							buff.append(userStr);
							buff.append("].");
							log.debug(buff.toString());
						}				
					}
				}
				
				//Close the result set now, since we've obtained the count.
				rset.close();
			}			
		}
		catch (SQLException e)
		{
			throwSQLException (e);
		}
		finally
		{			
			//close the statements.  The connection belongs to the context, so
			//leave it alone.
			log.debug("Closing PreparedStatements and Connection.");
			try
			{
				for(int i=0; i<statementList.size(); i++)
				{
					PreparedStatement stmt = (PreparedStatement)statementList.get(i);
					if(stmt != null)
					{
						stmt.close();
					}
				}
			}
			catch(SQLException sqle)
			{
				log.error("GetUserRelatedRowCount", sqle);
			}
		}
		
		if(log.isDebugEnabled())
		{
			buff = new StringBuilder ("User [");
			buff.append(userStr);
			buff.append("] has related rows in other tables in the database.");
			log.debug(buff.toString());
			log.debug( "<<<GetUserRelatedRowCount" );
		}
		
		return totalCount;
	}

	/**
	 * This method is responsible for retrieving the actual TeamsUser
	 * domain model objects associated with the login names specified.
	 * 
	 * @param loginNames The login names of the users that 
	 * should be retrieved from the repository.
	 * 
	 * @param context The hibernate context.
	 * 
	 * @param session The session that can be used to check whether the calling
	 * user has the correct job privileges to perform this operation.
	 * 
	 * @return An array of TeamsUser instances representing
	 * the users corresponding to the login names specified.
	 * 
	 * @throws BaseTeamsException
	 */
	public TeamsUser[] retrieveTeamsUsersByLoginName( String loginNames[], StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		TeamsUser users[] = null;
		Session hibersession = context.getHibernateSession();
		try
		{
			Query query = null;
			List userLoginNames = Arrays.asList(loginNames);
			
			if(CaseSensitiveLoginNamesAllowed)
			{
				query = hibersession.getNamedQuery(GET_TEAMS_USERS_BY_LOGIN_NAME);
			}
			else
			{
				query = hibersession.getNamedQuery(GET_TEAMS_USERS_BY_LOGIN_NAME_CASE_IGNORED);
				
				//Change all of the incoming Login Names to lower case, since the HQL will be doing a lower comparison
				if (userLoginNames != null && userLoginNames.size() > 0)
				{
					for(int i=0; i<userLoginNames.size(); i++)
					{
						userLoginNames.set(i, String.valueOf(userLoginNames.get(i)).toLowerCase());
					}
				}
			}
			
			List entityList = HibernateUtil.executeBatchableQueryWithParamList( query, LOGIN_NAME_LIST, userLoginNames );
		
			if(entityList != null)
			{
				users = new TeamsUser[entityList.size()];
				
				for(int i = 0 ; i < entityList.size() ; i++)
				{
					TeamsUserEntity entity = (TeamsUserEntity)entityList.get(i);
					users[i] = entity.getTeamsUser();
				}
			}
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		return users;		
	}
	
	/**
	 * this method is responsible for retrieving the actual TeamsUser
	 * domain model objects base on the emailaddress of the user
	 * @param emailAddress
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	
	public TeamsUser[] retrieveUsersByEmailAddress( String emailAddress, StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		TeamsUser users[] = null;
		Session hibersession = context.getHibernateSession();
		try
		{
			Query query = hibersession.getNamedQuery(GET_USERS_BY_EMAIL_ADDRESS);
			query.setString(EMAIL_ADDRESS, emailAddress);
			List<TeamsUserEntity> userEntityList = query.list();
		
			if(userEntityList != null)
			{
				users = new TeamsUser[userEntityList.size()];
				
				for(int i = 0 ; i < userEntityList.size() ; i++)
				{
					TeamsUserEntity entity = userEntityList.get(i);
					users[i] = entity.getTeamsUser();
				}
			}
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		return users;		
	}
	
	public TeamsUser[] retrieveTeamsUsers( UserIdentifier users[], StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		TeamsUser userInfo[] = null;
		log.trace( ">>>RetrieveTeamsUsers" ); 
		
		try
		{		
			Session hibersession = context.getHibernateSession();
			StringBuilder buf = new StringBuilder();
			
			buf.append ("from com.eldanex.server.user.entity.TeamsUserEntity user where user.userId in (:userIds)");
			List<String> userIds = new ArrayList<String>();
			for (int x=0; x<users.length; x++)
			{
				userIds.add(users[x].asString());
			}			
			Query query = hibersession.createQuery(buf.toString()).setParameterList("userIds", userIds);
	
			List info = query.list();
			
			if(info != null && info.size() > 0)
			{
				userInfo = new TeamsUser[info.size()];				
				for ( int i = 0 ; i < info.size() ; i++ )
				{
					TeamsUserEntity o = (TeamsUserEntity)info.get(i);
					userInfo[i] = o.getTeamsUser();
							
				}
			}
			
		} catch (HibernateException ex)
		{
			throwHibernateException(ex);
		}
		
		return(userInfo);
	}
	
	/**
	 * This method is responsible for retrieving the actual TeamsUser
	 * domain model object associated with the login name specified.
	 * 
	 * @param loginName The login name of the user that 
	 * should be retrieved from the repository.
	 * 
	 * @param context The hibernate context.
	 * 
	 * @param session The session that can be used to check whether the calling
	 * user has the correct job privileges to perform this operation.
	 * 
	 * @return The TeamsUser instance representing the user with the
	 * login name specified, or null if no such user exists.
	 * 
	 * @throws BaseTeamsException
	 */
	public TeamsUser retrieveTeamsUser( String loginName, StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		TeamsUser userInfo = null;
		log.trace( ">>>RetrieveTeamsUsers" );
		
		try
		{		
			Session hibersession = context.getHibernateSession();
			StringBuilder buf = new StringBuilder();
			
			buf.append ("from com.eldanex.server.user.entity.TeamsUserEntity user where ");
            
            if (CaseSensitiveLoginNamesAllowed)
            {
            	buf.append("user.loginName = :setLoginName" );
            }
            else
            {
            	buf.append("lower(user.loginName) = lower(:setLoginName)" );
            }
            
			Query query = hibersession.createQuery(buf.toString());
			query.setParameter("setLoginName", loginName);
	
			List info = query.list();
			
			if(info != null && info.size() > 0)
			{
				TeamsUserEntity user = (TeamsUserEntity)info.get(0);
				userInfo = user.getTeamsUser();
			}
			else
			{
				log.debug("unable to find users record for login_id = " + loginName);
			}
		} catch (HibernateException ex)
		{
			throwHibernateException(ex);
		}
		
		return (userInfo);
	}
	
	/**
	 * Returns a TeamsUser instance representing the user with the passed in participant Id.
	 * 
	 * @param participantId identifier of a Participant owned by the user
	 * @return The user with the participant id. Returns null if no users exist with the participant id
	 * 
	 * @throws BaseTeamsException
	 */
	public TeamsUser retrieveUserByParticipantId ( String participantId, StorageContext context )
		throws BaseTeamsException
	{
		log.trace( ">>retrieveUserByParticipantId()" );
		
		if (log.isDebugEnabled())
		{
			log.debug("Retrieving user with participant id "+ participantId);
		}
		
		// Get the participant. Return null if no such participant exists.
		TeamsUser userInfo = null;
		
		try
		{
			Session hibersession = context.getHibernateSession ();
			Query query = hibersession.getNamedQuery(GET_USER_BY_PARTICIPANT_ID_QUERY);
			query.setString ("participantId", participantId);
	
			TeamsUserEntity user = (TeamsUserEntity)query.uniqueResult ();
			if (user != null)
			{
				userInfo = user.getTeamsUser ();
			}
		}
		catch (HibernateException ex)
		{
			throwHibernateException(ex);
		}
		
		log.trace( "<<retrieveUserByParticipantId()" );
		
		return userInfo;
	}
	
	/**
	 * Checks if the user specified by the user id
	 * exists and is not disabled.
	 * 
	 * @param userId The user id
	 * 
	 * @param passwordDigest The digest of the user's password.
	 * 
	 * @return A boolean response indicating whether the user exists
	 * @throws BaseTeamsException 
	 * 
	 */
	public boolean doesUserExist( String userId, String passwordDigest, StorageContext context ) 
		throws BaseTeamsException
	{
		log.debug( ">>doesUserExist()" );
		
		boolean exists = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = context.getJDBCConnection().prepareStatement( USER_EXISTS_SQL );
			ps.setString( 1, userId );
			ps.setString( 2, "N" );
			rs = ps.executeQuery();
			
			if ( rs.next() )
			{
				if ( rs.getInt( 1 ) == 1 )
				{
					exists = true;
				}
			}
			else
			{
				throw new BaseTeamsException("message.error.user.query.no.data","An error occurred executing SQL " + USER_EXISTS_SQL);
			}
		}
		catch ( SQLException e )
		{
			throwSQLException( e );
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
		}
			
		log.trace( "<<doesUserExist()" );
		
		return exists;
	}
	
	
	/**
	 * Checks if the user specified by the login name
	 * exists and is not disabled.
	 * 
	 * @param loginName The user login name
	 * 
	 * @param passwordDigest The digest of the user's password.
	 * 
	 * @return A boolean response indicating whether the user exists
	 * @throws BaseTeamsException 
	 * 
	 */
	public boolean validateUserCredentials( String loginName, String passwordDigest, StorageContext context ) 
		throws BaseTeamsException
	{
		log.debug( ">>doesUserExist()" );
		
		boolean exists = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = context.getJDBCConnection().prepareStatement( VALIDATE_USER_SQL );
			ps.setString( 1, loginName );
			ps.setString( 2, "N" );
			rs = ps.executeQuery();
			
			if ( rs.next() )
			{
				if ( rs.getInt( 1 ) == 1 )
				{
					exists = true;
				}
			}
			else
			{
				throw new BaseTeamsException("message.error.user.query.no.data","An error occurred executing SQL " + VALIDATE_USER_SQL);
			}
		}
		catch ( SQLException e )
		{
			throwSQLException( e );
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
		}
			
		log.trace( "<<doesUserExist()" );
		
		return exists;
	}

	
	/**
	 * This method returns the subset of the user ids passed in
	 * that are not system administrators.
	 * 
	 * @param userIds An array of user identifier strings to be evaluated. 
	 * 
	 * @param context The storage context that should be used to 
	 * access the database.
	 * 
	 * @param session The current security session.
	 * 
	 * @return A new array that contains the user ids of the users
	 * that are not system administrators. The array may be null
	 * if none of the users are non-system administrators.
	 * @throws BaseTeamsException 
	 */
	public String[] getUsersWhoAreNotSysAdmin( String[] userIds, StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		if(log.isDebugEnabled())
		{
			log.debug( ">>>GetUsersWhoAreNotSysAdmin" );
			log.debug(debugStringArray("Input UserIds", userIds));
		}
		
		String returnUserIds[] = null;
		Session hibersession = context.getHibernateSession();
		
		try
		{
			Query query = hibersession.getNamedQuery(GET_USERS_WHO_ARE_NOT_SYS_ADMIN);
			List entityList = HibernateUtil.executeBatchableQueryWithParamList(query, "userIdList", Arrays.asList(userIds));
		
			if(entityList != null && entityList.size() > 0)
			{
				returnUserIds = new String[entityList.size()];
				
				for(int i = 0 ; i < entityList.size() ; i++)
				{
					TeamsUserEntity entity = (TeamsUserEntity)entityList.get(i);
					returnUserIds[i] = entity.getUserId();
				}
			}
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		if(log.isDebugEnabled())
		{
			log.debug(debugStringArray("Output UserIds", returnUserIds));
			log.debug( "<<<GetUsersWhoAreNotSysAdmin" );
		}
		
		return returnUserIds;
	}
	
	private String debugStringArray(String name, String[] strings)
	{
		StringBuilder buff = new StringBuilder(name);
		buff.append(" [");
		
		if (strings != null)
		{
			for(int i=0; i<strings.length; i++)
			{
				if(i>0)
				{
					buff.append(",");
				}
				
				String string = strings[i];
				buff.append(string);
			}
		}
		
		buff.append("]");
		
		return buff.toString();
	}
	
	/**
	 * This method causes the user indicated by the identifier specified
	 * to be registered as a candidate user group administrator.
	 * 
	 * @param user The identifier of the user that should be marked as a
	 * candidate user group administrator.
	 * 
	 * @param context Hibernate context
	 * 
	 * @param session The session that can be used to verify credentials.
	 * 
	 * @throws BaseTeamsException.
	 */
	public void grantCandidateUserGroupAdministrator( UserIdentifier user, StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{		
		Session hibersession = context.getHibernateSession();
		try
		{			
			updateUserAsCandidate( user.asString(), "USRGROUP", true, hibersession );
			
			hibersession.flush();
		}
		catch ( HibernateException ex )
		{
			throwHibernateException ( ex );
		}
	}
	
	/**
	 * This method causes the user indicated by the identifier specified
	 * to be removed as a candidate user group administrator.
	 * 
	 * @param user The identifier of the user that should be removed from
	 * the list of candidate user group administrators.
	 * 
	 * @param context Hibernate context
	 * 
	 * @param session The session that can be used to verify credentials.
	 * 
	 * @throws BaseTeamsException.	  
	 */
	public void revokeCandidateUserGroupAdministrator( UserIdentifier user, StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		Session hibersession = context.getHibernateSession();
		try
		{
			updateUserAsCandidate( user.asString(), "USRGROUP", false, hibersession );			
			hibersession.flush();
		}
		catch ( HibernateException ex )
		{
			throwHibernateException ( ex );
		}
	}
	
	/**
	 * This method causes the user indicated by the identifier specified 
	 * to be registered as a candidate security policy administrator.
	 * 
	 * @param user The user who should be marked as a candidate
	 * security policy administrator.
	 * 
	 * @param context Hibernate context
	 * 
	 * @param session The session that can be used to verify credentials.
	 * 
	 * @throws BaseTeamsException
	 */
	public void grantCandidateSecurityPolicyAdministrator( UserIdentifier user, StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{		
		Session hibersession = context.getHibernateSession();
		try
		{
			updateUserAsCandidate( user.asString(), "SECPOL", true, hibersession );
			
			hibersession.flush();
		}
		catch ( HibernateException ex )
		{
			throwHibernateException ( ex );
		}
	}
	/**
	 * This method causes the user indicated by the identifier specified 
	 * to be removed as a candidate security policy administrator.
	 * 
	 * @param user The user who should be removed from the list of
	 * candidate security policy administrators.
	 * 
	 * @param context Hibernate context
	 * 
	 * @param session The session that can be used to verify credentials.
	 * 
	 * @throws BaseTeamsException
	 */
	public void revokeCandidateSecurityPolicyAdministrator( UserIdentifier user, StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		Session hibersession = context.getHibernateSession();
		try
		{
			updateUserAsCandidate( user.asString(), "SECPOL", false, hibersession );			
			hibersession.flush();
		}
		catch ( HibernateException ex )
		{
			throwHibernateException ( ex );
		}
	}
			
	/**
	 * Returns the user groups associated with the user with
	 * the user identifier specified. 
	 * 
	 * @param userId The user identifier of the user for which
	 * we are retrieving the user groups. 
	 * 
	 * @param context Hibernate context 
	 * 
	 * @param session The session that can be used to verify credentials.
	 * 
	 * @param ownershipType The ownership type of the user groups, or null
	 * for all user groups.
	 * 
	 * @throws BaseTeamsException
	 * 
	 * @return An array of UserGroup instances.
	 */
	public UserGroup[] retrieveUsersUserGroups(UserIdentifier userId, StorageContext context, SecuritySession session, String ownershipType)
			throws BaseTeamsException
	{
		final	String tableAlias = "ug";
		Session hibersession = context.getHibernateSession ();
		try
		{
			Class entityClass = UserGroupEntity.class;
			SQLQuery sqlQuery = null;
			if ( ownershipType == null )
			{
				sqlQuery = hibersession.createSQLQuery (GET_ALL_USER_USERGROUPS);
				sqlQuery.addEntity (tableAlias, entityClass).setString ("userId", userId.asString ());
			}
			else
			{
				sqlQuery = hibersession.createSQLQuery (GET_USER_USERGROUPS_BY_OWNERSHIP_TYPE);
				sqlQuery.addEntity(tableAlias, entityClass);
				sqlQuery.setString ("userId", userId.asString ());
				sqlQuery.setString ("ownershipType", ownershipType);
			}
			List entityList = sqlQuery.list ();
			
			UserGroup[] userGroups = new UserGroup[entityList.size ()];
			for (int i = 0 ; i < entityList.size () ; i++ )
			{
				UserGroupEntity entity = (UserGroupEntity)entityList.get (i);
				userGroups[i] = entity.getUserGroup ();

			}
			
			return userGroups;
		}
		
		catch ( HibernateException e )
		{
			throwHibernateException(e);
		}
		
		return null;
		
	}
	
	/**
	 * This method checks to see if the passed in user is
	 * a member of the root user group.
	 * 
	 * @param user The user's identifier who needs to be verified
	 * as a member of the root user group.
	 * 
	 * @param context The storage context that should be used to
	 * access the database.
	 * 
	 * @return If the user is a member of the root user
	 * group, true is returned. False is returned otherwise.
	 * 
	 * @throws BaseTeamsException
	 */
	private boolean isUserInRootUserGroup( UserIdentifier user, StorageContext context )
		throws BaseTeamsException
	{
		boolean exists = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			String sqlString = "select count(*) from user_group_users where user_id = ? and user_group_id = ?";
			ps = context.getJDBCConnection().prepareStatement( sqlString );
			ps.setString( 1, user.asString() );
			ps.setLong( 2, Long.parseLong( BASE_GROUP_ID ) );
			rs = ps.executeQuery();
			
			if ( rs.next() )
			{
				if ( rs.getInt( 1 ) == 1 )
				{
					exists = true;
				}
			}
			else
			{
				throw new BaseTeamsException("message.error.user.query.no.data","An error occurred retrieving information about user's root group membership");
			}
		}
		catch ( SQLException e )
		{
			throwSQLException( e );
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
		}
			
		log.debug( "<<doesUserExist()" );
		
		return exists;
	}
	
	/**
	 * This method retrieves the list of enteries in the security_administrators table
	 * that match a given user_id.
	 * 
	 * @param user this is the user identifier used to identify the user we are retrieving the
	 * security_administrators for.
	 * 
	 * @param context The storage context to be used during processing.
	 * 
	 * @param session The current security session.
	 * 
	 * @return This method returns an array of SecurityPolicy instances representing
	 * the security policies of which the given user is an administrator, or null if there are none.
	 * 
	 * @throws BaseTeamsException
	 */
	public SecurityPolicy[] retrieveAdministratorSecurityPolicies (UserIdentifier user, StorageContext context, SecuritySession session)
		throws BaseTeamsException
	{
		log.trace( ">>>RetrieveAdministratorSecurityPolicies" );
		
		// Declare the Hibernate Session
		Session hibersession = context.getHibernateSession ();
		
		try
		{
			// Retrieve all the security policies where the entityid matches the id of the policy and the type is 'SECPOL'
			String sqlString = "select {sp.*} from security_policies {sp}, security_administrators sa where sa.security_entity_id = sp.id and sa.user_id = :userId and sa.security_entity_type = :entityType";
			String tableAlias = "sp";
		    Class entityClass = com.eldanex.server.security.entity.SecurityPolicyEntity.class;
		    
		    SQLQuery sqlQuery = hibersession.createSQLQuery (sqlString);
		    sqlQuery.addEntity (tableAlias, entityClass);
		    sqlQuery.setString ("userId", user.asString ());
		    sqlQuery.setString ("entityType", "SECPOL");
		    
		    // Execute the query
		    List policies = sqlQuery.list ();
		    
		    // Loop through the list and create an array of SecurityPolicy instances
		    if ( policies != null && policies.size () > 0)
		    {
		    	SecurityPolicy[] secPolicies = new SecurityPolicy[policies.size()];
		    		
		        for(int i = 0 ; i < policies.size() ; i++)
		        {
		            com.eldanex.server.security.entity.SecurityPolicyEntity entity = (com.eldanex.server.security.entity.SecurityPolicyEntity)policies.get(i);            
		            secPolicies[i] = entity.getSecurityPolicy ();
		        }
		            
		        return secPolicies;
		    }
		    else
		    {
		    	return null;
		    }
		}
		catch (HibernateException ex)
		{
			throwHibernateException (ex);
		}
		
		return null;
	}
	
	/**
	 * This method retrieves the list of enteries in the security_administrators table
	 * that match a given user_id.
	 * 
	 * @param user this is the user identifier used to identify the user
	 * whose security_administrators are being retrieved.
	 * 
	 * @param context The storage context to be used during processing.
	 * 
	 * @param session The current security session.
	 * 
	 * @return An array of UserGroup instances representing all of the user
	 * groups that the user is an administrator of, or null if there are none.
	 * 
	 * @throws BaseTeamsException
	 */
	public UserGroup[] retrieveAdministratorUserGroups (UserIdentifier user, StorageContext context, SecuritySession session)
		throws BaseTeamsException
	{
		log.trace( ">>>RetrieveAdministratorUserGroups" );
		
		Session hibersession = context.getHibernateSession ();
		
		try
		{			
			String sqlString = "select {ug.*} from user_groups {ug}, security_administrators sa where sa.security_entity_id = ug.id and sa.user_id = :userId and sa.security_entity_type = :entityType";
			String tableAlias = "ug";
		    Class entityClass = com.eldanex.server.security.entity.UserGroupEntity.class;
		    
		    SQLQuery sqlQuery = hibersession.createSQLQuery (sqlString);
		    sqlQuery.addEntity (tableAlias, entityClass);
		    sqlQuery.setString ("userId", user.asString ());
		    sqlQuery.setString ("entityType", "USRGROUP");
		    
		    List groups = sqlQuery.list ();
		    
		    if (groups != null && groups.size () > 0)
		    {
		    	UserGroup[] userGrps = new UserGroup[groups.size ()];
		    	
		       	for (int i = 0 ; i < groups.size () ; i++ )
		        {
		       		com.eldanex.server.security.entity.UserGroupEntity entity = (com.eldanex.server.security.entity.UserGroupEntity)groups.get(i);            
		            userGrps[i] = entity.getUserGroup ();      
		        }
		       	
		       	return userGrps;
		    }
		    else
		    {
		    	return null;
		    }
		}		
		catch (HibernateException ex)
		{
			throwHibernateException (ex);
		}
		
		return null;
	}
	
	/**
	 * This method retrieves the TeamsUser information of the
	 * user group administrators from the database.
	 * 
	 * @param userId The identifier passed to the query for the administrators.
	 * 
	 * @param context The hibernate context.
	 * 
	 * @param session The session that can be used to validate whether
	 * the calling user has the correct privileges to perform
	 * this operation.
	 * 
	 * @return This method returns an array of TeamsUser objects
	 * representing the user group administrators.  If no administrators
	 * are found, this method returns null.
	 * 
	 * @throws BaseTeamsException
	 * 
	 */
	 public TeamsUser[] retrieveUserGroupAdministratorsUsers( UserIdentifier userId, StorageContext context, SecuritySession session )
	 	throws BaseTeamsException
	 {
	 	log.trace( ">>>RetrieveUserGroupAdministratorsUsers" );
	 	
	 	Session hibersession = context.getHibernateSession ();
	 	TeamsUser[] teamsUserArray = null;
	 	
	 	try
	 	{
	 		List entityList = hibersession.getNamedQuery (GET_ADMIN_USERS).setString ("entityType", "USRGROUP").
	 			setString ("userId", userId.asString ()).list ();
	 		
	 		if (entityList == null || entityList.size () == 0 )
	 		{
	 			log.debug( "<<<RetrieveUserGroupAdministratorsUsers. No users." );
	 			return null;
	 		}
	 		
	 		teamsUserArray = new TeamsUser[entityList.size ()];
	 		for (int i = 0 ; i < entityList.size () ; i++)
	 		{
	 			TeamsUserEntity entity = (TeamsUserEntity)entityList.get (i);
	 			teamsUserArray[i] = entity.getTeamsUser ();
	 		}
	 	}

	 	catch (HibernateException e)
	 	{
	 		throwHibernateException (e);
	 	}
	 	
	 	log.debug( "<<<RetrieveUserGroupAdministratorsUsers" );
	 	
	 	return teamsUserArray;
	 }
	 
	 
	 	 
		
	 /**
	  * Retrieves the client sessions of all users.
		 * 
		 * @param context Hibernate context
		 * 
		 * @param session The session that can be used to verify credentials.
		 * 
		 * @return Returns an array of ClientSession.
	  */
	 public ClientSession[] retrieveAllClientSessions( StorageContext context, SecuritySession session )
	 	throws BaseTeamsException
	 {
		 ClientSession sessionArray[] = null;
		 Session hibersession = context.getHibernateSession();
		 
		 try
		 {
			 List entityList = hibersession.createCriteria( ClientSessionEntity.class ).list();
		 
			 if(entityList == null)
			 {
				 return null;
			 }
		 
			 sessionArray = new ClientSession[entityList.size()];
			 
			 for(int i = 0 ; i < entityList.size() ; i++)
			 {
				 ClientSessionEntity entity = (ClientSessionEntity)entityList.get(i);
				 sessionArray[i] = entity.getClientSession();		 
			 }
		 }
		 catch(HibernateException e)
		 {
			 throwHibernateException( e );
		 }

		 return sessionArray;
	 }
	 
	 
	 /**
	  * This method checks to see if the user specified 
	  * is a candidate security policy administrator.
	  * 
	  * @param user The user to check.
	  * 
	  * @param context Hibernate context
	  * 
	  * @param session The session that can be used to verify credentials.
	  * 
	  * @return The method will return a java.lang.Boolean value
	  * of true if the user is a candidate security policy administrator,
	  * false otherwise.
	  * 
	  * @throws BaseTeamsException
	  */
	 public Boolean retrieveIsSecurityPolicyCandidateAdministrator( UserIdentifier user, StorageContext context, SecuritySession session )
	 	throws BaseTeamsException
	 {
		 log.trace(">>>retrieveIsSecurityPolicyCandidateAdministrator");
		 
		 Session hibersession = context.getHibernateSession();
		 return isUserCandidateAdmin( user.asString(), "SECPOL", hibersession );		 
	 }
	 
	 /**
	  * This method checks to see if the user specified 
	  * is a candidate user group administrator.
	  * 
	  * @param user The user to check.
	  * 
	  * @param context Hibernate context
	  * 
	  * @param session The session that can be used to verify credentials.
	  * 
	  * @return The method will return a java.lang.Boolean value
	  * of true if the user is a candidate user group administrator,
	  * false otherwise.
	  * 
	  * @throws BaseTeamsException
	  */
	 public Boolean retrieveIsUserGroupCandidateAdministrator( UserIdentifier user, StorageContext context, SecuritySession session )
	 	throws BaseTeamsException
	 {
		 log.debug(">>>retrieveIsUserGroupCandidateAdministrator");

		 Session hibersession = context.getHibernateSession();		 
		 return isUserCandidateAdmin( user.asString(), "USRGROUP", hibersession );
	 }
	 
	 
	 //Private helper methods
	 
	 /**
		 * This method will get a new value for a permanent object's
		 * identifier.
		 * 
		 * @return This method will return a numeric identifier
		 * that will be guaranteed to be unique.
		 * @throws BaseTeamsException 
		 */
		private long getUserId( StorageContext context ) throws BaseTeamsException
		{
			log.trace( ">>getUserId()" );
			
			long id = SequenceUtil.getNextValueInSequence( USER_SEQUENCE, context.getJDBCConnection() );
			
			log.trace( "<<getUserId()" );
			return id;
		}
		private void deletePreferences (String suserId, Session hiberSession) throws BaseTeamsException
		{
			try
			{
				StringBuilder buf = new StringBuilder();
				buf.append ("from com.eldanex.server.preference.entity.UserP13NEntity as pref ");
				buf.append ("where pref.userId = :userId");
				Query query = hiberSession.createQuery(buf.toString());
				query.setString ("userId", suserId);
				List prefs = query.list();
				
				//Loop through the list of UserP13NEntity objects and delete them.
	            if( prefs != null && prefs.size() > 0 )
	            {
	                for(int i = 0 ; i < prefs.size() ; i++)
	                {
	                	UserP13NEntity p13NEntity = (UserP13NEntity)prefs.get(i);
	                	hiberSession.delete(p13NEntity);
	                }
	            }
			}
			catch ( HibernateException ex )
			{
				throwHibernateException ( ex );
			}
		}
		
		private void copyPreferences(String suserId, String preferenceTemplate, Session hiberSession) throws BaseTeamsException
		{
			try
			{
				StringBuilder buf = new StringBuilder();
				buf.append ("from com.eldanex.server.preference.entity.PreferenceTemplateEntity as pref ");
				buf.append ("where pref.name = :name");
				Query query = hiberSession.createQuery(buf.toString());
				query.setString ("name", preferenceTemplate);
				List prefs = query.list();
				if( prefs != null && prefs.size() > 0 )
		        {
					//Copy the data from the PreferenceTemplateEntity object to a new UserP13NEntity object.
		            	
					for ( int i = 0 ; i < prefs.size() ; i++ )
		            {
		            	PreferenceTemplateEntity pref = (PreferenceTemplateEntity)prefs.get(i);
		            	
		            	UserP13NEntity userPrefEntity = new UserP13NEntity();
		            	userPrefEntity.setUserId( suserId );
			            
		            	try{
							userPrefEntity.setXmlData(SqlUtil.extractBytesFromBlob(pref.getXmlData()));
		            	}
		            	catch( SQLException ex )
		            	{
		            		throwSQLException( ex, "Error extracting bytes from blob" );
		            	}
			            
		            	userPrefEntity.setXmlSectionId( pref.getXmlSectionId() );
			            
			            hiberSession.save(userPrefEntity);		            	
		            }		            					
		        }
			}
			catch ( HibernateException ex )
			{
				throwHibernateException ( ex );
			}			
		}
	
		
	 private Boolean isUserCandidateAdmin ( String userId, String type, Session hibersession )
	 	throws BaseTeamsException
	 {
		 try
		 {
			 StringBuilder buf = new StringBuilder();
			 
			 buf.append ("from com.eldanex.server.security.entity.SecurityCandidateAdministratorEntity as candidate ");
			 buf.append ("where candidate.securityAdministrator.userId = :userId and ");
			 buf.append ("candidate.securityAdministrator.entityType = :entityType");
			 Query query = hibersession.createQuery ( buf.toString() );
			 query.setString("userId", userId);
			 query.setString("entityType", type);
			 List admins = query.list();
			 if(admins != null && admins.size() > 0)
			 {
				 return Boolean.TRUE;
			 }
			 else
			 {
				 return Boolean.FALSE;
			 }
		 }
		 catch( HibernateException ex )
		 {
			 throwHibernateException( ex );
		 }
		 
		 return Boolean.FALSE;
	 }
	
	
	/**
	 * This method adds the specified list of user groups
	 * to the database table associated with 
	 * user group users.
	 * 	 
	 * @param userGroups The list of user groups referenced by
	 * this application.
	 * 
	 * @param userId The user who should be added to the list of user groups.
	 * 
	 * @param addBaseGrp whether the user should also be added to the base (root) group
	 * if it is in the list.
	 * 
	 * @param hibersession The hibernate session to be used
	 * during processing.
	 * 
	 * @throws BaseTeamsException
	 * 
	 */
	private void addUserToUserGroup( List userGroups, String userId, boolean addBaseGrp, Session hibersession)
		throws BaseTeamsException
	{
		
		 
		 try
		 {
			 for(int x = 0; x < userGroups.size(); x++)
			 {
				 UserGroupUserEntity userGrp = new UserGroupUserEntity();
				 Long id = ((TeamsNumberIdentifier)userGroups.get(x)).getTeamsNumberId ();
				 if (id.compareTo (Long.valueOf(BASE_GROUP_ID)) != 0 || addBaseGrp)
				 {
					 log.debug("Adding user ["+userId+"] to user group ["+id+"].");
					 
					 userGrp.setUserId(userId);
					 userGrp.setUserGroupId(id);
					 userGrp.setAdministrator("N");
					 
					 hibersession.save(userGrp);
				 }
			 }
			 
			 hibersession.flush();
			 hibersession.clear();
		 }
		 catch( HibernateException e )
		 {
			 throwHibernateException( e );
		 }
	}
	
	private boolean isUserInUserGroup ( String userId, Long groupId, List userGroups )
	{
		boolean isInGroup = false;			
		for( int i = 0 ; i < userGroups.size() ; i++ )
		{
			Long id = ((TeamsNumberIdentifier)userGroups.get(i)).getTeamsNumberId();
			if (id.compareTo( groupId ) == 0 )
			{
				 isInGroup = true;
				 break;
			}
		}
		
		log.debug("user ["+userId+"] is in group["+groupId+"] : "+isInGroup);
		
		return isInGroup;
	}
	
	
	private boolean isGroupSelected (Long groupId, List userGroups)
	{
		boolean isInGroup = false;			
		for( int i = 0 ; i < userGroups.size() ; i++ )
		{
			Long id = ((TeamsNumberIdentifier)userGroups.get(i)).getTeamsNumberId();
			if (id.compareTo( groupId ) == 0 )
			{
				 isInGroup = true;
				 break;
			}
		}
		
		log.debug("user selected to add group["+groupId+"] : "+isInGroup);
		
		return isInGroup;		
	}
	
	private void addUserToUserGroup(String userId, TeamsNumberIdentifier groupId, StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		log.debug("Adding user ["+userId+"] to the group ["+groupId+"]");		
		 
		try
		{
			Session hibersession = context.getHibernateSession();
			 
			UserGroupUserEntity entity = new UserGroupUserEntity();
			entity.setUserId(userId);
			entity.setUserGroupId(groupId.getTeamsNumberId());
			entity.setAdministrator("N");
			hibersession.save(entity);
			hibersession.flush();
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		//Log the change in the logs.
		UserGroupLogMessage msg = new UserGroupLogMessage("AddUser", userId, groupId);
		ServerLog.log( msg, context, session);
	}
	
	private void removeUserFromUserGroup (String userId, TeamsNumberIdentifier groupId, 
			StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		log.debug("Removing user ["+userId+"] from the group ["+groupId+"]");
		List users = new ArrayList();
		users.add( userId );
		//Retrieve the security storage manager singleton instance.
		SecurityStorageManager.getInstance().removeUserGroupUsers(groupId, users, context, session );
		
		//Log the change in the logs.
		UserGroupLogMessage msg = new UserGroupLogMessage("RemoveUser", users, groupId);
		ServerLog.log( msg, context, session);
	}
	 
	
	
	/**
	 * This method saves a new entry into the table for security administrator
	 * candidates.
	 * 
	 * @param userId The user id that's being added as a candidate
	 * user group administrator.
	 * 
	 * @param type the security entity type, user group or security policy.
	 * 
	 * @param hiberSession The hibernate Session
	 * to save the entry in. 
	 * 
	 * @throws BaseTeamsException
	 */
	private void addUserAsCandidate(String userId, String type, Session hibersession)
		throws BaseTeamsException
	{
		try
		{
			SecurityCandidateAdministratorEntity secCandAdmin = new SecurityCandidateAdministratorEntity();
			
			log.debug("Creating entry for candidate security administrator");
			
			secCandAdmin.setUserId(userId);
			secCandAdmin.setSecurityEntityType(type);
			
			hibersession.save(secCandAdmin);
		}
		catch(HibernateException ex)
		{
			throwHibernateException( ex );
		}		
	}	
	
	private void removeUserGroupAdministratorsAssociation ( String userId, StorageContext context, SecuritySession session )
		throws BaseTeamsException
	{
		//retrieve administered user groups
		List groups = SecurityStorageManager.getInstance().retrieveUserGroupAdministratorGroupIds(userId, context, session);		
		List<String> users = new ArrayList<String>();
		users.add(userId);
		
		if( groups != null )
		{
			for( Object obj: groups )
			{
				
				SecurityStorageManager.getInstance().removeUserGroupAdministrators((TeamsNumberIdentifier)obj, users, context, session );
			}
		}		
	}
	
	
	/**
	 * This method will handle the dirty work of updating or adding a user
	 * into the candidate administrator tables. If the user already exists in the 
	 * table and the user is not a candidate administrator, then the user
	 * should be removed from the table. If the user is already marked as a candidate
	 * administrator and the boolean value indicates that the user should still be
	 * marked as a candidate administrator, then this method does nothing.
	 * 
	 * @param userId The user id that is being updated as a candidate user
	 * group administrator or not.
	 * 
	 * @param type The security entity type - user group or security policy
	 * 
	 * @param isCandidate If this value is true, then this user should the flaged
	 * in the database as candidate for the type specified. If false, then the user
	 * should not be flagged in the database as a candidate for the type specified.
	 * 
	 * @param hiberSession The hibernate Session
	 * to save the entry in.
	 * 
	 * @throws BaseTeamsException
	 */
	private void updateUserAsCandidate(String userId, String type, boolean isCandidate, Session hibersession)
		throws BaseTeamsException
	{
		try
		{
			 StringBuilder buf = new StringBuilder();
			 
			 buf.append ("from com.eldanex.server.security.entity.SecurityCandidateAdministratorEntity as candidate ");
			 buf.append ("where candidate.securityAdministrator.userId = :userId and ");
			 buf.append ("candidate.securityAdministrator.entityType = :entityType");
			 Query query = hibersession.createQuery(buf.toString());
			 query.setString ("userId", userId);
			 query.setString ("entityType", type);
			 List admins = query.list();
			 
			 if(admins != null && admins.size() > 0)
			 {
				 //If the user already exists in the table and is no longer
				 //a candidate administrator, then we need to remove the user
				 //from the table.
				 if(!isCandidate)
				 {
					 for(int i=0; i<admins.size(); i++)
					 {
						 SecurityCandidateAdministratorEntity entity = (SecurityCandidateAdministratorEntity)admins.get(i);
						 hibersession.delete(entity);
					 }
				 }
			 }
			 else
			 {
				 //there is no entry in the table of administrator candidates.  If the 
				 //current user is a candidate for the given type, then we need to add the user
				 //to the table.
				 if(isCandidate)
				 {
					 addUserAsCandidate(userId, type, hibersession);
				 }
			 }
		}
		catch( HibernateException ex)
		{
			throwHibernateException ( ex );
		}
	}

	 
	 
	 
	/**
	 * This method is responsible for deleting a user from all of the
	 * non-system user groups, or, for a non-administrator, from the
	 * user groups selected by the non-administrator query.
	 * 
	 * @param userId The user id to be deleted from the user groups.
	 * 
	 * @param session The session of the user performing this action.
	 * 
	 * @param hibersession The hibernate Session
	 * to run the deletion in. 
	 * 
	 * @throws BaseTeamsException
	 */
	private void deleteUserFromAllNonSystemUserGroups (String userId, SecuritySession session, Session hibersession)
		throws BaseTeamsException
	{	
		log.trace ( ">>>DeleteUserFromAllNonSystemUserGroups" );
		if (log.isDebugEnabled ())
		{
			log.debug("Deleting user ["+userId+"] from all user groups (except SYSTEM user groups).");
		}
		
		try
		{
			Query query = null;
			if ( session.isSystemAdministrator () )
			{
				query = hibersession.getNamedQuery (DELETE_USER_FROM_NON_SYSTEM_GROUPS_QUERY);				
			}
			else
			{
				query = hibersession.getNamedQuery (DELETE_USER_FROM_NON_SYSTEM_GROUPS_QUERY_NON_ADMIN);
				query.setString("logged_in_user_id", session.getUserId().asString());
			}
			
			query.setString ( "userId", userId);
			int rows = query.executeUpdate();		
			if (log.isDebugEnabled())
			{
				log.debug("deleted "+rows+" rows");
			}
			hibersession.flush();
			hibersession.clear();
		}
		catch( HibernateException ex)
		{
			throwHibernateException ( ex );
		}
		
		log.trace ( "<<<DeleteUserFromAllNonSystemUserGroups" );			
	}
	
	/**
	 * This method formats and throws the given Hibernate exception
	 * 
	 * @param e
	 * @throws BaseTeamsException
	 */
	private void throwHibernateException(HibernateException e) throws BaseTeamsException
	{
		throwHibernateException(e, "Hibernate Exception.");
	}
	/**
	 * This method formats and throws the given Hibernate exception
	 * 
	 * @param e
	 * @throws BaseTeamsException
	 */
	private void throwHibernateException(HibernateException e, String debugMsg) throws BaseTeamsException
	{
		throwHibernateException(e, null, debugMsg);
	}
	
	
	/**
	 * This method formats and throws the given Hibernate exception
	 * 
	 * @param e
	 * @throws BaseTeamsException
	 */
	private void throwHibernateException(HibernateException e, Map dataMap, String debugMsg) throws BaseTeamsException
	{
		String msgId = "message.error.user.hibernate.exception";
		BaseTeamsException bte = new BaseTeamsException( msgId, debugMsg);
		bte.setData(dataMap);
		bte.initCause( e );
		throw bte;
	}
	
	
	/**
	 * This method formats and throws the given SQLException
	 * 
	 * @param e
	 * @throws BaseTeamsException
	 */
	private void throwSQLException(SQLException e) throws BaseTeamsException
	{
		throwSQLException(e, "SQLException");
	}
	/**
	 * This method formats and throws the given SQLException
	 * 
	 * @param e
	 * @throws BaseTeamsException
	 */
	private void throwSQLException(SQLException e, String debugMsg) throws BaseTeamsException
	{
		String msgId = "message.error.user.sql.exception";
		BaseTeamsException bte = new BaseTeamsException( msgId, debugMsg);
		bte.initCause( e );
		throw bte;
	}
	
	
	/**
	 * This method formats and throws the given TeamsDigestException
	 * 
	 * @param e
	 * @throws BaseTeamsException
	 */
	private void throwDigestException(TeamsDigestException e, String debugMsg) throws BaseTeamsException
	{
		String msgId = "message.error.user.digest.error";
		BaseTeamsException bte = new BaseTeamsException( msgId, debugMsg);
		bte.initCause( e );
		throw bte;
	}
	
	
	/**
	 * This method formats and throws an exception for an invalid parameter
	 * 
	 * @param parameterName
	 * @throws BaseTeamsException
	 */
	private void throwBadParameterException(String parameterName, String debugMsg) throws BaseTeamsException
	{
		String msgId = "message.error.user.invalid.parameter";
		BaseTeamsException bte = new BaseTeamsException( msgId, debugMsg);
		Map dataMap = new HashMap();
		dataMap.put("Parameter Name", parameterName);
		bte.setData(dataMap);
		
		throw bte;
	}
	
	private boolean isLoginUniqueConstraint (HibernateException e)
	{
		log.debug("isLoginUniqueConstraint::Hibernate exception message="+e.getMessage());
		if ( e.getCause() != null )
		{
			Throwable cause = e.getCause();
			String message = cause.getMessage();
			log.debug("isLoginUniqueConstraint::Hibernate cause exception message="+message);
		    if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
			{
			    if (message != null && message.indexOf("ORA-00001") != -1)
			    {
			    	log.debug("Login Id Unique Constraint IS violated.");
			    	return true;
			    }
			}
			else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer)
			{
				if(message != null && message.indexOf("Violation of UNIQUE KEY constraint") != -1)
				{
				    log.debug("Login Id Unique Constraint IS violated.");
				    return true;
			    }
			}
		}
		
		log.debug("Login Id Unique Constraint IS NOT violated.");
		return false;
	}
	
	public int retrieveEnabledUserCount(SecuritySession session, StorageContext context) throws BaseTeamsException
	{												    								
        log.trace(">>retrieveEnabledUserCount()");
        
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
     * Returns the user domain.
     *
     * This method will return the user domain, or null if there is no domain.
     *
     * @param loginName The login name to get the user domain for.
     * @param hibernatesession The hibernate session to run the query in.
     * @return The user domain.
     * @throws BaseTeamsException
     */
    public String retrieveUserDomainByLoginName(String loginName, Session hibernatesession) throws BaseTeamsException
    {
        log.trace(">>retrieveUserDomainByLoginName()");

        String userDomain = null;
        
        try
        {
            Query query = null;
            
            if (CaseSensitiveLoginNamesAllowed)
            {
                query = hibernatesession.getNamedQuery(GET_USER_DOMAIN_BY_LOGIN_NAME);
            }
            else
            {
                query = hibernatesession.getNamedQuery(GET_USER_DOMAIN_BY_LOGIN_NAME_CASE_IGNORED);
            }
            
            query.setString("loginName", loginName);
            userDomain = (String) query.uniqueResult();
        }
        catch (HibernateException e)
        {
        	throw new BaseTeamsException("message.error.user.hibernate.exception","Executing query failed",e);
        }

        log.trace("<<retrieveUserDomainByLoginName()");

        return userDomain;
    }
    
    /**
	 * This method retrieves paged users by specific user identifiers as
	 * specified in the user criteria object.  Any fields in the user
	 * criteria that are set to null are ignored.
	 * 
	 * @param userCriteria The user criteria object.
	 * 
	 * @param pageIndex  index of the page
	 * 
	 * @param pageSize pagesize - number of rows
	 * 
	 * @param context context for the user session
	 * 
	 * @param session current user session
	 * 
	 * @return A list of TeamsUser instances representing
	 * all of the users that met the search criteria.  This may be
	 * an empty list if no such users exist.
	 * 
	 * @throws BaseTeamsException
	 */
	public List retrievePagedUsers(UserCriteria userCriteria, int pageIndex, int pageSize, StorageContext context, SecuritySession session) 
		throws BaseTeamsException
	{
		log.trace( ">>>retrievePagedUsers" );
		long start = System.currentTimeMillis(); 
		try
		{
			Session hibersession = context.getHibernateSession();
			Criteria criteriaQuery = hibersession.createCriteria(TeamsUserEntity.class);
			
			//Join to the participant object.
			criteriaQuery.createAlias("participant","userdata");

			//Add all the search criteria to a list.
			List expressionList = new java.util.ArrayList();
			if( userCriteria.getFirstName() != null && userCriteria.getFirstName().length() > 0 )
			{
				String firstName = userCriteria.getFirstName();
				firstName = firstName.replace('*','%');
				firstName = firstName.replace('?','_');
				log.debug("retrievePagedUsers - First Name:    " + firstName);
				expressionList.add( Expression.like("userdata.participantData.firstName",firstName).ignoreCase() );
			}
			
			if( userCriteria.getLastName() != null && userCriteria.getLastName().length() > 0 )
			{
				String lastName = userCriteria.getLastName();
				lastName = lastName.replace('*','%');
				lastName = lastName.replace('?','_');
				log.debug("retrievePagedUsers - Last Name:     " + lastName);
				expressionList.add(Expression.like("userdata.participantData.lastName",lastName).ignoreCase());
			}
			
			if(userCriteria.getUserId() != null && userCriteria.getUserId().asString().length() > 0 )
			{
				String userId = userCriteria.getUserId().asString();
				userId = userId.replace('*','%');
				userId = userId.replace('?','_');
				log.debug("retrievePagedUsers - User Id:       " + userId);
				expressionList.add(Expression.like("userId",userId).ignoreCase());
			}

			if(userCriteria.getLoginName() != null && userCriteria.getLoginName().length() > 0 )
			{
				String loginName = userCriteria.getLoginName();
				loginName = loginName.replace('*','%');
				loginName = loginName.replace('?','_');
				log.debug("retrievePagedUsers - Login Name:       " + loginName);
				expressionList.add(Expression.like("loginName",loginName).ignoreCase());
			}
			
			if( userCriteria.getUsersToShow() != null )
			{
				if( userCriteria.getUsersToShow().equalsIgnoreCase(UserCriteria.usersTypeEnum.ACTIVE_ONLY.name()))
				{
					log.debug("retrievePagedUsers - isAnabled:       " + userCriteria.getUsersToShow());
					expressionList.add(Expression.like("isDisabled","N").ignoreCase());
					
					userCriteria.setOrOperator(false);
				}
				else if( userCriteria.getUsersToShow().equalsIgnoreCase(UserCriteria.usersTypeEnum.INACTIVE_ONLY.name()))
				{
					log.debug("retrievePagedUsers - isDisabled:       " + userCriteria.getUsersToShow());
					expressionList.add(Expression.like("isDisabled","Y").ignoreCase());
					
					userCriteria.setOrOperator(false);
				}
			}
			
			List userGroupUsers = null;
			if( userCriteria.getUserGroupId() != null )
			{
				Long userGroupId = userCriteria.getUserGroupId().getTeamsNumberId();
				log.debug("retrievePagedUsers - User Group Id: " + userGroupId);
				userGroupUsers = SecurityStorageManager.getInstance().retrieveUserGroupUsers( userCriteria.getUserGroupId(), context, session );				
			}
			
			if( userCriteria.getDepartment() != null && userCriteria.getDepartment().asString().length() > 0 )
			{
				String department = userCriteria.getDepartment().asString();
				log.debug("retrievePagedUsers - Department:    " + department);
				expressionList.add(Expression.eq("userdata.participantData.department",department));
			}
			
			if( userCriteria.getRoleId() != null )
			{
				Long roleId = userCriteria.getRoleId().getTeamsNumberId();
				log.debug("retrievePagedUsers - Role Id:       " + roleId);
				expressionList.add(Expression.eq("groupId",roleId));
			}
			
			//Add all the search criteria items to the query.
			if(expressionList.size() == 1)
			{
				criteriaQuery.add((SimpleExpression)expressionList.get(0));
			}
			else if(expressionList.size() > 1)
			{
				Junction junction = null;
				if(userCriteria.isOrOperator())
				{
					junction = Expression.disjunction();
					log.debug("retrievePagedUsers - Use Or Operator to combine fields.");
				}
				else
				{
					junction = Expression.conjunction();
					log.debug("retrievePagedUsers - User And Operator to combine fields.");
				}
				
				for(int i=0; i<expressionList.size(); i++)
				{
					SimpleExpression simpleExpression = (SimpleExpression)expressionList.get(i);
					junction.add(simpleExpression);
				}
				
				criteriaQuery.add(junction);
			}	
			
			//sort data and order; a sort type of 1 means descending
			boolean isAsc = true;
			if( userCriteria.getSortType() != null )
			{
				if( userCriteria.getSortType().equals(1)  )
				{
					isAsc = false;
				}
			}
			
			if( userCriteria.getSortByName() != null )
			{
				if ( userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.USER_NAME.name()))
				{
					if( isAsc )
					{
						criteriaQuery.addOrder(Order.asc("name"));
					}
					else
					{
						criteriaQuery.addOrder(Order.desc("name"));
					}					
				}
				else if ( userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.LOGIN_NAME.name()))
				{
					if( isAsc )
					{
						criteriaQuery.addOrder(Order.asc("loginName"));
					}
					else
					{
						criteriaQuery.addOrder(Order.desc("loginName"));
					}
				}
				else if ( userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.ROLE.name())) //groupid is role
				{
					if( isAsc )
					{
						criteriaQuery.addOrder(Order.asc("groupId"));
					}
					else
					{
						criteriaQuery.addOrder(Order.desc("groupId"));
					}
				}
				else if ( userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.USER_ID.name()))
				{
					if( isAsc )
					{
						criteriaQuery.addOrder(Order.asc("userId"));
					}
					else
					{
						criteriaQuery.addOrder(Order.desc("userId"));
					}
				}
				else if ( userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.IS_DISABLED.name()))
				{
					if( isAsc )
					{
						criteriaQuery.addOrder(Order.asc("isDisabled"));
					}
					else
					{
						criteriaQuery.addOrder(Order.desc("isDisabled"));
					}
				}
				else if ( userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.PREFERENCE.name()))
				{
					if( isAsc )
					{
						criteriaQuery.addOrder(Order.asc("userPreferenceTemplateId"));
					}
					else
					{
						criteriaQuery.addOrder(Order.desc("userPreferenceTemplateId"));
					}
				}				
				else if ( userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.FIRST_NAME.name()))
				{
					if( isAsc )
					{
						criteriaQuery.addOrder(Order.asc("userdata.participantData.firstName"));
					}
					else
					{
						criteriaQuery.addOrder(Order.desc("userdata.participantData.firstName"));
					}
				}
				else if ( userCriteria.getSortByName().equalsIgnoreCase(UserCriteria.sortNameEnum.LAST_NAME.name()))
				{
					if( isAsc )
					{
						criteriaQuery.addOrder(Order.asc("userdata.participantData.lastName"));
					}
					else
					{
						criteriaQuery.addOrder(Order.desc("userdata.participantData.lastName"));
					}
				}				
			}
			else
			{
				// If the sort by field is not specified, always sort by last name.
				criteriaQuery.addOrder(Order.asc("userdata.participantData.lastName"));
			}
			

			//Run the query.
			List userList = Collections.EMPTY_LIST;
			if(expressionList.size() > 0)
			{
				log.debug("retrievePagedUsers - Running Query...");
				criteriaQuery.setFirstResult( pageIndex * pageSize );
				criteriaQuery.setMaxResults( pageSize );
				userList = criteriaQuery.list();	
			}
			
			//Loop through the result and grab all of the TeamsUser objects.
			List returnList = new java.util.ArrayList();
			for(int i=0; i<userList.size(); i++)
			{
				TeamsUserEntity entity = (TeamsUserEntity)userList.get(i);
				TeamsUser user = entity.getTeamsUser();
				returnList.add(user);
			}
			
			//If we queried for user groups, merge the list of TeamsUser objects with this list.
			if(userGroupUsers != null)
			{
				if(expressionList.size() > 0)
				{
					returnList = mergeTeamsUserLists(returnList, userGroupUsers, userCriteria.isOrOperator());
				}
				else
				{
					returnList = userGroupUsers;
				}
			}
			
			if(log.isDebugEnabled())
			{
				long end = System.currentTimeMillis();
				double time = ((double)(end - start) / 1000);
				log.debug("<<getPagedUsers - Count of users returned ["+returnList.size()+"], Elapsed time ["+time+"] seconds.");
			}
			return returnList;
				
		}
		catch( HibernateException e )
		{
			throwHibernateException(e);
			return null;
		}		
	}
	
	/**
	 * This method returns the count  of users by specific user identifiers as
	 * specified in the user criteria object.  Any fields in the user
	 * criteria that are set to null are ignored.
	 * 
	 * @param criteria The user criteria object.
	 * 
	 * @param context The storage context that should 
	 * be used to access the database.
	 * 
	 * @param session The current security session.
	 * 
	 * @return The number of users that met the search criteria.
	 * 
	 * @throws BaseTeamsException
	 */
	public Integer getPagedUsersCount(UserCriteria criteria, StorageContext context, SecuritySession session)
		throws BaseTeamsException
	{
		log.trace( ">>>getPagedUsersCount" );
		long start = System.currentTimeMillis(); 
		Integer count = null;
		try
		{
			Session hibersession = context.getHibernateSession();
			Criteria criteriaQuery = hibersession.createCriteria(TeamsUserEntity.class);
			
			//Join to the participant object.
			criteriaQuery.createAlias("participant","userdata");

			//Add all the search criteria to a list.
			List expressionList = new java.util.ArrayList();
			if(criteria.getFirstName() != null && criteria.getFirstName().length() > 0 )
			{
				String firstName = criteria.getFirstName();
				firstName = firstName.replace('*','%');
				firstName = firstName.replace('?','_');
				log.debug("getPagedUsersCount - First Name:    " + firstName);
				expressionList.add( Expression.like("userdata.participantData.firstName",firstName).ignoreCase() );
			}
			
			if(criteria.getLastName() != null && criteria.getLastName().length() > 0 )
			{
				String lastName = criteria.getLastName();
				lastName = lastName.replace('*','%');
				lastName = lastName.replace('?','_');
				log.debug("getPagedUsersCount - Last Name:     " + lastName);
				expressionList.add(Expression.like("userdata.participantData.lastName",lastName).ignoreCase());
			}
			
			if( criteria.getUserId() != null && criteria.getUserId().asString().length() > 0 )
			{
				String userId = criteria.getUserId().asString();
				userId = userId.replace('*','%');
				userId = userId.replace('?','_');
				log.debug("getPagedUsersCount - User Id:       " + userId);
				expressionList.add(Expression.like("userId",userId).ignoreCase());
			}

			if(criteria.getLoginName() != null && criteria.getLoginName().length() > 0 )
			{
				String loginName = criteria.getLoginName();
				loginName = loginName.replace('*','%');
				loginName = loginName.replace('?','_');
				log.debug("getPagedUsersCount - Login Name:       " + loginName);
				expressionList.add(Expression.like("loginName",loginName).ignoreCase());
			}
			
			List userGroupUsers = null;
			if( criteria.getUserGroupId() != null )
			{
				Long userGroupId = criteria.getUserGroupId().getTeamsNumberId();
				log.debug("getPagedUsersCount - User Group Id: " + userGroupId);
				userGroupUsers = SecurityStorageManager.getInstance().retrieveUserGroupUsers( criteria.getUserGroupId(), context, session );				
			}
			
			if( criteria.getDepartment() != null && criteria.getDepartment().asString().length() > 0 )
			{
				String department = criteria.getDepartment().asString();
				log.debug("getPagedUsersCount - Department:    " + department);
				expressionList.add(Expression.eq("userdata.participantData.department",department));
			}
			
			if( criteria.getRoleId() != null )
			{
				Long roleId = criteria.getRoleId().getTeamsNumberId();
				log.debug("getPagedUsersCount - Role Id:       " + roleId);
				expressionList.add(Expression.eq("groupId",roleId));
			}	
			
			if( criteria.getUsersToShow() != null )
			{
				if( criteria.getUsersToShow().equalsIgnoreCase(UserCriteria.usersTypeEnum.ACTIVE_ONLY.name()))
				{
					log.debug("getPagedUsersCount - isAnabled:       " + criteria.getUsersToShow());
					expressionList.add(Expression.like("isDisabled","N").ignoreCase());
					
					criteria.setOrOperator(false);
				}
				else if( criteria.getUsersToShow().equalsIgnoreCase(UserCriteria.usersTypeEnum.INACTIVE_ONLY.name()))
				{
					log.debug("getPagedUsersCount - isDisabled:       " + criteria.getUsersToShow());
					expressionList.add(Expression.like("isDisabled","Y").ignoreCase());
					
					criteria.setOrOperator(false);
				}
			}
			
			//Add all the search criteria items to the query.
			if(expressionList.size() == 1)
			{
				criteriaQuery.add((SimpleExpression)expressionList.get(0));
			}
			else if(expressionList.size() > 1)
			{
				Junction junction = null;
				if(criteria.isOrOperator())
				{
					junction = Expression.disjunction();
					log.debug("getPagedUsersCount - Use Or Operator to combine fields.");
				}
				else
				{
					junction = Expression.conjunction();
					log.debug("getPagedUsersCount - User And Operator to combine fields.");
				}
				
				for(int i=0; i<expressionList.size(); i++)
				{
					SimpleExpression simpleExpression = (SimpleExpression)expressionList.get(i);
					junction.add(simpleExpression);
				}
				
				criteriaQuery.add(junction);
			}
			
			//Run the query.
			List userList = ( userGroupUsers != null ) ? userGroupUsers : Collections.EMPTY_LIST;
			if(expressionList.size() > 0)
			{
				log.debug("getPagedUsersCount - Running Query...");
				criteriaQuery.setProjection( Projections.rowCount() );
				count = (Integer)criteriaQuery.uniqueResult();
			}
			
			if( count == null && userList != null )
			{
				count = userList.size();
			}	
			
			if(log.isDebugEnabled())
			{
				long end = System.currentTimeMillis();
				double time = ((double)(end - start) / 1000);
				log.debug("<<getPagedUsersCount - Count of users returned ["+count+"], Elapsed time ["+time+"] seconds.");
			}
			
			return count;
		}
		catch( HibernateException e )
		{
			throwHibernateException(e);
		}
		
		return count;

		
	}
}
