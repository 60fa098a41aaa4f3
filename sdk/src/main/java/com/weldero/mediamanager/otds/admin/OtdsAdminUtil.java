package com.weldero.mediamanager.otds.admin;

import java.io.Serializable;

/**
 * OtdsAdminUtil value type of the mediamanager.otds.admin area, carried between the server and its clients.
 */
public class OtdsAdminUtil implements Serializable {

	private static final long serialVersionUID = 1L;
}
