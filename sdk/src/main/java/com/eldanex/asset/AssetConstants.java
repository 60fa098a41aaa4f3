package com.eldanex.asset;

/**
 * Constants of the asset service: the security permissions an asset selection can be filtered
 * by, grouping attributes and orphan asset sort fields.
 */
public class AssetConstants
{
	/** The security permissions on assets, each with its internal (message key) code. */
	public static enum SecurityPermissionsEnum
	{
		ASSET_VIEW("text.securityPolicy.permission.AssetViewPermission"),
		SUMMARY_VIEW("text.securityPolicy.permission.SummaryViewPermission"),
		PREVIEW_VIEW("text.securityPolicy.permission.PreviewViewPermission"),
		CONTENT_EDIT("text.securityPolicy.permission.ContentEditPermission"),
		METADATA_EDIT("text.securityPolicy.permission.MetaDataEditPermission"),
		DELETE_ASSET("text.securityPolicy.permission.DeleteAssetPermission"),
		EXPORT("text.securityPolicy.permission.ExportPermission"),
		SUBSCRIBE("text.securityPolicy.permission.SubscribePermission"),
		MEMBERSHIP_EDIT("text.securityPolicy.permission.MembershipEditPermission"),
		EDIT_PARENTS("text.securityPolicy.permission.EditParentsPermission"),
		PROJECT_VIEW("text.securityPolicy.permission.ProjectViewPermission"),
		COMMENTS("text.securityPolicy.permission.CommentsPermission"),
		COLLECTION_MANAGE("text.securityPolicy.permission.CollectionManagePermission"),
		CUSTOM_01("text.securityPolicy.permission.Custom01Permission"),
		CUSTOM_02("text.securityPolicy.permission.Custom02Permission"),
		CUSTOM_03("text.securityPolicy.permission.Custom03Permission"),
		CUSTOM_04("text.securityPolicy.permission.Custom04Permission");

		private final String internalCode;

		private SecurityPermissionsEnum(String internalCode)
		{
			this.internalCode = internalCode;
		}

		public String getInternalCode()
		{
			return internalCode;
		}
	}

	/** The attribute by which assets are grouped in a listing. */
	public static enum GroupingAttribute { NONE, CONTENT_TYPE, METADATA_MODEL, DATA_TYPE }

	/** The fields orphan assets can be sorted by. */
	public static enum OrphanAssetSortField { NAME, CONTENT_TYPE, DATE_IMPORTED }

	/** The order of an orphan asset sort. */
	public static enum OrphanAssetSortOrder { ASCENDING, DESCENDING }
}
