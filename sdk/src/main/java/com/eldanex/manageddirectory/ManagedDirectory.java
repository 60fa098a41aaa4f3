package com.eldanex.manageddirectory;

import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Calendar;

/**
 * A managed directory: a working directory under a named location, created for a job (export, staging, transfer) and cleaned up after it expires.
 */
public class ManagedDirectory implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier managedDirectoryId;
	private String namedLocation;
	private String pathRelativeToNamedLocation;
	private String directoryName;
	private String fullyQualifiedPath;
	private Calendar expiration;
	private Long jobId;
	private ProcessInstanceId processInstanceId;
	private boolean contentStaged;
	private boolean downloadable;
	private boolean downloaded;
	private boolean contentCleanup;
	private String contentZipName;
	private String transferScheme;
	private String transferFilePointer;

	/** Returns the managedDirectoryId. */
	public TeamsIdentifier getManagedDirectoryId() {
		return managedDirectoryId;
	}

	/** Sets the managedDirectoryId. */
	public void setManagedDirectoryId(TeamsIdentifier managedDirectoryId) {
		this.managedDirectoryId = managedDirectoryId;
	}

	/** Returns the namedLocation. */
	public String getNamedLocation() {
		return namedLocation;
	}

	/** Sets the namedLocation. */
	public void setNamedLocation(String namedLocation) {
		this.namedLocation = namedLocation;
	}

	/** Returns the pathRelativeToNamedLocation. */
	public String getPathRelativeToNamedLocation() {
		return pathRelativeToNamedLocation;
	}

	/** Sets the pathRelativeToNamedLocation. */
	public void setPathRelativeToNamedLocation(String pathRelativeToNamedLocation) {
		this.pathRelativeToNamedLocation = pathRelativeToNamedLocation;
	}

	/** Returns the directoryName. */
	public String getDirectoryName() {
		return directoryName;
	}

	/** Sets the directoryName. */
	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}

	/** Returns the fullyQualifiedPath. */
	public String getFullyQualifiedPath() {
		return fullyQualifiedPath;
	}

	/** Sets the fullyQualifiedPath. */
	public void setFullyQualifiedPath(String fullyQualifiedPath) {
		this.fullyQualifiedPath = fullyQualifiedPath;
	}

	/** Returns the expiration. */
	public Calendar getExpiration() {
		return expiration;
	}

	/** Sets the expiration. */
	public void setExpiration(Calendar expiration) {
		this.expiration = expiration;
	}

	/** Returns the jobId. */
	public Long getJobId() {
		return jobId;
	}

	/** Sets the jobId. */
	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	/** Returns the processInstanceId. */
	public ProcessInstanceId getProcessInstanceId() {
		return processInstanceId;
	}

	/** Sets the processInstanceId. */
	public void setProcessInstanceId(ProcessInstanceId processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	/** Returns the contentStaged. */
	public boolean isContentStaged() {
		return contentStaged;
	}

	/** Sets the contentStaged. */
	public void setContentStaged(boolean contentStaged) {
		this.contentStaged = contentStaged;
	}

	/** Returns the downloadable. */
	public boolean isDownloadable() {
		return downloadable;
	}

	/** Sets the downloadable. */
	public void setDownloadable(boolean downloadable) {
		this.downloadable = downloadable;
	}

	/** Returns the downloaded. */
	public boolean isDownloaded() {
		return downloaded;
	}

	/** Sets the downloaded. */
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	/** Returns the contentCleanup. */
	public boolean isContentCleanup() {
		return contentCleanup;
	}

	/** Sets the contentCleanup. */
	public void setContentCleanup(boolean contentCleanup) {
		this.contentCleanup = contentCleanup;
	}

	/** Returns the contentZipName. */
	public String getContentZipName() {
		return contentZipName;
	}

	/** Sets the contentZipName. */
	public void setContentZipName(String contentZipName) {
		this.contentZipName = contentZipName;
	}

	/** Returns the transferScheme. */
	public String getTransferScheme() {
		return transferScheme;
	}

	/** Sets the transferScheme. */
	public void setTransferScheme(String transferScheme) {
		this.transferScheme = transferScheme;
	}

	/** Returns the transferFilePointer. */
	public String getTransferFilePointer() {
		return transferFilePointer;
	}

	/** Sets the transferFilePointer. */
	public void setTransferFilePointer(String transferFilePointer) {
		this.transferFilePointer = transferFilePointer;
	}

public ManagedDirectory() {
}

/** A directory of the given name under the given path of a named location. */
public ManagedDirectory(String namedLocation, String pathRelativeToNamedLocation, String directoryName) {
	this.namedLocation = namedLocation;
	this.pathRelativeToNamedLocation = pathRelativeToNamedLocation;
	this.directoryName = directoryName;
}
	private UserIdentifier userId;

	/** Returns the user the directory belongs to. */
	public UserIdentifier getUserId() {
		return userId;
	}

	/** Sets the user the directory belongs to. */
	public void setUserId(UserIdentifier userId) {
		this.userId = userId;
	}
}
