package com.weldero.mediamanager.amazon;

import java.io.Serializable;

/**
 * S3ClientPool value type of the mediamanager.amazon area, carried between the server and its clients.
 */
public class S3ClientPool implements Serializable {

	private static final long serialVersionUID = 1L;
}
