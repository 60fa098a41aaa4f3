package com.weldero.mediamanager.otds;

import java.io.Serializable;

/**
 * OtdsServices value type of the mediamanager.otds area, carried between the server and its clients.
 */
public class OtdsServices implements Serializable {

	private static final long serialVersionUID = 1L;


}
