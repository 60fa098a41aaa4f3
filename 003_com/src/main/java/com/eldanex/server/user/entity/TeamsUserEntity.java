package com.eldanex.server.user.entity;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.TeamsUser;

import java.io.Serializable;
import java.util.Date;

/**
 * Persistent storage object that will contain the TeamsUser fields
 */
public class TeamsUserEntity implements TeamsEntity {

	private String _id;

	private String _loginName;

	private String _name;

	private Date _creationDate;

	/**
	 * Stored as a String ('Y', 'N' or null) rather than a boolean.
	 */
	private String _disabled;

	private String _description;

	private Long _groupId;

	private ParticipantDataEntity _participant;

	private TeamsNumberIdentifier _userPreferenceTemplateId;
	private String _domainName;

	/**
	 * Constructs a new user entity
	 */
	public TeamsUserEntity(String userId) {
		_id = userId;
	}

	/**
	 * Empty constructor
	 */
	protected TeamsUserEntity() {
	}

	public void setUserId(String userId) {
		_id = userId;
	}

	public String getUserId() {
		return _id;
	}

	public String getLoginName() {
		return _loginName;
	}

	public void setLoginName(String loginName) {
		_loginName = loginName;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * Only an exact "Y" counts as disabled here, whereas getTeamsUser also accepts a lowercase
	 * "y".
	 */
	public boolean isDisabled() {
		return _disabled != null && _disabled.equals("Y");
	}

	/**
	 * Always writes "Y" or "N", never null.
	 */
	public void setDisabled(boolean disabled) {
		if (disabled) {
			_disabled = "Y";
		} else {
			_disabled = "N";
		}
	}

	/**
	 * Users should only use the Javabean setter/getter methods.
	 * 
	 * @return the raw disabled flag: null, 'Y' or 'N'.
	 */
	public String getIsDisabled() {
		return _disabled;
	}

	/**
	 * Users should only use the Javabean setter/getter methods.
	 * 
	 * @param isDisabled
	 */
	public void setIsDisabled(String isDisabled) {
		_disabled = isDisabled;
	}

	/**
	 * Use setIsDisabled(String) instead of this method
	 * 
	 * @param disabled
	 */
	public void setDisabled(String disabled) {
		// Stores the raw value without checking it, like setIsDisabled.
		_disabled = disabled;
	}

	public Date getCreationDate() {
		return _creationDate;
	}

	public void setCreationDate(Date d) {
		_creationDate = d;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String desc) {
		_description = desc;
	}

	public Long getGroupId() {
		return _groupId;
	}

	public void setGroupId(Long id) {
		_groupId = id;
	}

	public ParticipantDataEntity getParticipant() {
		return _participant;
	}

	public void setParticipant(ParticipantDataEntity participant) {
		_participant = participant;
	}

	/**
	 * Note that this method creates an instance of a TeamsUser each time it's
	 * called.
	 * 
	 * @return the TeamsUser that is encapsulated by this class.
	 */
	public TeamsUser getTeamsUser() {
		// The result is a fresh copy, so edits to it are not seen by this entity until
		// setTeamsUser is called.
		TeamsUser user = new TeamsUser();
		user.setCreateDate(_creationDate);
		user.setDescription(_description);
		// A null or "N" flag gives false; "Y" in either case gives true.
		user.setDisabled("Y".equalsIgnoreCase(_disabled));
		user.setGroupId(_groupId);
		user.setName(_name);
		// A missing participant entity yields a null participant rather than an empty one.
		user.setParticipant(_participant != null ? _participant
				.getParticipantData() : null);
		user.setUserId(_id);
		user.setLoginName(_loginName);
		// A null domain falls back to the OTDS GENERAL OTMM_USER_PARTITION preference. The
		// fallback is applied only to the returned user and is never stored back into _domainName.
		String userDomain = _domainName;
		userDomain = (userDomain == null) ? Preferences
				.getPreference("OTDS", "GENERAL", "OTMM_USER_PARTITION")
				: userDomain;
		user.setDomainName(userDomain);
		user.setUserPrefTemplateId(_userPreferenceTemplateId);
		return user;
	}

	/**
	 * Sets the data in this object from the TeamsUser object
	 * 
	 * @param user
	 */
	public void setTeamsUser(TeamsUser user) {
		_creationDate = user.getCreateDate();
		_description = user.getDescription();
		_disabled = (user.isDisabled() ? "Y" : "N");
		_groupId = user.getGroupId();
		// A null user id leaves the existing _id unchanged instead of clearing it.
		if (user.getUserId() != null) {
			_id = user.getUserId().asString();
		}
		_loginName = user.getLoginName();
		_name = user.getName();
		_domainName = user.getDomainName();
		// Always creates a new participant entity, even when the user has no participant; in that
		// case it holds null data and a null id.
		_participant = new ParticipantDataEntity(user.getParticipant());
		_userPreferenceTemplateId = user.getUserPrefTemplateId();
	}

	public TeamsNumberIdentifier getUserPreferenceTemplateId() {
		return _userPreferenceTemplateId;
	}

	public void setUserPreferenceTemplateId(TeamsNumberIdentifier userPreferenceTemplateId) {
		_userPreferenceTemplateId = userPreferenceTemplateId;
	}

	/**
	 * Return the TeamsIdentifier associated with the TeamsEntity
	 */
	public TeamsIdentifier getEntityId() {
		return null;
	}

	/**
	 * @return the _domainName
	 */
	public String getDomainName() {
		return _domainName;
	}

	/**
	 * @param nDomainName
	 *            the _domainName to set
	 */
	public void setDomainName(String nDomainName) {
		_domainName = nDomainName;
	}

	/** Used to uniquely identify an asset */
	public static class AssetId implements Serializable {

		public String _id;

		public AssetId() {
		}

		public AssetId(String s) {
			_id = s;
		}

		@Override
		public boolean equals(Object o) {
			// The identity check comes first, so x.equals(x) holds even when _id is null.
			if (this == o) {
				return true;
			}

			if (!(o instanceof AssetId)) {
				return false;
			}
			AssetId id = (AssetId) o;
			return _id.equals(id._id);
		}

		@Override
		public int hashCode() {
			return _id.hashCode();
		}

		@Override
		public String toString() {
			return _id;
		}
	}

}
