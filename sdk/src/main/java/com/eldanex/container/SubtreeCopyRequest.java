package com.eldanex.container;

import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.container.ContainerConstants.AssetCopyOption;
import com.eldanex.container.ContainerConstants.LinkCopyOption;
import com.eldanex.container.ContainerConstants.PolicyCopyOption;
import com.eldanex.container.ContainerConstants.SubtreeTrim;
import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * Options of a subtree copy.
 */
public class SubtreeCopyRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private AssetCopyOption copyAssets;
	private PolicyCopyOption copySecurityPolicies;
	private List<TeamsNumberIdentifier> defaultPolicies;
	private BulkProcessingConstants.ErrorHandlingActions errorHandlingActions;
	private LinkCopyOption linkOption;
	private SubtreeTrim trimOption;
	private boolean copyContent;
	private boolean copyDeleted;
	private boolean copyIntraLinks;
	private boolean createDerivedLink;

	/** Returns the copyAssets. */
	public AssetCopyOption getCopyAssets() {
		return copyAssets;
	}

	/** Sets the copyAssets. */
	public void setCopyAssets(AssetCopyOption copyAssets) {
		this.copyAssets = copyAssets;
	}

	/** Returns the copySecurityPolicies. */
	public PolicyCopyOption getCopySecurityPolicies() {
		return copySecurityPolicies;
	}

	/** Sets the copySecurityPolicies. */
	public void setCopySecurityPolicies(PolicyCopyOption copySecurityPolicies) {
		this.copySecurityPolicies = copySecurityPolicies;
	}

	/** Returns the defaultPolicies. */
	public List<TeamsNumberIdentifier> getDefaultPolicies() {
		return defaultPolicies;
	}

	/** Sets the defaultPolicies. */
	public void setDefaultPolicies(List<TeamsNumberIdentifier> defaultPolicies) {
		this.defaultPolicies = defaultPolicies;
	}

	/** Returns the errorHandlingActions. */
	public BulkProcessingConstants.ErrorHandlingActions getErrorHandlingActions() {
		return errorHandlingActions;
	}

	/** Sets the errorHandlingActions. */
	public void setErrorHandlingActions(BulkProcessingConstants.ErrorHandlingActions errorHandlingActions) {
		this.errorHandlingActions = errorHandlingActions;
	}

	/** Returns the linkOption. */
	public LinkCopyOption getLinkOption() {
		return linkOption;
	}

	/** Sets the linkOption. */
	public void setLinkOption(LinkCopyOption linkOption) {
		this.linkOption = linkOption;
	}

	/** Returns the trimOption. */
	public SubtreeTrim getTrimOption() {
		return trimOption;
	}

	/** Sets the trimOption. */
	public void setTrimOption(SubtreeTrim trimOption) {
		this.trimOption = trimOption;
	}

	/** Returns the copyContent. */
	public boolean isCopyContent() {
		return copyContent;
	}

	/** Sets the copyContent. */
	public void setCopyContent(boolean copyContent) {
		this.copyContent = copyContent;
	}

	/** Returns the copyDeleted. */
	public boolean isCopyDeleted() {
		return copyDeleted;
	}

	/** Sets the copyDeleted. */
	public void setCopyDeleted(boolean copyDeleted) {
		this.copyDeleted = copyDeleted;
	}

	/** Returns the copyIntraLinks. */
	public boolean isCopyIntraLinks() {
		return copyIntraLinks;
	}

	/** Sets the copyIntraLinks. */
	public void setCopyIntraLinks(boolean copyIntraLinks) {
		this.copyIntraLinks = copyIntraLinks;
	}

	/** Returns the createDerivedLink. */
	public boolean isCreateDerivedLink() {
		return createDerivedLink;
	}

	/** Sets the createDerivedLink. */
	public void setCreateDerivedLink(boolean createDerivedLink) {
		this.createDerivedLink = createDerivedLink;
	}

}
