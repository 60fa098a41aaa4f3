/*
 * Decides whether the caller may manage the security policies on a set of top nodes and, down to a
 * given depth, on their descendants. It answers true only when every checked node that has
 * assigned policies has at least one of them among the policies the member may edit. executeTask
 * first builds the set of editable policy ids, then translates the top uois to original ids and
 * maps each original to its first container link, which tells assets from containers. Top nodes
 * are checked directly. Only when all of them pass and depth is non-zero does each container top
 * node get a CheckPermissions scan, which walks its descendants in batches.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.security.entity.SecurityPolicyEntity;
import com.eldanex.server.security.entity.SecurityPolicyEntityStorageManager;
import com.eldanex.server.security.task.RetrieveMemberEditableSecurityPoliciesTask;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class CheckAssignablePoliciesTask extends TeamsTask<Boolean> {

  /**
   * Uois as the caller gave them; assigned policies are looked up by these, while links are found
   * through their original ids.
   */
  private List<TeamsIdentifier> topNodes;
  /**
   * Zero skips the descendant scan entirely; any other value is handed to the batch walker as its
   * depth limit.
   */
  private int depth;
  private ChildType type;
  /**
   * Applied both when translating uois to originals and back and as the filter of the descendant
   * scan.
   */
  private ChildFilter filter;

  public CheckAssignablePoliciesTask(List<TeamsIdentifier> topNodes, int depth, ChildType type, ChildFilter filter) {
    this.topNodes = topNodes;
    this.depth = depth;
    this.type = type;
    this.filter = filter;
  }

  @Override
  protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    // Starts true, so an empty topNodes list, or one whose nodes have no assigned policies, yields
    // true.
    boolean result = true;

    TaskResult res = new RetrieveMemberEditableSecurityPoliciesTask().execute(request, session);
    SecurityPolicy[] memberEditablePolicies = (SecurityPolicy[]) res.getResultObject();

    // Only the ids matter: a node passes when any one of its assigned policies has an id in this
    // set.
    Set<TeamsNumberIdentifier> permSet = new HashSet<TeamsNumberIdentifier>(memberEditablePolicies.length);
    for (SecurityPolicy p : memberEditablePolicies) {
      permSet.add(p.getId());
    }
    TranslateUoisTask.UoiToOriginal toO = new TranslateUoisTask.UoiToOriginal(new NestedTreeUtils.UoiList(topNodes), filter);
    NestedTreeUtils.OriginalUoiList ids = toO.execute(request, session).getResultObject();

    StorageContext context = request.getStorageContext();

    //maps the original ids to their links
    List<LinkMatrixEntity> containersLinks = LinkMatrixSubtreeStorageManager.getInstance().getFirstLinkContainersLinks(ids, context);
    Map<TeamsIdentifier, LinkMatrixEntity> originalToLink = new HashMap<TeamsIdentifier, LinkMatrixEntity>();
    for (LinkMatrixEntity lm : containersLinks) {
      originalToLink.put(lm.getId().getChildId(), lm);
    }

    //first, get the top nodes that have to be checked, uois
    List<TeamsIdentifier> checkNeeded = new ArrayList<TeamsIdentifier>();
    // Top nodes whose uoi has no original id after filtering are dropped here and never checked.
    for (TeamsIdentifier id : topNodes) {
      TeamsIdentifier originalId = ids.getOriginalId(id.asString());
      if (originalId != null) {
        //a missing link or an asset link is checked as an asset, otherwise as a container
        LinkMatrixEntity lm = originalToLink.get(originalId);

        // For example, with type CONTAINERS a top node whose link is an asset is left out, while
        // with type ASSETS a node with no container link at all is still checked, as an asset.
        if ((type == ChildType.ASSETS || type == ChildType.ASSETS_AND_CONTAINERS) && (lm == null || lm.getNode().isAsset())) {
          checkNeeded.add(id);
        } else if ((type == ChildType.CONTAINERS || type == ChildType.ASSETS_AND_CONTAINERS) && lm != null && !lm.getNode().isAsset()) {
          checkNeeded.add(id);
        }
      }   
    }

    if (!checkNeeded.isEmpty()) {
      TeamsIdentifier[] entityIds = checkNeeded.toArray(new TeamsIdentifier[checkNeeded.size()]);
      TeamsIdMap aPolicies = SecurityPolicyEntityStorageManager.getInstance().retrieveAssignedPoliciesForEntities(entityIds, session, request.getStorageContext());

      for (TeamsIdentifier id : checkNeeded) {
        List<SecurityPolicyEntity> securityPolicyEntityList = (List<SecurityPolicyEntity>) aPolicies.getAssociatedObjectForTeamsId(id);
        // A node with no assigned policy list does not fail the check; it is skipped.
        if (securityPolicyEntityList == null) {
          continue;
        }

        boolean covered = false;
        for (SecurityPolicyEntity p : securityPolicyEntityList) {
          if (permSet.contains(p.getSecurityPolicy().getId())) {
            covered = true;
            break;
          }
        }
        // One uncovered top node decides the answer, so the loop ends there and the descendant
        // scan below is not run.
        if (!covered) {
          result = false;
          break;
        }
      }

      //descendants are checked only if the top nodes passed and depth is not 0
      if (result && depth != 0) {
        for (TeamsIdentifier id : checkNeeded) {
          TeamsIdentifier originalId = ids.getOriginalId(id.asString());
          LinkMatrixEntity lm = originalToLink.get(originalId);
          // Assets and nodes without a link have no subtree to walk.
          if (lm == null || lm.getNode().isAsset()) {
            continue;
          } else {
            CheckPermissions cp = new CheckPermissions(lm, depth, type, permSet, request, session);
            // The scrolling query runs on the Hibernate session of the request's storage context.
            Boolean checkResult = cp.handleAllDescendants(context.getHibernateSession(), session, filter);
            boolean covered = checkResult;
            if (!covered) {
              result = false;
              break;
            }
          }
        }
      }
    }

    return ContainerUtils.createTaskResult(result);
  }

  @Override
  protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
    super.assertParameterNotNull("topNodes", topNodes);
    super.assertParameterNotNull("type", type);
  }

  /**
   * Walks one container's descendants and collects their original ids by type into candidats. Each
   * batch is translated to uois, and their assigned policies are checked against the assignable
   * set; getResult reports false once any batch finds an uncovered node.
   */
  private class CheckPermissions extends HierarchyBatchableProccessor<Boolean> {
    private LinkMatrix parent;
    private ChildType type;

    /**
     * Once set to false it is never set back, so a later batch that passes cannot undo a failure.
     */
    private boolean result = true;
    private Set<TeamsNumberIdentifier> assignable;
    private TaskRequest request;
    private SecuritySession session;
    private Set<TeamsIdentifier> candidats = new HashSet<TeamsIdentifier>();

    public CheckPermissions(LinkMatrixEntity parent, int depth, ChildType type, Set<TeamsNumberIdentifier> assignable, TaskRequest request, SecuritySession session) {
      super(DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE, depth, parent);
      this.parent = parent.getNode();
      this.request = request;
      this.session = session;
      this.type = type;
      this.assignable = assignable;
    }

    @Override
    protected long getBatchSize() {
      // Reports how many distinct candidates are pending; the set collapses repeated child ids.
      return candidats.size();
    }

    @Override
    protected boolean isSkipNode(LinkMatrixEntity node) {
      // Only type CONTAINERS skips asset nodes. With type ASSETS, containers are not skipped;
      // processEntity merely leaves them out of the candidates.
      return (type == ChildType.CONTAINERS && node.getNode().isAsset());
    }

    @Override
    protected void processBatch() throws BaseTeamsException {
      // Policies are fetched and looked up by the translated uois.
      NestedTreeUtils.UoiList ids = new TranslateUoisTask.OriginalToUoi(new NestedTreeUtils.OriginalUoiList(candidats), filter).execute(request, session).getResultObject();
      TeamsIdentifier[] entityIds = ids.toArray(new TeamsIdentifier[ids.size()]);
      TeamsIdMap aPolicies = SecurityPolicyEntityStorageManager.getInstance().retrieveAssignedPoliciesForEntities(entityIds, session, request.getStorageContext());
      for (TeamsIdentifier uoiId : ids) {
            List<SecurityPolicyEntity> securityPolicyEntityList = (List<SecurityPolicyEntity>) aPolicies.getAssociatedObjectForTeamsId(uoiId);
            if (securityPolicyEntityList == null) {
              continue;
            }
            boolean covered = false;
            for (SecurityPolicyEntity p : securityPolicyEntityList) {
              if (assignable.contains(p.getSecurityPolicy().getId())) {
                covered = true;
                break;
              }
            }
            // Marks the failure and sets the stop flag; the rest of this batch is still examined,
            // but it cannot turn result back to true.
            if (!covered) {
              setStopFlag();
              result = false;
            }
      }
      //reset for the next batch
      candidats.clear();
    }

    @Override
    protected void processEntity(LinkMatrixEntity node, LinkMatrixEntity parent) {
      if (type == ChildType.ASSETS_AND_CONTAINERS ||
          (type == ChildType.CONTAINERS && !node.getNode().isAsset()) ||
          (type == ChildType.ASSETS && node.getNode().isAsset())) {
        candidats.add(node.getNode().getChildId());
      }
    }

    @Override
    protected Boolean getResult() {
      return result;
    }

    @Override
    protected ScrollableResults getScrollableResults(Session session) {
      // The query always returns both kinds of descendant; filtering by type happens in isSkipNode
      // and processEntity.
      return LinkMatrixSubtreeStorageManager.getInstance().getAllDescendants(parent, true, ChildType.ASSETS_AND_CONTAINERS, session);
    }
  }
}
