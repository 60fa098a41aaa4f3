package com.eldanex.container.admin;

import java.io.Serializable;

/**
 * Constants of the container type administration.
 */
public class ContainerTypeAdminConstants implements Serializable {

	private static final long serialVersionUID = 1L;

/** The two images of a container type. */
public enum ThumbnailSize {
	THUMBNAIL, PREVIEW
}
}
