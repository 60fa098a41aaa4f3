package com.weldero.mediamanager.sockets;

import java.io.Serializable;

/**
 * Web socket notification of no particular category.
 */
public class GenericNotification extends Notification {

	private static final long serialVersionUID = 1L;
}
