/*
 * Holds one user's permissions on one asset as a persistable record: an asset id, a user id, a set
 * of boolean permission flags and an AccessControlDescriptor. Each permission setter stores its
 * flag and also writes it into the held descriptor under a fixed permission key, so the descriptor
 * is built up as the persistence layer fills the fields. The is-getters read only the boolean
 * fields, never the descriptor. AssetSecurityStorageManager reads getIdOfAssociatedEntity and
 * getAccessControlDescriptor to key the descriptor by asset in the map it returns.
 */
package com.eldanex.server.asset.security.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/**
 * Persistent entity holding the access control descriptor of an asset for a user.
 **/
public class AccessControlDescriptorEntity implements TeamsEntity, Serializable
{
	//id of asset this acd is for
	private String 					_idOfAssociatedEntity;

	//user id this acd is for
	private String 					_userId;

	//real acd for this asset and user
	private AccessControlDescriptor _accessControlDescriptor = new AccessControlDescriptor();
	
	/** AssetViewPermission instance variable **/
	private boolean 				_assetViewPermission;

	/** SummaryViewPermission instance variable **/
	private boolean 				_summaryViewPermission;

	/** PreviewViewPermission instance variable **/
	private boolean 				_previewViewPermission;

	/** ProjectViewPermission instance variable **/
	private boolean 				_projectViewPermission;

	/** ExportPermission instance variable **/
	private boolean 				_exportPermission;

	//subscribe access to the asset
	private boolean 				_subscribePermission;

	//comment policy access for the asset
	private boolean 				_commentsPermission;

	/** MetadataEditPermission instance variable **/
	private boolean 				_metadataEditPermission;

	//edit permissions for the asset
	private boolean 				_contentEditPermission;
	//edit permissions for memberships of the asset
	private boolean 				_membershipEditPermission;

	//delete asset permission flag
	private boolean 				_deleteAssetPermission;

	//flag indicating if this user can edit parents for this asset
	private boolean 				_editParentsPermission;

	//custom permissions
	private boolean 				_customPermission1;
	/**
	 * Each of the four custom flags is mirrored by its setter into a numbered key, Custom01 to
	 * Custom04, in the descriptor.
	 */
	private boolean 				_customPermission2;
	private boolean 				_customPermission3;
	private boolean 				_customPermission4;


	/**
	 * Default constructor.
	 */
	protected AccessControlDescriptorEntity()
	{
	}

	/**
	 * Returns the entity being stored (an assetId).
	 * @return the entity being stored.
	 */
	@Override
	public TeamsIdentifier getEntityId()
	{
		// A new identifier is built on every call. A null asset id is passed straight through.
		return new TeamsIdentifier( _idOfAssociatedEntity );
	}

	/**
	 * @return the id of the asset this descriptor is for.
	 */
	protected String getIdOfAssociatedEntity()
	{
		// The storage manager turns this string into an AssetIdentifier, which becomes the key for
		// this entity's descriptor in the returned map.
		return _idOfAssociatedEntity;
	}
	protected void setIdOfAssociatedEntity( String idOfAssociatedEntity )
	{
		_idOfAssociatedEntity = idOfAssociatedEntity;
	}

	/**
	 * @return the descriptor for the entity.
	 */
	protected AccessControlDescriptor getAccessControlDescriptor()
	{
		// Returns the held object itself. The storage manager places this same instance in its
		// result map, so later setter calls on the entity also change what callers hold.
		return _accessControlDescriptor;
	}
	protected void setAccessControlDescriptor( AccessControlDescriptor accessControlDescriptor )
	{
		// Replaces the descriptor wholesale. Flags set earlier through the permission setters stay
		// in the boolean fields but are not in the new descriptor, so this must run before those
		// setters for the two to agree. A null here makes every later permission setter throw
		// NullPointerException.
		_accessControlDescriptor = accessControlDescriptor;
	}

	protected boolean isAssetViewPermission()
	{
		return _assetViewPermission;
	}
	protected void setAssetViewPermission( boolean assetViewPermission )
	{
		this._assetViewPermission = assetViewPermission;
		// This pattern repeats in every permission setter: update the field, then write the same
		// value into the descriptor. Both steps are needed because the getters read the field
		// while callers read the descriptor.
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.AssetViewPermission", assetViewPermission );
	}

	protected boolean isExportPermission()
	{
		return _exportPermission;
	}
	protected void setExportPermission( boolean exportPermission )
	{
		this._exportPermission = exportPermission;
		// The descriptor key is the permission's text key. Changing the string here would put the
		// flag under a different permission in the descriptor.
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.ExportPermission", exportPermission );
	}

	protected boolean isPreviewViewPermission()
	{
		return _previewViewPermission;
	}
	protected void setPreviewViewPermission( boolean previewViewPermission )
	{
		this._previewViewPermission = previewViewPermission;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.PreviewViewPermission", previewViewPermission );
	}

	protected boolean isProjectViewPermission()
	{
		return _projectViewPermission;
	}
	protected void setProjectViewPermission( boolean projectViewPermission )
	{
		this._projectViewPermission = projectViewPermission;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.ProjectViewPermission", projectViewPermission );
	}

	protected boolean isSubscribePermission()
	{
		return _subscribePermission;
	}
	protected void setSubscribePermission( boolean subscribePermission )
	{
		this._subscribePermission = subscribePermission;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.SubscribePermission", subscribePermission );
	}

	protected boolean isSummaryViewPermission()
	{
		return _summaryViewPermission;
	}
	protected void setSummaryViewPermission( boolean summaryViewPermisson )
	{
		this._summaryViewPermission = summaryViewPermisson;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.SummaryViewPermission", summaryViewPermisson );
	}

	protected String getUserId()
	{
		return _userId;
	}
	protected void setUserId( String userId )
	{
		// The user id has no counterpart in the descriptor; it is only stored on the entity.
		this._userId = userId;
	}

	protected boolean isCommentsPermission()
	{
		return _commentsPermission;
	}
	protected void setCommentsPermission( boolean commentsPermission )
	{
		this._commentsPermission = commentsPermission;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.CommentsPermission", commentsPermission );
	}

	protected boolean isContentEditPermission()
	{
		return _contentEditPermission;
	}
	protected void setContentEditPermission( boolean contentEditPermission )
	{
		this._contentEditPermission = contentEditPermission;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.ContentEditPermission", contentEditPermission );
	}

	protected boolean isCustomPermission1()
	{
		return _customPermission1;
	}
	protected void setCustomPermission1( boolean customPermission1 )
	{
		this._customPermission1 = customPermission1;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.Custom01Permission", customPermission1 );
	}

	protected boolean isCustomPermission2()
	{
		return _customPermission2;
	}
	protected void setCustomPermission2( boolean customPermission2 )
	{
		this._customPermission2 = customPermission2;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.Custom02Permission", customPermission2 );
	}

	protected boolean isCustomPermission3()
	{
		return _customPermission3;
	}
	protected void setCustomPermission3( boolean customPermission3 )
	{
		this._customPermission3 = customPermission3;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.Custom03Permission", customPermission3 );
	}

	protected boolean isCustomPermission4()
	{
		return _customPermission4;
	}
	protected void setCustomPermission4( boolean customPermission4 )
	{
		this._customPermission4 = customPermission4;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.Custom04Permission", customPermission4 );
	}

	protected boolean isDeleteAssetPermission()
	{
		return _deleteAssetPermission;
	}
	protected void setDeleteAssetPermission( boolean deleteAssetPermission )
	{
		this._deleteAssetPermission = deleteAssetPermission;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.DeleteAssetPermission", deleteAssetPermission );
	}

	protected boolean isMembershipEditPermission()
	{
		return _membershipEditPermission;
	}
	protected void setMembershipEditPermission( boolean membershipEditPermission )
	{
		this._membershipEditPermission = membershipEditPermission;
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.MembershipEditPermission", membershipEditPermission );
	}

	protected boolean isMetadataEditPermission()
	{
		return _metadataEditPermission;
	}
	protected void setMetadataEditPermission( boolean metadataEditPermission )
	{
		this._metadataEditPermission = metadataEditPermission;
		// The descriptor key spells MetaData with a capital D, unlike the field and method names.
		// Code reading this permission from the descriptor must use that exact key.
		this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.MetaDataEditPermission", metadataEditPermission );
	}

	/**
	 * @return true if this user can edit the parents of this asset
	 */
	public boolean isEditParentPermission()
	{
	    // Public, unlike the other permission accessors, which are protected.
	    return _editParentsPermission;
	}
	public void setEditParentPermission( boolean editParentPermission )
	{
	    this._editParentsPermission = editParentPermission;
	    // Mirrors the flag under the EditParentsPermission key, in plural form, although the
	    // accessor names use the singular.
	    this._accessControlDescriptor.setPermission( "text.securityPolicy.permission.EditParentsPermission", editParentPermission );
	}
}
