/*
 * Serializable bean for one sentiment in a video: a Long id, a name, a seen-duration ratio kept as
 * text and a list of Appearance entries. VideoInsights holds a list of these.
 */
package com.weldero.mediaanalysis.video;

import java.io.Serializable;
import java.util.List;

/**
 * VideoSentimentsInfo value type of the mediaanalysis.video area, carried between the server and its clients.
 */
public class VideoSentimentsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long, so an unset id reads null.
	 */
	private Long id;
	private String name;
	/**
	 * A String, so it must be parsed before any arithmetic.
	 */
	private String seenDurationRatio;
	private List<Appearance> appearances;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSeenDurationRatio() {
		return seenDurationRatio;
	}

	public void setSeenDurationRatio(String seenDurationRatio) {
		this.seenDurationRatio = seenDurationRatio;
	}

	public List<Appearance> getAppearances() {
		return appearances;
	}

	public void setAppearances(List<Appearance> appearances) {
		this.appearances = appearances;
	}


}
