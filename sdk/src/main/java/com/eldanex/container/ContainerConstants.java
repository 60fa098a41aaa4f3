package com.eldanex.container;

/**
 * Constants and option enums of the container (folder) service.
 */
public class ContainerConstants {

	/** Prefix of the security permission names that the child filters check. */
	private static final String PERMISSION_PREFIX = "text.securityPolicy.permission.";

	/** Which kinds of children an operation looks at. */
	public enum ChildType {
		ASSETS, CONTAINERS, ASSETS_AND_CONTAINERS
	}

	/** Keys of the child count maps. */
	public enum ChildTypeCounts {
		CHILDS_ASSETS, CHILD_CONTAINERS, CHILDS_ASSETS_AND_CONTAINERS, DEEPER_CHILDS_ASSETS, DEEPER_CHILDS_CONTAINERS
	}

	/**
	 * Permission filter applied to the children of a container. Each filter other than NONE names the
	 * permission it requires and the Hibernate filter (with its user id parameter) that applies it in queries.
	 */
	public enum ChildFilter {
		NONE(null),
		PERMISSION_VIEW("SummaryViewPermission"),
		PARENT_PERMISSION_VIEW("SummaryViewPermission"),
		PERMISSION_ASSETCOUNT("SummaryViewPermission"),
		PERMISSION_CONTENTEDIT("ContentEditPermission"),
		PERMISSION_COPY("ExportPermission"),
		PERMISSION_EDITPARENTS("EditParentsPermission"),
		PERMISSION_DELETEASSET("DeleteAssetPermission");

		private final String permission;

		private ChildFilter(String permission) {
			this.permission = permission == null ? null : PERMISSION_PREFIX + permission;
		}

		/** Returns the security permission name this filter requires, null for NONE. */
		public String getPermission() {
			return permission;
		}

		/** Returns the name of the Hibernate filter that applies this permission filter. */
		public String getFilterName() {
			return "childFilter_" + name();
		}

		/** Returns the name of the user id parameter of the Hibernate filter. */
		public String getParamName() {
			return "userId";
		}
	}

	/** Field the children of a container are sorted on. */
	public enum ChildSortField {
		NAME, CONTENT_TYPE, CREATION_DATE
	}

	/** Sort direction of the children. */
	public enum ChildSortOrder {
		ASCENDING, DESCENDING
	}

	/** Filter on container types. */
	public enum ContainerTypeFilter {
		ALL, ACTIVE, INACTIVE, RESTRICTED, ROOT
	}

	/** What happens to the links of containers whose structure is deleted. */
	public enum DeleteStructureOptions {
		NONE, DISSOLVE_LINKS
	}

	/** What happens to the objects (uois) under a deleted container. */
	public enum DeleteUoiOptions {
		NONE, MARK_FOR_DELETE
	}

	/** Reasons why a child can not be added to or removed from a container. */
	public enum ERROR {
		NOT_EXIST, EXISTING_CHILD, NO_EDIT_PARENTS, ASSET_NOT_ALLOWED, CONTAINER_NOT_ALLOWED, CONTAINER_TYPE_NOT_ALLOWED,
		CANT_BE_ROOT, CIRCULAR, SINGLE_PARENT, WRONG_TREE, INACTIVE, DELETED_ASSET, PROPERTY_TEMPLATE_NOT_ALLOWED,
		USER_GROUP_CANNOT_CREATE_CONTAINER, DATABASE_ERROR, CREATING, OPERATION_NOT_ALLOWED
	}

	/** The user interface action that leads to an insert. */
	public enum MenuAction {
		ADD, CREATE_NEW, DUPLICATE, MOVE
	}

	/** Whether the other parents of a child take part in an action. */
	public enum OtherParentsOption {
		EXCLUDE, PERFORM_ACTION
	}

	/** The four tree roots. */
	public enum RootType {
		PUBLIC_ROOT, PUBLIC_ORPHANS, USER_ROOT, USER_ORPHANS
	}

	/** How the assets of a copied subtree are treated. */
	public enum AssetCopyOption {
		COPY, DONT_COPY, LINK_EXISTING
	}

	/** Which links of a copied subtree are copied. */
	public enum LinkCopyOption {
		COPY_ALL, COPY_SRC_LINK, COPY_DEST_LINK, DONT_COPY
	}

	/** How the security policies of copies are chosen. */
	public enum PolicyCopyOption {
		EXISTING_OR_DEFAULT, OVERRIDE
	}

	/** Parts of a copied subtree that are left out. */
	public enum SubtreeTrim {
		NONE, EMPTY_CONTAINERS
	}

	/** Relation of the related containers asked for. */
	public enum RelationType {
		CHILDREN, PARENTS
	}
}
