/*
 * Gives clients one shared facade over the remote ManagedDirectoryService. Each public method
 * fetches the bean through getService and forwards its arguments unchanged, returning whatever the
 * bean returns. No bean reference is kept between calls, so every call does its own JNDI lookup.
 */
package com.eldanex.manageddirectory.services;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetIdentifierArray;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecuritySession;
import java.util.List;
import org.jdom.Document;

/**
 * Client facade of the managed directory service: looks the bean up through JNDI and calls it.
 */
public class ManagedDirectoryServices {

	/**
	 * Created lazily by getInstance. The class holds no other state, so the shared instance
	 * carries nothing from one call to the next.
	 */
	private static ManagedDirectoryServices instance;

	private ManagedDirectoryServices() {
	}

	/** Returns the facade. */
	public static synchronized ManagedDirectoryServices getInstance() {
		// Because the method is synchronized, the null check and the creation happen as one step,
		// so concurrent first callers all receive a single instance.
		if (instance == null)
			instance = new ManagedDirectoryServices();
		return instance;
	}

	private ManagedDirectoryService getService() throws BaseTeamsException {
		// Called afresh by each public method rather than stored in a field.
		return EjbJndiUtil.lookupRemote("ManagedDirectoryBean", ManagedDirectoryService.class);
	}

	/** Calls retrieveManagedDirectory on the server. */
	public ManagedDirectory retrieveManagedDirectory( TeamsIdentifier managedDirectoryId, SecuritySession securitySession) throws BaseTeamsException {
		return getService().retrieveManagedDirectory(managedDirectoryId, securitySession);
	}

	/** Calls updateManagedDirectory on the server. */
	public void updateManagedDirectory( ManagedDirectory managedDirectory, SecuritySession securityToken) throws BaseTeamsException {
		getService().updateManagedDirectory(managedDirectory, securityToken);
	}

	/** Calls retrieveManagedDirectoryByJobId on the server. */
	public ManagedDirectory retrieveManagedDirectoryByJobId( Long jobId, SecuritySession securitySession) throws BaseTeamsException {
		return getService().retrieveManagedDirectoryByJobId(jobId, securitySession);
	}

}
