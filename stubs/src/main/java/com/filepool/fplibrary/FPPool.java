// Stand-in for the EMC Centera SDK (com.filepool.fplibrary, FPLibrary.jar), which no public registry serves.
package com.filepool.fplibrary;

import java.io.File;

/**
 * A connection to a Centera pool. In this stand-in the pool address names a local directory (the
 * part before any '?' or ','), which must exist; each clip is kept there as one file named by its id.
 */
public class FPPool
{
	private final File directory;

	private final String address;

	private boolean closed;

	/** Opens the pool at the address. */
	public FPPool(String address) throws FPLibraryException
	{
		if (address == null || address.trim().length() == 0)
			throw new FPLibraryException(FPLibraryException.FP_NO_POOL_ERR, "No pool address given");
		String path = address.trim().split("[?,]")[0];
		this.directory = new File(path);
		this.address = address;
		if (!directory.isDirectory())
			throw new FPLibraryException(FPLibraryException.FP_NO_POOL_ERR, "Pool not reachable at " + address);
	}

	File getDirectory() throws FPLibraryException
	{
		if (closed)
			throw new FPLibraryException(FPLibraryException.FP_WRONG_REFERENCE_ERR, "Pool " + address + " is closed");
		return directory;
	}

	/** Information about the cluster behind the pool. */
	public PoolInfo getPoolInfo() throws FPLibraryException
	{
		return new PoolInfo(getDirectory().getAbsolutePath());
	}

	public void Close() throws FPLibraryException
	{
		closed = true;
	}

	/** Identity of the cluster that serves a pool. */
	public static class PoolInfo
	{
		private final String clusterId;

		PoolInfo(String clusterId)
		{
			this.clusterId = clusterId;
		}

		public String getClusterID()
		{
			return clusterId;
		}

		public String getClusterName()
		{
			return "local:" + clusterId;
		}

		public String getVersion()
		{
			return "stand-in";
		}
	}
}
