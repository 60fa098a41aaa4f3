package com.eldanex.server.log;

import com.eldanex.common.xml.XMLUtility;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityAdministrator;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Audit-log message for security policy changes, keyed by policy id. Each value collects the
 * policy, its permissions and its administrator user ids, and getState renders one entry as a
 * SecurityPolicy XML fragment.
 */
public class SecurityPolicyLogMessage extends BaseLogMessage
{

	/**
	 * CreatePolicy action property
	 */
	public static final String CREATE_POLICY_ACTION = "CreatePolicy";
	/**
	 * ModifyPolicy action property
	 */
	public static final String MODIFY_POLICY_ACTION = "ModifyPolicy";
	/**
	 * DeletePolicy action property
	 */
	public static final String DELETE_POLICY_ACTION = "DeletePolicy";
	
	/**
	 * AddPermission action property
	 */
	public static final String ADD_PERMISSION_ACTION = "AddPermission";
	/**
	 * ModifyPermission action property
	 */
	public static final String MODIFY_PERMISSION_ACTION = "ModifyPermission";
	/**
	 * RemovePermission action property
	 */
	public static final String REMOVE_PERMISSION_ACTION = "RemovePermission";
	
	/**
	 * AddAdministrator action property
	 */
	public static final String ADD_ADMINISTRATOR_ACTION = "AddAdministrator";
	/**
	 * RemoveAdministrator action property
	 */
	public static final String REMOVE_ADMINISTRATOR_ACTION = "RemoveAdministrator";

	/** Newline in the XML message.*/
	private static final String NEWLINE = "\n";
	
	/** Space in the XML message.*/
	private static final String THREE_SPACES = "   ";
	
	/** Space in the XML message.*/
	private static final String SIX_SPACES = "      ";
	
	/** Start of the security policy element.*/
	private static final String SECURITY_POLICY_ELEMENT_START = "<SecurityPolicy>";
	/** End of the security policy element.*/
	private static final String SECURITY_POLICY_ELEMENT_END = "</SecurityPolicy>";
	
	/** Start of the Id element.*/
	private static final String ID_ELEMENT_START = "<Id>";
	/** End of the Id element.*/
	private static final String ID_ELEMENT_END = "</Id>";
	
	/** Start of the name element.*/
	private static final String NAME_ELEMENT_START = "<Name>";
	/** End of the name element.*/
	private static final String NAME_ELEMENT_END = "</Name>";
	
	/** Start of the description element.*/
	private static final String DESCRIPTION_ELEMENT_START = "<Description>";
	/** End of the description element.*/
	private static final String DESCRIPTION_ELEMENT_END = "</Description>";
	
	/** Start of the User Id element.*/
	private static final String USER_ID_ELEMENT_START = "<UserId>";
	/** End of the User Id element.*/
	private static final String USER_ID_ELEMENT_END = "</UserId>";
	
	/** Start of the Permissions element.*/
	private static final String PERMISSIONS_ELEMENT_START = "<Permissions>";
	/** End of the Permissions element.*/
	private static final String PERMISSIONS_ELEMENT_END = "</Permissions>";
	
	/** Start of the User Group Id element.*/
	private static final String USER_GROUP_ID_ELEMENT_START = "<UserGroupId>";
	/** End of the User Group Id element.*/
	private static final String USER_GROUP_ID_ELEMENT_END = "</UserGroupId>";

	
	/** Start of the AssetView permission element.*/
	private static final String ASSET_VIEW_ELEMENT_START = "<AssetView>";
	/** End of the AssetView permission element.*/
	private static final String ASSET_VIEW_ELEMENT_END = "</AssetView>";
	
	/** Start of the SummaryView permission element.*/
	private static final String SUMMARY_VIEW_ELEMENT_START = "<SummaryView>";
	/** End of the SummaryView permission element.*/
	private static final String SUMMARY_VIEW_ELEMENT_END = "</SummaryView>";

	/** Start of the PreviewView permission element.*/
	private static final String PREVIEW_VIEW_ELEMENT_START = "<PreviewView>";
	/** End of the PreviewView permission element.*/
	private static final String PREVIEW_VIEW_ELEMENT_END = "</PreviewView>";

	/** Start of the ProjectView permission element.*/
	private static final String PROJECT_VIEW_ELEMENT_START = "<ProjectView>";
	/** End of the ProjectView permission element.*/
	private static final String PROJECT_VIEW_ELEMENT_END = "</ProjectView>";
	
	/** Start of the Export permission element.*/
	private static final String EXPORT_ELEMENT_START = "<Export>";
	/** End of the Export permission element.*/
	private static final String EXPORT_ELEMENT_END = "</Export>";

	/** Start of the Subscribe permission element.*/
	private static final String SUBSCRIBE_ELEMENT_START = "<Subscribe>";
	/** End of the Subscribe permission element.*/
	private static final String SUBSCRIBE_ELEMENT_END = "</Subscribe>";

	/** Start of the Comments permission element.*/
	private static final String COMMENTS_ELEMENT_START = "<Comments>";
	/** End of the Comments permission element.*/
	private static final String COMMENTS_ELEMENT_END = "</Comments>";

	/** Start of the MetadataEdit  permission element.*/
	private static final String METADATA_EDIT_ELEMENT_START = "<MetadataEdit>";
	/** End of the MetadataEdit permission element.*/
	private static final String METADATA_EDIT_ELEMENT_END = "</MetadataEdit>";

	/** Start of the ContentEdit permission element.*/
	private static final String CONTENT_EDIT_ELEMENT_START = "<ContentEdit>";
	/** End of the ContentEdit permission element.*/
	private static final String CONTENT_EDIT_ELEMENT_END = "</ContentEdit>";

	/** Start of the MembershipEdit permission element.*/
	private static final String MEMBERSHIP_EDIT_ELEMENT_START = "<MembershipEdit>";
	/** End of the MembershipEdit permission element.*/
	private static final String MEMBERSHIP_EDIT_ELEMENT_END = "</MembershipEdit>";

	/** Start of the DeleteAsset permission element.*/
	private static final String DELETE_ASSET_ELEMENT_START = "<DeleteAsset>";
	/** End of the DeleteAsset permission element.*/
	private static final String DELETE_ASSET_ELEMENT_END = "</DeleteAsset>";

	/** Start of the Custom01 permission element.*/
	private static final String CUSTOM_01_ELEMENT_START = "<Custom01>";
	/** End of the Custom01 permission element.*/
	private static final String CUSTOM_01_ELEMENT_END = "</Custom01>";

	/** Start of the Custom02 permission element.*/
	private static final String CUSTOM_02_ELEMENT_START = "<Custom02>";
	/** End of the Custom02 permission element.*/
	private static final String CUSTOM_02_ELEMENT_END = "</Custom02>";

	/** Start of the Custom03 permission element.*/
	private static final String CUSTOM_03_ELEMENT_START = "<Custom03>";
	/** End of the Custom03 permission element.*/
	private static final String CUSTOM_03_ELEMENT_END = "</Custom03>";

	/** Start of the Custom04 permission element.*/
	private static final String CUSTOM_04_ELEMENT_START = "<Custom04>";
	/** End of the Custom04 permission element.*/
	private static final String CUSTOM_04_ELEMENT_END = "</Custom04>";
	
		/**
		 * Holds the data logged for one policy id: the policy (may be null), SecurityPermissions
		 * entries and administrator user ids as Strings.
		 */
		private class SecurityPolicyValue {
		private SecurityPolicy policy;
		/**
		 * Lists start empty and are never null unless a setter sets them to null, which getState
		 * checks for.
		 */
		private List permissonList = new ArrayList();
		private List administratorList = new ArrayList();
		public SecurityPolicy getPolicy() {
			return policy;
		}
		public void setPolicy(SecurityPolicy policy) {
			this.policy = policy;
		}
		public List getPermissonList() {
			return permissonList;
		}
		public void setPermissonList(List permissonList) {
			this.permissonList = permissonList;
		}
		public List getAdministratorList() {
			return administratorList;
		}
		public void setAdministratorList(List administratorList) {
			this.administratorList = administratorList;
		}
		
	}
	/** Constructor with a single SecurityPolicy */
	public SecurityPolicyLogMessage(String action, SecurityPolicy policy)
	{
		setAction(action);
		SecurityPolicyValue value = new SecurityPolicyValue();
		value.setPolicy(policy);
		// The key is taken from policy.getId(), so a null policy throws here.
		securityPolicyMap.put(policy.getId(),value);
	}

	/** Constructor with a single SecurityPolicy ENTITY ID */
	public SecurityPolicyLogMessage(String action, TeamsNumberIdentifier Id)
	{
		setAction(action);
		// Only the id is set, so a name and description are rendered only if SecurityPolicy
		// defaults them.
		SecurityPolicy policy = new SecurityPolicy();
		policy.setId(Id);
		SecurityPolicyValue value = new SecurityPolicyValue();
		value.setPolicy(policy);
		securityPolicyMap.put(Id,value);
	}

	/** Constructor with a security permissions */
	public SecurityPolicyLogMessage(String action, SecurityPermissions perms)
	{
		setAction(action);
		SecurityPolicyValue value = new SecurityPolicyValue();
		// No policy is stored, so getState emits no Name or Description elements for this message.
		value.getPermissonList().add(perms);
		TeamsNumberIdentifier Id = perms.getSecurityPolicyId();
		securityPolicyMap.put(Id,value);
	}

	/** Constructor with a list of SecurityPermissions */
	public SecurityPolicyLogMessage(String action, TeamsNumberIdentifier Id, List permissionList)
	{
		setAction(action);
		SecurityPolicyValue value = new SecurityPolicyValue();
		Object objRef;
		// Entries that are not SecurityPermissions are dropped without notice, so getState's cast
		// to SecurityPermissions is always valid.
		for (int i=0; i<permissionList.size(); i++ ) {
			objRef = permissionList.get(i);
			if(objRef instanceof SecurityPermissions) {
				value.getPermissonList().add(objRef);
			}
		}
		securityPolicyMap.put(Id,value);
	}

	/** Constructor with a SecurityAdministrator */
	public SecurityPolicyLogMessage(String action, SecurityAdministrator admin )
	{
		setAction(action);
		// The entity id becomes the map key; getEntityId must give a string that new Long can
		// parse, or a NumberFormatException is thrown.
		TeamsNumberIdentifier tnId = new TeamsNumberIdentifier(new Long(admin.getEntityId()));
		SecurityPolicyValue value = new SecurityPolicyValue();
		value.getAdministratorList().add(admin.getUserId());
		securityPolicyMap.put(tnId,value);
	}

	/** Constructor with a list containing TeamsIdentifier, String, or SecurityAdministrator - adds to security policy **/
	public SecurityPolicyLogMessage(String action, List users, TeamsNumberIdentifier Id)
	{
		setAction(action); 
		SecurityPolicyValue value = new SecurityPolicyValue();
		Object objRef;
		TeamsIdentifier id;
		SecurityAdministrator admin;
		// Each entry is stored as a String id; entries of any other type are skipped, which keeps
		// the String cast in getState valid.
		for(int i=0; i<users.size(); i++) {
			objRef = users.get(i);
			if(objRef instanceof java.lang.String) {
				value.getAdministratorList().add(objRef);
			}
			else if(objRef instanceof TeamsIdentifier)
			{
				id = (TeamsIdentifier) objRef;
				value.getAdministratorList().add(id.asString());
			}
			else if(objRef instanceof SecurityAdministrator)
			{
				admin = (SecurityAdministrator) objRef;
				value.getAdministratorList().add(admin.getUserId());
			}
		}
		securityPolicyMap.put(Id,value);

	}

	
	
	// Security policy id to its SecurityPolicyValue
	Map securityPolicyMap = new HashMap();
	
	/** Get the List of SecurityPolicyIds.*/
	public List getSecurityPolicyIds() {
		Set keyset = securityPolicyMap.keySet();
		return new ArrayList(keyset);
	}
	
	/**
	 * Builds the XML for one policy id. Elements come in a fixed order: Id, then Name/Description,
	 * Permissions and UserId; an unknown id returns an error string instead.
	 */
	public String getState(TeamsNumberIdentifier Id) {
		SecurityPolicyValue value =  (SecurityPolicyValue) securityPolicyMap.get(Id);
		
		if (value == null)
			return "Error getting SecurityPolicyValue value object";
		
		StringBuffer buff = new StringBuffer();
		buff.append(SECURITY_POLICY_ELEMENT_START).append(NEWLINE);

		// id
		buff.append(THREE_SPACES).append(ID_ELEMENT_START).append(Id).append(ID_ELEMENT_END).append(NEWLINE);

		// name and description
		if (value.getPolicy() != null) {
			// Name and description appear only for the create, modify and delete policy actions.
			// They go through XMLUtility.xmlSafe, while the Id, group id and user id values are
			// appended unescaped.
			if ((CREATE_POLICY_ACTION.equals(getAction())) || (MODIFY_POLICY_ACTION.equals(getAction())) || (DELETE_POLICY_ACTION.equals(getAction()))) {
				buff.append(THREE_SPACES).append(NAME_ELEMENT_START).append(XMLUtility.xmlSafe(value.getPolicy().getName())).append(NAME_ELEMENT_END).append(NEWLINE);
				buff.append(THREE_SPACES).append(DESCRIPTION_ELEMENT_START).append(XMLUtility.xmlSafe(value.getPolicy().getDescription())).append(DESCRIPTION_ELEMENT_END).append(NEWLINE);
			}
		}
		
		// permission(s)
		List permissionList = value.getPermissonList();
		// Each permissions entry always shows its user group id; the full flag list is added only
		// for add and modify permission actions, so a remove shows just the group.
		if ((permissionList != null) && permissionList.size()>0) {
			for ( int i=0;i<permissionList.size();i++){
				SecurityPermissions perms = (SecurityPermissions) permissionList.get(i) ;
				buff.append(THREE_SPACES).append(PERMISSIONS_ELEMENT_START).append(NEWLINE);
					buff.append(SIX_SPACES).append(USER_GROUP_ID_ELEMENT_START).append(perms.getUserGroupId()).append(USER_GROUP_ID_ELEMENT_END).append(NEWLINE);
					if ((ADD_PERMISSION_ACTION.equals(getAction())) || (MODIFY_PERMISSION_ACTION.equals(getAction())) ) {
						getPermissions(buff, perms);
					}
				buff.append(THREE_SPACES).append(PERMISSIONS_ELEMENT_END).append(NEWLINE);
			}
		}
		
		// administrator ids
		List adminList = value.getAdministratorList();
		if ((adminList != null) &&  adminList.size() > 0) {
			for (int i=0;i<adminList.size();i++){
				String admin = (String) adminList.get(i);
				buff.append(THREE_SPACES).append(USER_ID_ELEMENT_START).append(admin).append(USER_ID_ELEMENT_END).append(NEWLINE);
			}
		}
		
		
		// Unlike AssetSecurityLogMessage, no newline follows the closing tag.
		buff.append(SECURITY_POLICY_ELEMENT_END);
		return buff.toString();
	}
	
	/**
	 * Appends one element for each permission flag, at six-space indent inside Permissions; buff
	 * is changed in place and returned for chaining.
	 */
	private StringBuffer getPermissions(StringBuffer buff, SecurityPermissions perms) {
		buff.append(SIX_SPACES).append(ASSET_VIEW_ELEMENT_START).append(perms.getAssetViewPermission()).append(ASSET_VIEW_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(SUMMARY_VIEW_ELEMENT_START).append(perms.getSummaryViewPermission()).append(SUMMARY_VIEW_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(PREVIEW_VIEW_ELEMENT_START).append(perms.getPreviewViewPermission()).append(PREVIEW_VIEW_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(PROJECT_VIEW_ELEMENT_START).append(perms.getProjectViewPermission()).append(PROJECT_VIEW_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(EXPORT_ELEMENT_START).append(perms.getExportPermission()).append(EXPORT_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(SUBSCRIBE_ELEMENT_START).append(perms.getSubscribePermission()).append(SUBSCRIBE_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(COMMENTS_ELEMENT_START).append(perms.getCommentsPermission()).append(COMMENTS_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(METADATA_EDIT_ELEMENT_START).append(perms.getMetadataEditPermission()).append(METADATA_EDIT_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(CONTENT_EDIT_ELEMENT_START).append(perms.getContentEditPermission()).append(CONTENT_EDIT_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(MEMBERSHIP_EDIT_ELEMENT_START).append(perms.getMembershipEditPermission()).append(MEMBERSHIP_EDIT_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(DELETE_ASSET_ELEMENT_START).append(perms.getDeleteAssetPermission()).append(DELETE_ASSET_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(CUSTOM_01_ELEMENT_START).append(perms.getCustomPermission01()).append(CUSTOM_01_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(CUSTOM_02_ELEMENT_START).append(perms.getCustomPermission02()).append(CUSTOM_02_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(CUSTOM_03_ELEMENT_START).append(perms.getCustomPermission03()).append(CUSTOM_03_ELEMENT_END).append(NEWLINE);
		buff.append(SIX_SPACES).append(CUSTOM_04_ELEMENT_START).append(perms.getCustomPermission04()).append(CUSTOM_04_ELEMENT_END).append(NEWLINE);

		return buff;
	}

	
	/** get list of examples*/
	public static List makeExamples()
	{
		List list = new ArrayList();
		
		SecurityPolicy policy = new SecurityPolicy();
		TeamsNumberIdentifier id = new TeamsNumberIdentifier(new Long(1));
		policy.setId(id);
		policy.setName("PolicyName");
		policy.setDescription("PolicyDescription");
		SecurityPolicyLogMessage log = new SecurityPolicyLogMessage(CREATE_POLICY_ACTION,policy);
		list.add(log);
		
		log = new SecurityPolicyLogMessage(DELETE_POLICY_ACTION,id);
		list.add(log);
		
		SecurityPermissions perms = new SecurityPermissions();
		// One id is used as the user group, the policy and the map key, so every example shares
		// policy 1.
		perms.setUserGroupId(id);
		perms.setSecurityPolicyId(id);
		log = new SecurityPolicyLogMessage(ADD_PERMISSION_ACTION,perms);
		list.add(log);
		
		List permsList = new ArrayList();
		permsList.add(perms);
		log = new SecurityPolicyLogMessage(MODIFY_PERMISSION_ACTION, id, permsList );
		list.add(log);
		
		SecurityAdministrator admin = new SecurityAdministrator();
		// The entity id must be a numeric string because the constructor parses it as a Long.
		admin.setEntityId("1");
		admin.setEntityType("SECPOL");
		admin.setUserId("user1");
		log = new SecurityPolicyLogMessage(ADD_ADMINISTRATOR_ACTION,admin);
		list.add(log);
		
		// Plain String entries go into the administrator list unchanged.
		List users = new ArrayList();
		users.add("user1");
		users.add("user2");
		users.add("user3");
		log = new SecurityPolicyLogMessage(ADD_ADMINISTRATOR_ACTION,users,id);
		list.add(log);
		
		return list;
	}
	
	
	
}
