/*
 * Provides a template for walking a Hibernate scrollable query one row at a time.
 * handleAllDescendants may enable a session filter keyed on the current user's id. It then asks
 * the subclass for the results and feeds each row's first column to handle until the rows run out
 * or stopIteration asks to stop. After that it calls endHandling and returns getResult. The
 * results are closed in a finally block even when a step throws.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.security.SecuritySession;

import org.hibernate.Filter;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public abstract class ScrollableResultSetHandler<Entity, Result> {
	protected abstract ScrollableResults getScrollableResults(Session session) throws BaseTeamsException;
	protected abstract Result getResult();
	protected abstract void handle(Entity entity, Session session) throws BaseTeamsException;
	protected void endHandling(Session session) throws BaseTeamsException {}
	protected boolean stopIteration() {
		return false;
	}
	
	public Result handleAllDescendants(Session session, SecuritySession secSession, ContainerConstants.ChildFilter childFilter) throws BaseTeamsException {
		Filter filter = null;
		ScrollableResults entities = null;
		try {
			// With NONE, no filter is enabled and the query sees rows unfiltered.
			if (childFilter != ContainerConstants.ChildFilter.NONE) {
				filter = session.enableFilter(childFilter.getFilterName());
				filter.setParameter(childFilter.getParamName(), secSession.getUserId().getTeamsId());
			}
			entities = getScrollableResults(session);
			
			while (entities.next()) {
				@SuppressWarnings("unchecked")
				Entity child = (Entity) entities.get(0);
				handle(child, session);
				// The check runs after handle, so the row that triggers the stop has already been
				// handled.
				if (stopIteration()) {
					break;
				}
			}
			endHandling(session);
			
			if (filter != null) {
				session.disableFilter(childFilter.getFilterName());
			}
		} finally {
			if (entities != null) {
				entities.close();
			}
		}
		
		return getResult();
	}
	

}
