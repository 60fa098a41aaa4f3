/*
 * A Notification whose constructor fixes the category at ASSIGNMENTS; TYPE names four assignment
 * events, while eventType itself remains a free string.
 */
package com.weldero.mediamanager.sockets;

import java.io.Serializable;

/**
 * Web socket notification of the assignments category.
 */
public class AssignmentNotification extends Notification {

	private static final long serialVersionUID = 1L;

	public AssignmentNotification() {
		setCategory(CATEGORY.ASSIGNMENTS);
	}

	public enum TYPE {
		ASSIGNMENT_COMPLETED, ASSIGNMENT_CREATED, ASSIGNMENT_REASSIGNED, ASSIGNMENT_UPDATED
	}
}
