/*
 * Looks up user types for the storage layer and checks whether a user type may be given to a user.
 * The full list of user types is kept in the shared CacheManager under the key pair
 * "USER_TYPE"/"USER_TYPE". retrieveAllUserType fills that entry from a named Hibernate query. The
 * id and name lookups read the cached list, loading it through retrieveAllUserType when it is
 * absent, and search it in memory. getUserTypeForRoleId and validateUserTypeForRole both branch on
 * the installation type read through InstallationTypeStorageManager, and validation also sets the
 * new user's role id as a side effect.
 */
package com.eldanex.server.usertype.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.InstallationTypeEnum;
import com.eldanex.role.Role;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.version.entity.InstallationTypeStorageManager;
import com.eldanex.server.role.entity.RoleStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.TeamsUser;
import com.eldanex.usertype.UserType;
import com.eldanex.usertype.UserTypeConstants;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * The private constructor means _instance, returned by getInstance, is the only object of this
 * class; the methods keep no fields of their own, so all state lives in the cache and the
 * StorageContext passed in.
 */
public final class UserTypeStorageManager
{
    private static final Log log = LogFactory.getLog(UserTypeStorageManager.class);
    
    private static final UserTypeStorageManager _instance = new UserTypeStorageManager();
    
    /**
     * getNamedQuery looks these strings up in the Hibernate session, so each must equal the name
     * under which its query is registered.
     */
    private static final String GET_ALL_USER_TYPE_BY_INSTALL_TYPE = "com.eldanex.server.usertype.entity.UserTypeStorageManager.GET_ALL_USER_TYPE_BY_INSTALL_TYPE";
    
    private static final String GET_USER_TYPE_FOR_ROLE_ID = "com.eldanex.server.usertype.entity.UserTypeStorageManager.GET_USER_TYPE_FOR_ROLE_ID";

    private UserTypeStorageManager()
    {
        // never
    }
    /**
     * To get the instance of UserTypeStorageManager
     * @return UserTypeStorageManager instance
     */
    public final static UserTypeStorageManager getInstance()
    {
        return _instance;
    }
    
    /**
     * To get all UserType. 
     * @param context
     * @return list of UserTypeEntity.
     * @throws BaseTeamsException 
     */
    public List<UserTypeEntity> retrieveAllUserType(StorageContext context) throws BaseTeamsException
    {
        log.debug(">>retrieveAllUserType");
        // The session is fetched before the cache check, though it is used only on a cache miss.
        Session hibersession = context.getHibernateSession(); 
        Query query = null;
        List<UserTypeEntity> info = null;
        
        //  check whether cache has user type
		info = (List<UserTypeEntity>) CacheManager.getInstance().getCachedObject(
						"USER_TYPE", "USER_TYPE");
        
        // if user type exists in cache , return from cache
     if (info != null)
     {
         // A cache hit returns at once, skipping the query and the exit log line.
         return info;
     }
     else
     {
     // The finally block runs even when list() throws, so it caches whatever info holds at that
     // point (null if the query failed) before the exception leaves the method.
     try
     {
        // The query is run with no parameters bound, and its rows are taken as UserTypeEntity
        // through the unchecked cast on info.
        query = hibersession.getNamedQuery(GET_ALL_USER_TYPE_BY_INSTALL_TYPE);
        info = query.list();
     }
     catch (HibernateException ex)
     {
         log.debug("Error executing query " + query);
         // The HibernateException is replaced by a BaseTeamsException carrying a message key; it
         // is not passed on as a cause.
         throw new BaseTeamsException("message.error.usertype.get.all.user.type",
                    "Error retrieving user type information");
     }
     finally
     {
     	// once user type information is retrieved cache it for future use
     	CacheManager.getInstance().setCachedObject("USER_TYPE",
     		    "USER_TYPE", info);
     }
     }
     
     log.debug("<<retrieveAllUserType");
     return info;
    }
    
    /**
     * To retrieve the UserType based on given user type id
     * @param id user type id
     * @param context
     * @return UserType
     * @throws BaseTeamsException
     */
    public UserType retrieveUserTypeById(Long id, StorageContext context) throws BaseTeamsException 
    {
        log.debug(">>retrieveUserTypeById");
        Session hibersession = context.getHibernateSession();    
        Query query = null;
        UserTypeEntity userTypEntity = null;
        List<UserTypeEntity> info = null;
        
        // The cache is read directly first; only on a miss does retrieveAllUserType run the query
        // and store the result.
        info = (List<UserTypeEntity>) CacheManager.getInstance().getCachedObject(
				"USER_TYPE", "USER_TYPE");
        
        if(info == null)
        {
        	info = this.retrieveAllUserType(context);
        }
        
        // This is a linear scan of the cached list that compares each entry's numeric id with the
        // unboxed id. For example, id 3 matches the entry whose TeamsNumberId is 3. If several
        // entries match, findAny may return any one of them.
        userTypEntity = info.stream().filter(
		        	 x -> (x.getUserType().getId().getTeamsNumberId().longValue() == id)).findAny().orElse(null);
        
         if(userTypEntity== null)
         {
              log.error("No user type found");
              // An unknown id is an error here rather than a null result.
              throw new BaseTeamsException("message.error.usertype.get.user.type.by.id",
                              "No user type found");
         }
         log.debug("<<retrieveUserTypeById");
         return userTypEntity.getUserType();
    }
    
    /**
     * To get UserType based on the role id
     * @param roleId role id
     * @param storageContext
     * @return userType
     * @throws BaseTeamsException
     */
    public UserType getUserTypeForRoleId(Long roleId, StorageContext storageContext) throws BaseTeamsException
    {
    	log.trace(">>getUserTypeForRoleId()");
        Session hibersession = storageContext.getHibernateSession();    
        Query query = null;
        UserTypeEntity userTypeEntity = null;
        UserType userType = null;
        
        // The installation type decides whether the role query runs at all.
        InstallationTypeEnum installType = InstallationTypeStorageManager.getInstance().retrieveInstallationType(storageContext);
        
        // this query is applicable only for the 20.2 to 21.1 Upgrade
        if(installType.name().equalsIgnoreCase(InstallationTypeEnum.UPGRADE.name()))
        {
            log.trace("Applicable only for 20.2 to 21.1 Upgrade configuration. ");
	        try
	        {
	        query = hibersession.getNamedQuery(GET_USER_TYPE_FOR_ROLE_ID);
	        query.setLong("roleId", roleId);
	        List info = query.list();
	        // Exactly one row is required; zero rows or several rows leave userTypeEntity null.
	        if(info!=null && info.size() == 1)
	        	userTypeEntity = (UserTypeEntity) info.get(0);
	        if( userTypeEntity != null)
	        	userType = userTypeEntity.getUserType();
	        }
	        catch (HibernateException ex)
	        {
	            log.error("Error executing query " + query);
	            throw new BaseTeamsException("message.error.usertype.get.user.type.by.id",
	                            "Error retrieving user type information");
	        }
        }
        log.trace("<<getUserTypeForRoleId()");
        // Null is returned for every installation type other than UPGRADE, and when no single row
        // matched.
        return userType;
    }
    
    /**
     * To validate the passed UserType for given Role
     * @param userType UserType object
     * @param existingUser Existing TeamsUser object
     * @param teamsUser New TeamsUser
     * @param storageContext 
     * @throws BaseTeamsException if given UserType can't be associated with the passed role of the TeamsUser
     */
    public void validateUserTypeForRole(UserType userType,TeamsUser existingUser,TeamsUser teamsUser, StorageContext storageContext) throws BaseTeamsException
    {
    	log.debug(">>validateUserTypeForRole");
    	// This starts false, so an installation type that is neither INSTALL nor UPGRADE skips
    	// both branches and fails the final role check.
    	Boolean isRoleAllowed = false;
        // The zero default is kept only when teamsUser is null.
        Long groupId = (long) 0;
        
        InstallationTypeEnum installType = InstallationTypeStorageManager.getInstance().retrieveInstallationType(storageContext);
       
        // User type names are compared with enum constant names ignoring case. INTERNAL forces the
        // administrator role on the new user before the role check runs.
        if(userType.getName().equalsIgnoreCase(UserCriteria.UserTypeEnum.INTERNAL.name()))
        {
        	teamsUser.setRoleId(Role.ROLE_ID_ADMINISTRATOR);
        }
        // a registered consumer needs an existing consumer, a custom portal or a configured Digital Hub
        else if(userType.getName().equalsIgnoreCase(UserCriteria.UserTypeEnum.REGISTERED_CONSUMER.name()))
        {
        	// The default here is null, so merely setting the custom portal base URL to any value
        	// counts as having a custom portal.
        	String isCustomPortal = SystemSettingTaskHelper.getSystemSetting("APPLICATION", 
        			"CUSTOM_PORTAL", 
        			"CUSTOM_PORTAL_BASE_URL", null);
        	String isDHEnabled = SystemSettingTaskHelper.getSystemSetting("DIGITALHUB", 
        			"CONFIG", 
        			"DIGITALHUB_ENABLED", "false");
        	String dhPublicUrl = SystemSettingTaskHelper.getSystemSetting("DIGITALHUB", 
        			"CONFIG", 
        			"DIGITALHUB_SERVER_URL");

        	// Any one of three conditions is enough: the existing user already has the registered
        	// consumer type id, a custom portal URL is set, or the DigitalHub flag equals "true"
        	// in any case and its server URL is not blank. Example: flag "TRUE", blank URL, no
        	// portal and a new user gives the exception below.
        	if(   (existingUser != null && existingUser.getUserTypeId().asLong() == UserCriteria.UserTypeIdEnum.REGISTERED_CONSUMER.getId()) ||
        			(isCustomPortal != null) ||
        			(isDHEnabled.equalsIgnoreCase("true") && StringUtils.isNotBlank(dhPublicUrl)))

        	{	
        		teamsUser.setRoleId(Role.ROLE_ID_PORTAL);
        	}
        	else
        	{
        		throw new BaseTeamsException("message.error.usertype.user.type.not.applicable",
                        "User Type can be set to Registered Consumer, only if Custom Portal or Digital Hub is configured.");
        	}
        }
        
        // The new user's group id is what the role check below receives.
        groupId = (teamsUser != null ? teamsUser.getGroupId() : groupId  );
        
        if(installType.name().equalsIgnoreCase(InstallationTypeEnum.INSTALL.name()))
        {
        	// contains is case-sensitive, unlike the equalsIgnoreCase checks above, so the name
        	// must match an entry exactly.
        	if( Arrays.asList(UserTypeConstants.VALID_USER_TYPE_FOR_FRESH_INSTALLATION).contains(userType.getName()))
        	{
        		// RoleStorageManager decides whether the role is allowed, from the installation
        		// type, the type name and the group id.
        		isRoleAllowed = RoleStorageManager.getInstance().isRoleAllowedForUserType(InstallationTypeEnum.INSTALL ,userType.getName(), groupId, storageContext );
        	}
        	else
        	{
        		log.error("Invalid user type for fresh installation : "+ userType.getName());
        		throw new BaseTeamsException("message.error.usertype.invalid.user.type",
                        "Invalid user type for fresh installation : "+ userType.getName());
        	}
        }
        else if(installType.name().equalsIgnoreCase(InstallationTypeEnum.UPGRADE.name()))
        {
        	if( Arrays.asList(UserTypeConstants.VALID_USER_TYPE_FOR_UPGRADE_INSTALLATION).contains(userType.getName()))
        	{
        		isRoleAllowed = RoleStorageManager.getInstance().isRoleAllowedForUserType(InstallationTypeEnum.UPGRADE ,userType.getName(), groupId, storageContext );
        	}
        	else
        	{
        		log.error("Invalid user type for upgrade installation : "+ userType.getName());
        		throw new BaseTeamsException("message.error.usertype.invalid.user.type",
                        "Invalid user type for upgrade installation : "+ userType.getName());
        	}
        }
        
        
        // This check is reached with false either when RoleStorageManager refused the role or when
        // the installation type matched neither branch.
        if(!isRoleAllowed)
        {
            log.error("User type "+ userType.getName()+ " can't be assigned for the given role");
            throw new BaseTeamsException("message.error.usertype.get.user.type.by.id",
                            "User type can't be assigned for the given role");
        }
        log.debug("<<validateUserTypeForRole");
    }
    
    /**
     * To retrieve UserType based on the name 
     * @param name UserType name
     * @param context
     * @return UserType
     * @throws BaseTeamsException if error occurred during retrive UserType by name
     */
    public UserType retrieveUserTypeByName(String name, StorageContext context) throws BaseTeamsException 
    {
        log.debug(">>retrieveUserTypeByName");
        Session hibersession = context.getHibernateSession();    
        Query query = null;
        UserTypeEntity userTypEntity = null;
        List<UserTypeEntity> info = null;
        
        info = (List<UserTypeEntity>) CacheManager.getInstance().getCachedObject(
				"USER_TYPE", "USER_TYPE");
        
        if(info == null)
        {
        	info = this.retrieveAllUserType(context);
        }
        
        // The name must match exactly, case included. So "internal" does not find "INTERNAL" here,
        // although validateUserTypeForRole compares names ignoring case.
        userTypEntity = info.stream().filter(
		        	 x -> (x.getUserType().getName().equals(name))).findAny().orElse(null);
        
         if(userTypEntity== null)
         {
              // An unknown name is an error here rather than a null result, mirroring
              // retrieveUserTypeById.
              log.error("No user type found");
              throw new BaseTeamsException("message.error.usertype.get.user.type.by.name",
                              "No user type found");
         }
         log.debug("<<retrieveUserTypeByName");
         return userTypEntity.getUserType();
    }
}
