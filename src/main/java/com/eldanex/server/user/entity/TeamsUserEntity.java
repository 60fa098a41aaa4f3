/*
 * Holds a user's stored fields and converts them to and from a TeamsUser value. The disabled flag
 * is kept as "Y"/"N" text and the license type as a string, while TeamsUser uses a boolean and an
 * enum; getTeamsUser and setTeamsUser translate between the two forms. getTeamsUser also fills a
 * missing domain name from a system setting, and setTeamsUser replaces the user id only when the
 * source has one. The role and preference template entities are held beside these fields, and
 * neither conversion touches them.
 */
package com.eldanex.server.user.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.role.entity.RoleEntity;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.preference.entity.UserPreferenceTemplateEntity;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserConstants;

import java.io.Serializable;
import java.util.Date;

/**
 * Entity class for a user
 */
public class TeamsUserEntity  implements TeamsEntity{

    private String                                 _id;
    private String                                 _loginName;

    private String                           _name;
    private java.util.Date                    _creationDate;
    /**
     * Only "Y" means disabled to isDisabled, but the string setters store any value as given.
     */
    private String                       _disabled; // "Y" or "N"
    private String                                 _description;
    private Long                            _groupId;
    private ParticipantDataEntity  _participant;
    private TeamsNumberIdentifier _userPreferenceTemplateId;
    private String _domainName;
    private RoleEntity _role;
    private UserPreferenceTemplateEntity _template;

    /**
     * Serializable key that wraps a user id string. Equality and hash code come from the id alone,
     * so two AssetId objects with equal ids are interchangeable in maps and sets. The id must be
     * non-null before equals or hashCode is called on an instance, or they throw
     * NullPointerException.
     */
    public static class AssetId
                     implements 									Serializable
    {
        public String _id;

        public AssetId()
        {

        } // default constructor

        public AssetId(String id)
        {
            _id = id;
        } // constructor

        public boolean equals(Object o)
        // check for object equality
        {
            if (this == o)
                return true;
            if (!(o instanceof AssetId))
                return false;

            final AssetId id = (AssetId)o;
            return _id.equals(id._id);
        } // equals

        public int hashCode()
        // get hashCode of object
        {
            return _id.hashCode();
        } // hashCode

        public String toString() {
            return this._id;
        }
        
    } // class AssetId

    public TeamsUserEntity(String userId) {
        
        _id = userId;
    } // constructor

    protected TeamsUserEntity()
    // protected default constructor
    {
    } // default constructor

    public void setUserId(String userId)
    {
        _id = userId;
    }

    public String getUserId()
    {
        return _id;
    }

    public String getLoginName() {
        return _loginName;
    }
 
    public void setLoginName(String loginName) {
        this._loginName = loginName;
    } 

    public String getName()
    {
        return _name;
    } // getName

    public void setName(String name)
    {
        _name = name;
    } // setName

    /**
     * Null-safe and case-sensitive, so null, "N" and "y" all give false.
     */
    public boolean isDisabled()
    {
        return _disabled != null && _disabled.equals("Y");
    } 
    public void setDisabled(boolean disabled)
    {
        if (disabled)
        	this._disabled = "Y";
        else
        	this._disabled = "N";
    } 
    public String getIsDisabled() {
  
        return _disabled;
    }
    public void setIsDisabled(String disabled) {
 
        _disabled = disabled;
    } 
    /**
     * Has the same effect as setIsDisabled and stores the text unchecked, unlike
     * setDisabled(boolean), which always writes "Y" or "N".
     */
    public void setDisabled(String disabled) {
        _disabled = disabled;
    }
    
    /**
     * Holds the name of a license type; getTeamsUser requires it to be non-null.
     */
    protected String licenseType;
    
    public java.util.Date getCreationDate()
    // get creation date
    {
        return _creationDate;
    } // getCreationDate

    public void setCreationDate(java.util.Date creationDate)
    // set creation date
    {
        _creationDate = creationDate;
    } // setCreationDate

    public String getDescription()
    {
        return _description;
    } // getDescription

    public void setDescription(String desc)
    {
        _description = desc;
    } // setDescription

    public Long getGroupId()
    {
        return _groupId;
    }

    public void setGroupId(Long groupId)
    // set the group id of the object
    {
        _groupId = groupId;
    }

    public ParticipantDataEntity getParticipant() {
    
        return _participant;
    } 

    public void setParticipant(ParticipantDataEntity participant) {
        
        _participant = participant;
    } 
  
    public RoleEntity getRole() {
        return _role;
    }

    public void setRole(RoleEntity _role) {
        this._role = _role;
    }

    public String getlicenseType()
    {
        return licenseType;
    }

    public void setlicenseType (String licenseType) {
        this.licenseType = licenseType;
    }

    public TeamsUser getTeamsUser() {
          TeamsUser user = new TeamsUser();
          user.setCreateDate(_creationDate);
          user.setDescription(_description);
          // Here the flag is compared ignoring case, so "y" yields a disabled TeamsUser even
          // though isDisabled returns false for it.
          user.setDisabled("Y".equalsIgnoreCase(_disabled));
          user.setGroupId(_groupId);
          user.setName(_name);
          // A null participant entity passes null through instead of calling getParticipantData.
          user.setParticipant(_participant != null?_participant.getParticipantData():null);
          user.setUserId(_id);
          user.setLoginName(_loginName);
      // When no domain name is stored, the value comes from a system setting that is looked up on
      // each call.
      user.setDomainName(_domainName != null ? _domainName : SystemSettingTaskHelper.getSystemSetting("OTDS", "GENERAL", "OTMM_USER_PARTITION"));
      user.setUserPrefTemplateId(_userPreferenceTemplateId);
      // Chooses by declaration position: a licenseType equal to "standard" in any case picks the
      // first LicenseType constant, and every other value picks the second. A null licenseType
      // throws NullPointerException here.
      if(licenseType.equalsIgnoreCase("standard")){
        user.setLicenseType(UserConstants.LicenseType.values()[0]);
      }
          else{
        user.setLicenseType(UserConstants.LicenseType.values()[1]);
      }
          return user;
        }
        
        /**
         * Overwrites every mapped field from the TeamsUser except the id, which keeps its current
         * value when the source id is null. A round trip therefore preserves an id that the
         * constructor assigned.
         */
        public void setTeamsUser(TeamsUser user) {
          this._creationDate = user.getCreateDate();
          this._description = user.getDescription();
          this._disabled = (user.isDisabled()?"Y":"N");
          this._groupId = user.getGroupId();
          if (user.getUserId()!=null){
              this._id = user.getUserId().asString();
          }
        
          this._loginName = user.getLoginName();
          this._name = user.getName();
          // A null domain name is copied as is, so a later getTeamsUser falls back to the system
          // setting.
          this._domainName = user.getDomainName();
          // A new participant entity is always created, even when the source participant is null.
          this._participant = new ParticipantDataEntity(user.getParticipant());
          this._userPreferenceTemplateId = user.getUserPrefTemplateId();
          // Stores the enum constant's name. A null license type leaves licenseType null, and
          // getTeamsUser cannot read it until it is set again.
          this.licenseType = user.getLicenseType() == null ? null : user.getLicenseType().name();
        }
          
    public TeamsNumberIdentifier getUserPreferenceTemplateId() {
        return _userPreferenceTemplateId;
    }


    public void setUserPreferenceTemplateId(TeamsNumberIdentifier userPreferenceTemplateId) {
        this._userPreferenceTemplateId = userPreferenceTemplateId;
    }


    /**
     * Returns null; no identifier is built from the user id.
     */
    @Override
    public TeamsIdentifier getEntityId()
    {
      return null;
    }
    
    public String getDomainName() {
            return _domainName;
        }
    public void setDomainName(String _domainName) {
            this._domainName = _domainName;
        }
    public UserPreferenceTemplateEntity getTemplate() {
    return _template;
  }
  public void setTemplate(UserPreferenceTemplateEntity _template) {
    this._template = _template;
  }
} // class TeamsUserEntity
