/*
 * Exposes container link-matrix queries as a clustered stateless session bean with local and
 * remote views, bound to a data source and JMS resources. Most methods build a task from their
 * arguments and run it through the inherited executeTask with the caller's SecuritySession,
 * returning the task's result object. calculateAncestors instead computes the path directly
 * through NestedTreeUtils, with no session or task. The bean holds no state of its own, so each
 * call is independent.
 */
package com.eldanex.server.container.integration.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedIntervalData;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.container.integration.interfaces.LinkMatrixService;
import com.eldanex.container.integration.interfaces.LinkMatrixServiceLocal;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.container.integration.tasks.FindContainersTask;
import com.eldanex.server.container.integration.tasks.GetMatrixCountForChildTask;
import com.eldanex.server.container.integration.tasks.GetMatrixCountForParentTask;
import com.eldanex.server.container.integration.tasks.GetMatrixesForChildTask;
import com.eldanex.server.container.integration.tasks.GetMatrixesforParentTask;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.jboss.ejb3.annotation.Clustered;

@Stateless
@Local(LinkMatrixServiceLocal.class)
@Remote({LinkMatrixService.class})
@Resources({
	@Resource(type=DataSource.class, name="jdbc/teamsdb", mappedName="java:/jdbc/teamsdb"),
	@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
	@Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName="java:global/jms/TEAMS/events")
})
@Clustered
public class LinkMatrixBean extends TeamsSessionBean {

	public long getMatrixCountForChild(TeamsIdentifier id,SecuritySession session) throws BaseTeamsException {
		GetMatrixCountForChildTask task = new GetMatrixCountForChildTask(id);
		// The counting task yields a Long, which is unboxed here; a container that cannot be found
		// surfaces as the BaseTeamsException thrown inside the task.
		return super.executeTask(task, session).getResultObject().longValue();
	}

	public long getMatrixCountForParent(TeamsIdentifier id,SecuritySession session) throws BaseTeamsException {
		GetMatrixCountForParentTask task = new GetMatrixCountForParentTask(id);
		return super.executeTask(task, session).getResultObject().longValue();
	}

	public List<LinkMatrix> getMatrixesForChild(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException {
		GetMatrixesForChildTask task = new GetMatrixesForChildTask(id);
		return super.executeTask(task, session).getResultObject();
	}

	// start and count are passed unchanged to the task, which hands them to the storage layer to
	// page the parent's child links.
	public List<LinkMatrix> getMatrixesForParent(TeamsIdentifier id, int start, int count,SecuritySession session) throws BaseTeamsException {
		GetMatrixesforParentTask task = new GetMatrixesforParentTask(id, start, count);
		return super.executeTask(task, session).getResultObject();
	}

	// Pure computation on the given interval data; no security session or storage access is
	// involved.
	public List<NestedIntervalData> calculateAncestors(NestedIntervalData matrix) throws BaseTeamsException {
		return NestedTreeUtils.getPath(matrix);
	}

	// Returns one asset id per entry of data, in the same order, as assembled by
	// FindContainersTask.
	public List<AssetIdentifier> getContainers(TreeDescriptor treeId, List<NestedIntervalData> data, SecuritySession session) throws BaseTeamsException {
		FindContainersTask task = new FindContainersTask(treeId, data);
		return super.executeTask(task, session).getResultObject();
	}
}
