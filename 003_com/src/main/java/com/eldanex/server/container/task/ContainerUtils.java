package com.eldanex.server.container.task;

import com.eldanex.container.LinkMatrix;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.LinkMatrixEntity;

import java.util.ArrayList;
import java.util.List;

public class ContainerUtils {
  /**
   * Returns the teams id string of each identifier, in the same order as the input.
   */
  public static List<String> toStringList(List<? extends TeamsIdentifier> children) {
    List<String> idList = new ArrayList<String>(children.size());
    for (TeamsIdentifier id : children) {
      idList.add(id.getTeamsId());
    }
    return idList;
  }


  /**
   * Unwraps each entity to its LinkMatrix node, one per entity and in order.
   */
  public static List<LinkMatrix> extractTransferObjects(List<LinkMatrixEntity> entities) {
    List<LinkMatrix> result = new ArrayList<LinkMatrix>(entities.size());
    for (LinkMatrixEntity e : entities) {
      result.add(e.getNode());
    }
    return result;
  }

  /**
   * Wraps any value, including false or null, as the task's result object.
   */
  public static <A> TaskResult<A> createTaskResult(A result) {
    TaskResult<A> r = new TaskResult<A>();
    r.setResultObject(result);
    return r;
  }

  /**
   * Each Long is wrapped in order; a null element is passed straight to the constructor.
   */
  public static List<TeamsNumberIdentifier> convertToTeamsNumberIdentifierList(List<Long> idList) {
    List<TeamsNumberIdentifier> list = new ArrayList<TeamsNumberIdentifier>();
    for (Long id : idList) {
      list.add(new TeamsNumberIdentifier(id));
    }
    return list;
  }
}
