/*
 * Builds, for each requested node id, the list of container paths that lead to it, one path per
 * link the node has in a tree. Requested ids are first translated to original ids, their link
 * matrix entries are loaded and grouped by child id, and storage then returns the ancestor link
 * matrices for all of those links at once. Ancestor ids are translated back, their light container
 * records are loaded, and each link's path is assembled from the ancestors that share its tree and
 * detached flag. Unless indexer rules are on, links in trees other than the public tree or the
 * caller's own tree are skipped, and each node's paths are sorted.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.LightContainer;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task whose result maps each requested id, as passed in, to its paths; ids with no link entries
 * get no map entry at all.
 */
public class GetPathTask extends TeamsTask<Map<TeamsIdentifier, List<ContainerPath>>>{
    private NestedTreeUtils.UoiList nodeIds;
    private ContainerConstants.ChildFilter permission;
    /**
     * When true, tree-visibility filtering and path sorting are both skipped, and the flag is also
     * passed to the ancestor lookup.
     */
    private boolean useIndexerRules = false;
    
	private static final Log log = LogFactory.getLog(GetPathTask.class);
	
	public GetPathTask(NestedTreeUtils.UoiList nodeIds) {
	    this(nodeIds, ContainerConstants.ChildFilter.PERMISSION_VIEW);
	}

	/**
	 * Chains through the one-argument constructor, so the permission filter stays PERMISSION_VIEW.
	 */
	public GetPathTask(NestedTreeUtils.UoiList nodeIds, boolean useIndexerRules) {
	    this(nodeIds);
	    this.useIndexerRules = useIndexerRules;
	}

	public GetPathTask(NestedTreeUtils.UoiList nodeIds, ContainerConstants.ChildFilter permission) {
	    this.nodeIds = nodeIds;
        this.permission = permission;
	}
	
	@Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the id list is checked; a null permission passed to the three-argument constructor
        // is not rejected here.
        super.assertParameterNotNull("Id list", nodeIds);
	}

	@Override
    protected TaskResult<Map<TeamsIdentifier, List<ContainerPath>>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>GetPathTask()");
	    StorageContext context = request.getStorageContext();

        Map<TeamsIdentifier, List<ContainerPath>> result = new HashMap<TeamsIdentifier, List<ContainerPath>>();
        
        // Maps the requested ids to their original ids under the chosen permission; every later
        // lookup into the grouped links goes through this translation.
        NestedTreeUtils.OriginalUoiList oUoiList =
                        new TranslateUoisTask.UoiToOriginal(nodeIds, permission)
                        .execute(request, session).getResultObject();
                
        // Get the LinkMatrix entities for all the matching children IDs.
        List<LinkMatrixEntity> linksForChildIds = 
                        LinkMatrixStorageManager.getInstance().getLinksForChildIds(
                                        oUoiList,
                                        ContainerConstants.ChildType.ASSETS_AND_CONTAINERS,
                                        session,context);
        
        // Setup a map keyed by Child ID, for later reference
        Map<TeamsIdentifier, List<LinkMatrixEntity>> tempMap = 
            new HashMap<TeamsIdentifier, List<LinkMatrixEntity>>(oUoiList.size());
        
        List<LinkMatrix> lmList = new ArrayList<LinkMatrix>();
        
        // Groups links by child id, since one child can appear in several trees, while lmList
        // keeps every link node so ancestors are fetched in a single storage call.
        for (LinkMatrixEntity linkMatrixEntity : linksForChildIds) {
            TeamsIdentifier childId = linkMatrixEntity.getNode().getChildId();
            List<LinkMatrixEntity> lm = tempMap.get(childId);
            if (lm == null) {
                lm = new ArrayList<LinkMatrixEntity>();
                tempMap.put(childId, lm);
            }
            lm.add(linkMatrixEntity);
            lmList.add(linkMatrixEntity.getNode());
        }
        
        // Returns ancestor link matrices for all children together; they are matched back to
        // individual links below by tree and nested-tree data.
        List<LinkMatrix> parentLinkMatrixes = 
                        LinkMatrixStorageManager.getInstance()
                                    .retrievePathForAsset(lmList, useIndexerRules, context,session);
        
        // With no ancestors at all, the other branch emits descriptor-only paths keyed by requested
        // id.
        if (parentLinkMatrixes.size() != 0) {
            // Each ancestor link's child id is the id of the ancestor container itself, so this
            // set holds the containers that can appear in any path.
            Set<TeamsIdentifier> parentIds = new HashSet<TeamsIdentifier>();
            for (LinkMatrix parent : parentLinkMatrixes) {
                parentIds.add(parent.getChildId());
            }
            
            // Always translated with PERMISSION_VIEW, whatever filter the task was built with;
            // ancestors dropped here have no container record and cause their paths to be pruned
            // below.
            NestedTreeUtils.UoiList uoiList =
                    new TranslateUoisTask.OriginalToUoi(
                            new NestedTreeUtils.OriginalUoiList(parentIds), ContainerConstants.ChildFilter.PERMISSION_VIEW)
                            .execute(request, session).getResultObject();
            
            List<LightContainer> lightContainerInfo;
            // Skips the storage call when no ancestor survived translation.
            if (uoiList.isEmpty()) {
                lightContainerInfo = new ArrayList<LightContainer>();
            } else {
                lightContainerInfo = ContainerStorageManager.getInstance().getLightContainerInfo(
                        uoiList, session, context);
            }
 
            // Keyed by original id, which is what ancestor link child ids hold, so lookups below
            // need no further translation.
            Map<TeamsIdentifier, LightContainer> originalUoiToCont = new HashMap<TeamsIdentifier, LightContainer>(lightContainerInfo.size());
            for(LightContainer c : lightContainerInfo) {
                originalUoiToCont.put(c.getOriginalUoiId(), c);
            }
            
            for (TeamsIdentifier id : nodeIds) {
                TeamsIdentifier originalId = oUoiList.getOriginalId(id.getTeamsId());
                List<LinkMatrixEntity> links =  tempMap.get(originalId);
                if (links != null) {
                    List<ContainerPath> pathList = new ArrayList<ContainerPath>(links.size());
                    
                    for (LinkMatrixEntity link : links) {
                        // Without indexer rules, only links in the public tree or in the tree
                        // whose id matches the session user are kept.
                        if (!useIndexerRules
                                && !NestedTreeUtils.PUBLIC_TREE_ID.equals(link.getNode().getTreeDescriptor().getTreeId())
                                && !session.getUserId().equalsId(link.getNode().getTreeDescriptor().getTreeId())) {
                            continue;
                        }
                        ContainerPath path = new ContainerPath();
                        List<LightContainer> p = new ArrayList<LightContainer>();
                        // Ancestors are appended in the order storage returned them; an ancestor
                        // belongs to this path only if it lies in the same tree, has the same
                        // detached flag and passes the isDescendant test against the link's data.
                        for (LinkMatrix parent : parentLinkMatrixes) {
                            if (parent.getTreeDescriptor().getTreeId().equals(link.getNode().getTreeDescriptor().getTreeId())
                                    && parent.getTreeDescriptor().isDetached() == link.getNode().getTreeDescriptor().isDetached()
                                    && NestedTreeUtils.isDescendant(parent.getData(), link.getNode().getData())) {
                                TeamsIdentifier childId = parent.getChildId();
                                LightContainer cont = originalUoiToCont.get(childId);
                                // A matching ancestor without a container record marks the whole
                                // path incomplete, and incomplete paths are never added to the
                                // list.
                                if (cont == null) {
                                    //This path has been pruned so we ignore it.
                                    path.setComplete(false);
                                    break;
                                }
                                // The same LightContainer instance is reused by every path through
                                // this ancestor, so when several paths share it the last sequence
                                // number written is the one kept.
                                cont.setSequenceNumber(parent.getSequenceNumber());
                                p.add(cont);
                                //If we found the root just break out
                                if (parent.getData().getA22().equals(BigInteger.ZERO)) {
                                    break;
                                }

                            }
                        }
                        // A link with no matching ancestors still yields a path carrying only its
                        // tree descriptor, unless the very first match was pruned.
                        if (p.isEmpty()) {
                            TreeDescriptor treeDescriptor = link.getNode().getTreeDescriptor();
                            path.setTreeDescriptor(treeDescriptor);
                            if(path.isComplete()) {
                                pathList.add(path);
                            }
                        } else {
                            path.setTreeDescriptor(link.getNode().getTreeDescriptor());
                            path.setParents(p);
                            path.setSequenceNumber(link.getNode().getSequenceNumber());
                            if(path.isComplete()) {
                                pathList.add(path);
                            }
                        }
                    }

                    // Comparator order: attached trees before detached ones, then the public tree
                    // first; two different non-public trees compare as equal, and paths in the
                    // same tree fall through to comparePaths.
                    if (!useIndexerRules) {
                        Collections.sort(pathList, new Comparator<ContainerPath>() {
                                                        public int compare(ContainerPath path1,ContainerPath path2) {
                                                            //Check if one is detached and the other is not
                                                            if (path1.getTreeDescriptor().isDetached() ^ 
                                                                    path2.getTreeDescriptor().isDetached()) {
                                                                //One is detached, place the non detached one first
                                                                if (path1.getTreeDescriptor().isDetached()) {
                                                                    return 1;
                                                                }
                                                                if (path2.getTreeDescriptor().isDetached()) {
                                                                    return -1;
                                                                }
                                                            }
                                                            //If the paths are in different trees, place the PUBLIC one first
                                                            if (!path1.getTreeDescriptor().getTreeId().toString()
                                                                    .equals(path2.getTreeDescriptor().getTreeId().toString())) {
                                                                if (path1.getTreeDescriptor().getTreeId().toString()
                                                                        .equals(NestedTreeUtils.PUBLIC_TREE_ID.toString())) {
                                                                    return -1;
                                                                } else if (path2.getTreeDescriptor().getTreeId().toString()
                                                                        .equals(NestedTreeUtils.PUBLIC_TREE_ID.toString())) {
                                                                    return 1;
                                                                } else {
                                                                    return 0;
                                                                }
                                                            }
                                                            return comparePaths(path1, path2);
                                                        }
                                                    });
                    }
                    // Stored even when every link was filtered out, so such an id maps to an empty
                    // list rather than being absent.
                    result.put(id, pathList);
                }
            }
        } else {
            // No parent links found: the paths only hold the tree descriptor
            for (TeamsIdentifier id : nodeIds) {
                // Same id translation and visibility filter as the other branch, but these paths
                // never hold parents or a sequence number.
                List<LinkMatrixEntity> linkMatrixEntities = tempMap.get(oUoiList.getOriginalId(id.getTeamsId()));
                if (linkMatrixEntities == null) {
                    continue;
                }
                List<ContainerPath> pathList = new ArrayList<ContainerPath>();
                for (LinkMatrixEntity linkMatrixEntity : linkMatrixEntities) {
                    if (!useIndexerRules
                            && !NestedTreeUtils.PUBLIC_TREE_ID.equals(linkMatrixEntity.getNode().getTreeDescriptor().getTreeId())
                            && !session.getUserId().equalsId(linkMatrixEntity.getNode().getTreeDescriptor().getTreeId())) {
                        continue;
                    }
                    ContainerPath path = new ContainerPath();
                    TreeDescriptor treeDescriptor = linkMatrixEntity.getNode().getTreeDescriptor();
                    path.setTreeDescriptor(treeDescriptor);
                    pathList.add(path);
                }
                result.put(id,pathList);
            }
        }
        log.trace("<<GetPathTask()");
        // Returns the map keyed by the ids exactly as the caller passed them.
        return ContainerUtils.createTaskResult(result);
	}

	/**
	 * Compares parent lists name by name, ignoring case, starting from the last element and moving
	 * toward the first. For parents [b, Root] against [a, c, Root], Root equals Root, then b is
	 * compared with c, giving a negative result. If no name differs, -1 is returned once path1's
	 * list runs out, otherwise 1.
	 */
	private int comparePaths(ContainerPath path1, ContainerPath path2) {
	    List<LightContainer> parentConainers1 = path1.getParents();
	    List<LightContainer> parentConainers2 = path2.getParents();

	    int size1 = parentConainers1.size();
	    int size2 = parentConainers2.size();

	    while (size1 != 0 && size2 != 0) {
	        size1--; size2--;
	        int nameComparison = parentConainers1.get(size1).getName().compareToIgnoreCase(parentConainers2.get(size2).getName());
	        if (nameComparison != 0) {
	            return nameComparison;
	        }
	    }
	    if (size1 == 0) return -1;
	    else if (size2 == 0) return 1;
	    return 0;
	}
}
