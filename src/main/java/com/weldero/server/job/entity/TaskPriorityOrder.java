/*
 * Criteria ordering that ranks rows by priority value rather than by name, writing a CASE that
 * maps each TaskPriority name in the priority column to its getValue number. Any other value, null
 * included, ranks 4.
 */
package com.weldero.server.job.entity;

import com.weldero.job.task.TaskPriority;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Order;

public class TaskPriorityOrder extends Order {

	private static final long serialVersionUID = 1L;
	
	private String sortOrder = "desc";         
					         
	public TaskPriorityOrder(String sortOrder) {
		// The property name is empty because toSqlString below builds the whole SQL.
		super("", true);
		// only a fixed direction keyword goes into the SQL
		this.sortOrder = "asc".equalsIgnoreCase(sortOrder) ? "asc" : "desc";
	}

	/**
	 * The CASE tests the unqualified priority column, so the query must have only one column by
	 * that name.
	 */
	@Override
	public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery)
			throws HibernateException {
		
		StringBuffer order = new StringBuffer();
		TaskPriority[] taskPriorities = TaskPriority.values();
		
		order.append("CASE ");
		for(TaskPriority taskPriority :  taskPriorities) {
		order.append(" WHEN priority='"+taskPriority.name()+"' THEN "+ taskPriority.getValue());
		}
		order.append(" ELSE 4");
		order.append(" END "+sortOrder);
	
		return order.toString();
	}
}
