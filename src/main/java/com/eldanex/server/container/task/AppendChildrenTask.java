/*
 * Creates InsertChildrenTask instances whose position argument is always ContainerPosition.LAST,
 * so every append goes through the same insertion logic as any other positioned insert. Each
 * constructor passes the child ids and parent id through unchanged. The variants differ only in
 * whether a menu action or a flag for suppressing the indexer queue update is also forwarded to
 * the matching superclass constructor.
 */
package com.eldanex.server.container.task;

import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPosition;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;

public class AppendChildrenTask extends InsertChildrenTask {
    /** Create a new AppendChildrenTask. */
    public AppendChildrenTask(NestedTreeUtils.UoiList childIds,
                                    TeamsIdentifier parentContainerId) {
        super(childIds, parentContainerId, ContainerPosition.LAST);
    }

    /** Create a new AppendChildrenTask. */
    public AppendChildrenTask(NestedTreeUtils.UoiList childIds,
                              TeamsIdentifier parentContainerId, ContainerConstants.MenuAction menuAction) {
        super(childIds, parentContainerId, ContainerPosition.LAST, menuAction);
    }

    /** Create a new AppendChildrenTask. */
    public AppendChildrenTask(NestedTreeUtils.UoiList childIds,
                                    TeamsIdentifier parentContainerId, boolean suppressIndexerQueueUpdate) {
        super(childIds, parentContainerId, ContainerPosition.LAST,
                suppressIndexerQueueUpdate);
    }

}
