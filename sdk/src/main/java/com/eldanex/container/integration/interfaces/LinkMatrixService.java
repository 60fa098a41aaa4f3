/*
 * Declares remote queries over link matrices and nested interval data: matrix counts and lists for
 * a child or a parent identifier, ancestor intervals computed from one interval, and asset
 * identifiers of containers for a TreeDescriptor and a list of intervals.
 */
package com.eldanex.container.integration.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedIntervalData;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Remote business interface of the containment tree (link matrix) service (LinkMatrixBean).
 */
public interface LinkMatrixService {

	long getMatrixCountForChild(TeamsIdentifier id,SecuritySession session) throws BaseTeamsException;

	long getMatrixCountForParent(TeamsIdentifier id,SecuritySession session) throws BaseTeamsException;

	List<LinkMatrix> getMatrixesForChild(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException;

	/**
	 * Only the parent listing is paged by start and count; getMatrixesForChild returns every entry
	 * at once.
	 */
	List<LinkMatrix> getMatrixesForParent(TeamsIdentifier id, int start, int count,SecuritySession session) throws BaseTeamsException;

	List<NestedIntervalData> calculateAncestors(NestedIntervalData matrix) throws BaseTeamsException;

	List<AssetIdentifier> getContainers(TreeDescriptor treeId, List<NestedIntervalData> data, SecuritySession session) throws BaseTeamsException;

}
