/*
 * Adapts a UserGroup domain object to flat properties. Ids travel as Long and are wrapped into
 * TeamsNumberIdentifier, user names travel as String and are wrapped into UserIdentifier, and the
 * remaining fields pass straight through. The entity also keeps a child count of its own and turns
 * it into the user group's parent flag. Equality and hashing are delegated to the wrapped
 * UserGroup.
 */
package com.eldanex.server.security.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.util.Date;

public class UserGroupEntity implements TeamsEntity {

    private UserGroup _userGroup;
    /**
     * Held only here and left out of equals and hashCode; the wrapped group receives only the
     * parent flag derived from it.
     */
    Long childCount;

    public UserGroupEntity(UserGroup ug) {
        setUserGroup(ug);
    }

    public UserGroupEntity() {
        _userGroup = new UserGroup();
    }

    /**
     * Protected, so subclasses may also replace the wrapped group; the one-argument constructor
     * goes through it.
     */
    protected void setUserGroup(UserGroup ug) {
        _userGroup = ug;
    }

    public UserGroup getUserGroup() {

        return _userGroup;
    }

    public TeamsIdentifier getEntityId() {

        // Unlike getId, this returns the identifier object itself and allows a null wrapped group.
        return getUserGroup() != null ? getUserGroup().getId() : null;
    }

    public Long getId() {

        // Unwraps the identifier to its number, so an identifier built from 42 gives back 42. A
        // group without an id yields null.
        return _userGroup.getId() != null ? _userGroup.getId().getTeamsNumberId() : null;
    }

    public void setId(Long id) {

        // A null id is ignored rather than stored, so passing null never clears an id already set.
        // The same holds for the parent id and for both user setters below.
        if (id != null) _userGroup.setId(new TeamsNumberIdentifier(id));
    }

    public String getName() {

        return _userGroup.getName();
    }

    public void setName(String name) {

        _userGroup.setName(name);
    }

    public String getDescription() {

        return _userGroup.getDescription();
    }

    public void setDescription(String description) {
        _userGroup.setDescription(description);
    }

    public String getPath() {
        return _userGroup.getPath();
    }

    public void setPath(String path) {
        _userGroup.setPath(path);
    }

    public Long getParentId() {
        return _userGroup.getParentId() != null ? _userGroup.getParentId().getTeamsNumberId() : null;
    }

    public void setParentId(Long parentId) {

        if (parentId != null) _userGroup.setParentId(new TeamsNumberIdentifier(parentId));
    }

    public Long getChildCount() {
        return childCount;
    }
    public void setChildCount(Long childCount) {
    	this.childCount = childCount;
    	// Any non-zero count marks the group as a parent, so 3 gives true and 0 gives false. The
    	// count must be non-null because it is unboxed here.
    	boolean hasChildGroups = childCount.longValue() != 0;
    	_userGroup.setParent(hasChildGroups);
    }
    public Date getCreateDate() {

        return _userGroup.getCreateDate();
    }

    public void setCreateDate(Date d) {

        _userGroup.setCreateDate(d);
    }

    public String getCreatedBy() {

        // The creator identifier is returned as its string form, the inverse of setCreatedBy, and
        // null stays null.
        return _userGroup.getCreatedBy() != null ? _userGroup.getCreatedBy().asString() : null;
    }

    public void setCreatedBy(String s) {

        if (s != null) _userGroup.setCreatedBy(new UserIdentifier(s));
    }

    public Date getLastUpdateDate() {

        return _userGroup.getLastUpdateDate();
    }

    public void setLastUpdateDate(Date d) {

        _userGroup.setLastUpdateDate(d);
    }

    public String getLastUpdatedBy() {

        return _userGroup.getLastUpdatedBy() != null ? _userGroup.getLastUpdatedBy().asString() : null;
    }

    public void setLastUpdatedBy(String s) {

        if (s != null) _userGroup.setLastUpdatedBy(new UserIdentifier(s));
    }

    public String getOwnershipType() {

        return _userGroup.getOwnershipType();
    }

    public void setOwnershipType(String ownershipType) {

        _userGroup.setOwnershipType(ownershipType);
    }

    /**
     * Passed through as the identifier type itself, unlike the Long-typed id and parent id.
     */
    public TeamsNumberIdentifier getPreferenceTemplateId() {
        return _userGroup.getPreferenceTemplateId();
    }

    public void setPreferenceTemplateId(TeamsNumberIdentifier preferenceTemplateId) {
        _userGroup.setPreferenceTemplateId(preferenceTemplateId);
    }

    public String getOtdsGroupMapping() {

        return _userGroup.getOtdsGroupMapping();
    }

    public void setOtdsGroupMapping(String otdsGroupMapping) {

        _userGroup.setOtdsGroupMapping(otdsGroupMapping);
    }

    /**
     * Two entities are equal if their wrapped user groups are equal
     * or both are null.
     * 
     * @param o
     * @return
     */
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof UserGroupEntity)) return false;

        final UserGroupEntity userGroupEntity = (UserGroupEntity) o;

        // Two null wrapped groups count as equal, and null against non-null never does; otherwise
        // UserGroup.equals decides. hashCode mirrors this and returns 0 for null.
        if (_userGroup == null && userGroupEntity._userGroup == null){
            return true;
        } else if (_userGroup != null && userGroupEntity._userGroup == null) {
            return false;
        } else if (_userGroup == null && userGroupEntity._userGroup != null) {
            return false;
        }else {
            return _userGroup.equals(userGroupEntity._userGroup);
        }
    }

    public int hashCode() {
        return _userGroup != null ? _userGroup.hashCode() : 0;
    }

}
