/*
 * Static helpers shared by the container tasks: conversions between identifier forms and link
 * nodes, wrapping a value in a TaskResult, and orphan detection. Orphan detection counts a node as
 * orphaned only when it has at least one link and the tree descriptor of every link reports
 * detached. getOrphansAssets applies this to many uois at once: it resolves them to originals,
 * fetches all their links in a single call and groups the links per child.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.LinkMatrixEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContainerUtils {
  /**
   * Uses the getTeamsId form of each id and keeps the input order and size.
   */
  public static List<String> toStringList(List<? extends TeamsIdentifier> children) {
    List<String> idList = new ArrayList<String>(children.size());
    for (TeamsIdentifier id : children) {
      idList.add(id.getTeamsId());
    }
    return idList;
  }


  public static List<LinkMatrix> extractTransferObjects(List<LinkMatrixEntity> entities) {
    List<LinkMatrix> result = new ArrayList<LinkMatrix>(entities.size());
    for (LinkMatrixEntity e : entities) {
      result.add(e.getNode());
    }
    return result;
  }

  /**
   * Sets only the result object; every other TaskResult field keeps its default.
   */
  public static <A> TaskResult<A> createTaskResult(A result) {
    TaskResult<A> r = new TaskResult<A>();
    r.setResultObject(result);
    return r;
  }

  public static List<TeamsNumberIdentifier> convertToTeamsNumberIdentifierList(List<Long> idList) {
    List<TeamsNumberIdentifier> list = new ArrayList<TeamsNumberIdentifier>();
    for (Long id : idList) {
      list.add(new TeamsNumberIdentifier(id));
    }
    return list;
  }

  /**
   * True when the container lies in an orphan (detached) hierarchy: a detached root, or a container
   * whose every link is in a detached tree. A container with no links is not orphaned.
   */
  public static boolean isOrphanedContainer(TeamsIdentifier containerId, StorageContext context, SecuritySession session)
      throws BaseTeamsException {
    if (containerId == null) {
      return false;
    }
    // Roots carry their own detached flag, so no link lookup is done for them.
    if (containerId instanceof RootIdentifier) {
      return ((RootIdentifier) containerId).isDetached();
    }
    List<LinkMatrixEntity> links = LinkMatrixStorageManager.getInstance().getContainersByChildId(containerId, context);
    return allDetached(links);
  }

  /**
   * Returns the given ids (of the given child type) that lie only in orphan (detached) hierarchies.
   */
  public static List<TeamsIdentifier> getOrphansAssets(List<? extends TeamsIdentifier> ids, ChildType childType,
      StorageContext context, SecuritySession session) throws BaseTeamsException {
    List<TeamsIdentifier> orphans = new ArrayList<TeamsIdentifier>();
    if (ids == null || ids.isEmpty()) {
      return orphans;
    }
    NestedTreeUtils.UoiList uois = ids instanceof NestedTreeUtils.UoiList ? (NestedTreeUtils.UoiList) ids
        : new NestedTreeUtils.UoiList(ids);
    // Keys are uoi strings in getTeamsId form; a uoi with no original is never reported as an
    // orphan.
    Map<String, TeamsIdentifier> uoiToOriginal = LinkMatrixStorageManager.getInstance().getOriginalUoiIdMap(uois, context);
    List<TeamsIdentifier> originals = new ArrayList<TeamsIdentifier>();
    for (TeamsIdentifier original : uoiToOriginal.values()) {
      // Duplicates are removed, so each original's links are fetched once even when several uois
      // share it.
      if (original != null && !originals.contains(original)) {
        originals.add(original);
      }
    }
    if (originals.isEmpty()) {
      return orphans;
    }
    List<LinkMatrixEntity> links = LinkMatrixStorageManager.getInstance().getLinksForChildIds(
        new NestedTreeUtils.OriginalUoiList(originals, uoiToOriginal), childType, session, context);
    Map<String, List<LinkMatrixEntity>> linksByChild = new HashMap<String, List<LinkMatrixEntity>>();
    for (LinkMatrixEntity link : links) {
      String childId = link.getNode().getChildId().asString();
      List<LinkMatrixEntity> childLinks = linksByChild.get(childId);
      if (childLinks == null) {
        childLinks = new ArrayList<LinkMatrixEntity>();
        linksByChild.put(childId, childLinks);
      }
      childLinks.add(link);
    }
    for (TeamsIdentifier id : uois) {
      TeamsIdentifier original = uoiToOriginal.get(id.getTeamsId());
      // For example, an original with two links, one in a detached tree and one not, is not an
      // orphan, and an original with no links at all is not one either.
      if (original != null && allDetached(linksByChild.get(original.asString()))) {
        orphans.add(id);
      }
    }
    return orphans;
  }

  /** True when there are links and every one lies in a detached tree. */
  private static boolean allDetached(List<LinkMatrixEntity> links) {
    if (links == null || links.isEmpty()) {
      return false;
    }
    for (LinkMatrixEntity link : links) {
      // A link without a tree descriptor counts as attached, which makes the whole node not
      // orphaned.
      if (link.getNode().getTreeDescriptor() == null || !link.getNode().getTreeDescriptor().isDetached()) {
        return false;
      }
    }
    return true;
  }
}
