package com.weldero.mediamanager.scheduler;

import java.io.Serializable;

/**
 * ContentTypeTransformerMapWrapper value type of the mediamanager.scheduler area, carried between the server and its clients.
 */
public class ContentTypeTransformerMapWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
}
