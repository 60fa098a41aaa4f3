package com.eldanex.server.user.quicklist;

import com.eldanex.user.quicklist.UserQuickListUser;

import java.util.HashSet;
import java.util.Set;

	/**
	 * A UserQuickListUser mapped to two ReviewJob roles.
	 * For Eldanex data1 and data2 roles.
	 * This class is only used internally to inter-convert the two sets of roles.
	 */
	public class UserQuickListUserRoleMapper {
		private UserQuickListUser user;
		private Set<Integer> data1Roles;
		private Integer data2Role;
		
		/**
		 * Constructor for UserQuickListUserRoleMapper class
		 * 
		 * @param user The original user object
		 */
		public UserQuickListUserRoleMapper(UserQuickListUser user){
			// Starts with an empty mutable set so addData1Role works without a prior setData1Roles
			// call.
			this.data1Roles = new HashSet<Integer>();
			// Null means no data2 role has been assigned yet.
			this.data2Role = null;
			this.user = user;
		}
		
		/**
		 * Gets UserQuickListUser object
		 * @return UserQuickListUser object
		 */
		public UserQuickListUser getUser() {
			return user;
		}
		
		/**
		 * Sets the UserQuickListUser object associated with this row
		 * @param user UserQuickListUser object
		 */
		public void setUser(UserQuickListUser user) {
			this.user = user;
		}
		
		/**
		 * Gets Data1 ID set
		 * @return Set of integer Data1 roll IDs
		 */
		public Set<Integer> getData1Roles() {
			return data1Roles;
		}
		
		/**
		 * Sets then Data1 role ID set associated with the object
		 * @param data1Roles Set of Data1 role IDs
		 */
		public void setData1Roles(Set<Integer> data1Roles) {
			// The given set is stored as is, not copied, so later changes by the caller show here;
			// passing null makes addData1Role throw NullPointerException.
			this.data1Roles = data1Roles;
		}
		
		/**
		 * Adds Data1 role ID associated with the object ID
		 * to the object's data1Roles set.
		 * @param roleId Integer data1 role ID
		 */
		public void addData1Role(Integer roleId) {
			this.data1Roles.add(roleId);
		}
		
		/**
		 * Gets Data2 Role
		 * @return Int as Data2 role
		 */
		public Integer getData2Role() {
			return data2Role;
		}
		
		/**
		 * Sets Data2 role
		 * @param data2Role int as Data2 role
		 */
		public void setData2Role(Integer data2Role) {
			this.data2Role = data2Role;
		}	
	}
