/*
 * Serializable bean for one face found in a video: a thumbnail as ContentInfo, a Long id, name,
 * title, description, Appearance entries and a seen-duration ratio kept as text. VideoInsights
 * holds a list of these.
 */
package com.weldero.mediaanalysis.video;

import com.eldanex.content.ContentInfo;
import java.io.Serializable;
import java.util.List;

/**
 * VideoFaceInfo value type of the mediaanalysis.video area, carried between the server and its clients.
 */
public class VideoFaceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A ContentInfo reference rather than image bytes; it is null until set.
	 */
	private ContentInfo thumbnailInfo;
	/**
	 * Boxed Long, null until set.
	 */
	private Long id;
	private String name;
	private String title;
	private String description;
	/**
	 * The getter hands back this same list object, so a caller's edits change the bean.
	 */
	private List<Appearance> appearances;
	/**
	 * A String, like the matching field in VideoBrandInfo and VideoSentimentsInfo, so it needs
	 * parsing before use as a number.
	 */
	private String seenDurationRatio;

	public ContentInfo getThumbnailInfo() {
		return thumbnailInfo;
	}

	public void setThumbnailInfo(ContentInfo thumbnailInfo) {
		this.thumbnailInfo = thumbnailInfo;
	}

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Appearance> getAppearances() {
		return appearances;
	}

	public void setAppearances(List<Appearance> appearances) {
		this.appearances = appearances;
	}

	public String getSeenDurationRatio() {
		return seenDurationRatio;
	}

	public void setSeenDurationRatio(String seenDurationRatio) {
		this.seenDurationRatio = seenDurationRatio;
	}


}
