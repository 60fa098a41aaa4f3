package com.eldanex.server.tools.bulkpurge;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.admin.services.AssetAdminServices;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.services.AuthenticationServices;
import com.eldanex.video.services.VideoServices;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command line utility that purges the assets in the recycle bin from the
 * database.
 * 
 * BulkPurge provides below options.
 * 
 * -user ( admin username for login) -password (password for login)
 * 
 * -count ( total number of assets to be processed, optional)
 * 
 * Assets that fail to purge are processed once more; assets that still fail
 * are logged.
 */
public class BulkPurge
{
	
	/**
	 * Log
	 */
	private static final Log log = LogFactory.getLog(BulkPurge.class);

	/**
	 * Upper bound on the size of each purge batch. For example, 120 assets are purged as batches
	 * of 50, 50 and 20.
	 */
	private static final int PURGE_ASSET_INTERNAL_PROCESS_COUNT = 50;

	
	/**
	 * Purge the trashcan items.
	 * 
	 * @param user OTMM Admin user name used to log into the system.
	 * @param password  OTMM Admin password used to log into the system.
	 * @param transactionCount Total items to process in this run (optional)
	 * @throws BaseTeamsException In case of any errors.
	 */
	public void process(String user, String password, Integer transactionCount)	throws BaseTeamsException
	{
		SecuritySession session = null;
		List<AssetIdentifier> assetIdList = null;
		List<AssetIdentifier> failureAssets = null;
		List<AssetIdentifier> reProcessedfailureAssets = null;		

		try
		{
			log.debug("Logging in...");
			session = AuthenticationServices.getInstance().login(user, password);

			if (session.isSystemAdministrator())
			{
				// The returned list is null when the recycle bin is empty, and it holds only
				// assets that passed the unlock and lock steps.
				assetIdList = retrieveAssetsIdsForPurge(transactionCount, session);
				
				if (assetIdList != null && assetIdList.size() > 0)
				{
					failureAssets = processPurgeAssets(assetIdList, session);
					// The returned list is null when no batch reported failures, so a retry only
					// happens when at least one asset failed.
					if (failureAssets != null)
					{
						log.debug("Failed Purging Assets are processing again");
						reProcessedfailureAssets = processPurgeAssets(failureAssets, session);
					}
					// Only the retry result decides success. If the first pass had no failures
					// this list stays null and success is logged.
					if (reProcessedfailureAssets != null && reProcessedfailureAssets.size() > 0)
					{
						log.debug("Some of the assets are still failing.." + reProcessedfailureAssets);
					}					
					else {
						log.info("Assets delete was successful");
					}
				}
				else{
					log.info("There are no assets left to purge in recycle bin");
				}
			}
			else
			{
				// A non-administrator session is not used for any lookup or purge. It is still
				// logged out in the finally block.
				log.error("Only Administrator has the right to run this utility. Please use the admin credentials to run this utility.....");
			}
		}
		catch (BaseTeamsException e)
		{
			log.error("Exception while purging assets ", e);
		}
		finally
		{
			// logout
			try
			{
				// Runs on every path, including when login threw and the session is still null.
				// Any failure here is only logged so it cannot hide the earlier outcome.
				AuthenticationServices.getInstance().logout(session);
			}
			catch (Exception e)
			{
				log.error("Exception occured during logout ", e);
			}
		}
	}
	
	/**
	 * Retrieve the assets identifiers from recycle bin for processing purge.
	 * 
	 * Assets locked by a user other than the session user are unlocked, and
	 * assets that are not locked are then locked by the session user before
	 * purging. Assets that fail to be unlocked or locked are excluded.
	 *
	 * @param transactionCount
	 *            Total assets to purge in one run (Optional)
	 * @param session
	 *            OTMM session to neccesary to look up deleted assets and perform
	 *            purge.
	 * @return assetIdList list of assets that have to be deleted
	 * @throws BaseTeamsException
	 *             In case of any errors.
	 */

	private List<AssetIdentifier> retrieveAssetsIdsForPurge(Integer transactionCount, SecuritySession session) throws BaseTeamsException
	{
		Asset[] assets = AssetAdminServices.getInstance().retrieveDeletedAssets(session);

		if (assets != null && assets.length > 0)
		{
			int assetIdSize = assets.length;

			// A count smaller than the recycle bin keeps only the first transactionCount assets,
			// in the order returned. For example, 500 deleted assets with count 100 gives 100.
			if (transactionCount != null && assetIdSize > transactionCount)
			{
				assetIdSize = transactionCount;
			}

			List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>(assetIdSize);
			// Keeps track of what assets we need to unlock before we can purge
			// them
			List<AssetIdentifier> unlockAssetIdsList = null;
			List<AssetIdentifier> needsLockedIdList = null;

			for (int i = 0; i < assetIdSize; i++)
			{
				assetIdList.add(assets[i].getAssetId());
				// If they're already locked and by someone other than the
				// session user, we need to unlock them
				if (assets[i].isLocked())
				{
					// Assets already locked by the session user need neither an unlock nor a lock,
					// so they go straight to purge.
					if(!session.getUserId().equals(assets[i].getAssetLockStateUserId())){
						if (unlockAssetIdsList == null)
							unlockAssetIdsList = new ArrayList<AssetIdentifier>();
						unlockAssetIdsList.add(assets[i].getAssetId());

						log.debug("Added asset " + assets[i].getAssetId() + " for unlock");
					}
				}
				else
				{
					if (needsLockedIdList == null)
						needsLockedIdList = new ArrayList<AssetIdentifier>();
					// We need to lock these assets back before purge
					needsLockedIdList.add(assets[i].getAssetId());
				}
			}

			BulkAssetResult unlockResult = null;
			if (unlockAssetIdsList != null)
			{
				log.debug("Unlocking assets...");
				// Unlock them to allow purge
				unlockResult = AssetServices.getInstance().unlockAssets(unlockAssetIdsList.toArray(new AssetIdentifier[unlockAssetIdsList.size()]), session);
				// On failure only the assets listed as failed are dropped. Assets that did unlock
				// are not added to the lock list on this path.
				if (!unlockResult.isSuccessful())
				{
					log.info("Unable to unlock assets before purge, so excluding failed to unlocked assets");
					if (unlockResult.getListOfFailedAssetId() != null)
						assetIdList.removeAll(unlockResult.getListOfFailedAssetId());
				}
				else
				{
					if (needsLockedIdList == null)
						needsLockedIdList = new ArrayList<AssetIdentifier>();
					// Assets that were unlocked from another user are locked again under the
					// session user together with the never-locked ones.
					needsLockedIdList.addAll(unlockResult.getListOfSuccessfulAssetId());
				}
			}

			if (needsLockedIdList != null && needsLockedIdList.size() > 0)
			{
				log.debug("Locking Assets which not unlocked state before invoke purge...");
				// The same variable is reused for the lock result. The check below applies to the
				// lock call only.
				unlockResult = AssetServices.getInstance().lockAssets(needsLockedIdList.toArray(new AssetIdentifier[needsLockedIdList.size()]), session);
				if (!unlockResult.isSuccessful())
				{
					log.info("Unable to lock assets before purge, so excluding failed to unlocked assets");
					if (unlockResult.getListOfFailedAssetId() != null)
						assetIdList.removeAll(unlockResult.getListOfFailedAssetId());
				}
			}

			// The failed IDs are removed with equals(), so identifiers must compare by value for
			// the exclusions to take effect.
			return assetIdList;
		}
		else
		{
			log.info("No Assets exists in recyclebin to purge!");
		}
		return null;
	}
	
	/**
	 * This method will be invoked either with a "max" assets or less.
	 * The assets are purged in batches of PURGE_ASSET_INTERNAL_PROCESS_COUNT,
	 * looping until all of them are processed.
	 * 
	 * @param assetIdList
	 * @param session
	 * @return identifiers of the assets that failed to purge, or null if none failed
	 * @throws BaseTeamsException
	 */
	private List<AssetIdentifier> processPurgeAssets( List<AssetIdentifier> assetIdList, SecuritySession session) throws BaseTeamsException
	{
		BulkAssetResult result = null;
		List<AssetIdentifier> failureAssets = null;
		int toIndex = 0;
		int fromIndex = 0;
		boolean isDone = true;
		List<AssetIdentifier> subList = null;
		int count;
		
		if (assetIdList != null && assetIdList.size() > 0)
		{
			count = assetIdList.size();
			while (isDone)
			{
				log.debug("Processing with configured/default count");
				
				// The window advances by the batch size. When toIndex reaches or passes count, the
				// else branch takes the remainder and ends the loop.
				toIndex = fromIndex + PURGE_ASSET_INTERNAL_PROCESS_COUNT;
				
				if(toIndex < count)
				{
					// The sublist is copied so each batch is independent of the backing list.
					subList = new ArrayList<AssetIdentifier>(assetIdList.subList(
							fromIndex, 
							toIndex));
					fromIndex = toIndex;
				}
				else{
					// Last batch up to the end of the list
					subList = new ArrayList<AssetIdentifier>(assetIdList.subList(
							fromIndex, 
							count));
					isDone = false;
				}
				
				// Returns null when the batch threw. Those assets are not added to the failures
				// and so are not retried.
				result = purge(subList, session);
				
				// 1 marks a partially completed purge
				if (result != null && result.getResultCode() == 1)
				{
					log.debug("Some of the assets failed to purge..");
					
					if (failureAssets == null)
						failureAssets = new ArrayList<AssetIdentifier>();
					// Only a result code of 1 gathers failed IDs. Any other non-null code adds
					// nothing.
					failureAssets.addAll(result.getListOfFailedAssetId());
				}
			}
		}
		return failureAssets;
	}

	private BulkAssetResult purge(List<AssetIdentifier> assetIdList, SecuritySession session)
	{
		BulkAssetResult result = null;

		if (assetIdList != null && assetIdList.size() > 0)
		{
			try
			{
				// purge keyframes.
				VideoServices.getInstance().purgeKeyframes(assetIdList, session);

				// purge assets
				result = AssetServices.getInstance().purgeAssets(assetIdList, session);
			}
			catch (BaseTeamsException e)
			{
				log.error("Error while purging current batch", e);
			}
		}

		return result;
	}
	
	/**
	 * Command line entry point.
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		final Options commandOptions = buildCommandOptions();

		final CommandLineParser parser = new GnuParser();
		CommandLine cmdLine = null;
		Integer transactionCount = null;
		BulkPurge bulkPurge = null;

		try
		{
			cmdLine = parser.parse(commandOptions, args);

			// Both credentials are required. Exit code 1 means one is missing, 3 means bad
			// arguments or count, and 4 means a service error.
			if (!(cmdLine.hasOption("user") && cmdLine.hasOption("password")))
			{
				printHelp(commandOptions);
				System.exit(1);
			}

			if (cmdLine.hasOption("count"))
			{
				boolean countError = false;
				int count = 0;
				String countString = cmdLine.getOptionValue("count");
				try
				{
					count = Integer.parseInt(countString);
					// Zero and negative counts are rejected together with non-numeric text.
					if (count < 1)
						countError = true;
				}
				catch (NumberFormatException e)
				{
					countError = true;
				}
				if (countError == true)
				{
					System.out.println("Invalid assets in bulk purge count: " + countString);
					printHelp(commandOptions);
					System.exit(3);
				}
				else
					transactionCount = count;
			}

			bulkPurge = new BulkPurge();

			bulkPurge.process(cmdLine.getOptionValue("user"), cmdLine.getOptionValue("password"), transactionCount);
		}
		catch (ParseException pe)
		{
			log.error("An error occurred during parsing: " + pe, pe);
			System.out.println("Invalid command");
			printHelp(commandOptions);
			System.exit(3);
		}
		catch (BaseTeamsException e)
		{
			LogUtils.logException(e);
			System.exit(4);
		}
	}
	
	/**
	 * Prints requirement help
	 * @param options
	 */
	
	private static void printHelp(Options options)
	{
		HelpFormatter hf = new HelpFormatter();
		hf.printHelp("BulkPurge", options);
	}
	
	
	/**
	 * Build command options for command line utility
	 * @return the command line options
	 */
	private static Options buildCommandOptions()
	{
		final Options options = new Options();

		// user
		OptionBuilder.withArgName("OTMM Admin user");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("OTMM Administrator username to initiate bulk purge job with");
		// Both this option and the password option are checked by main and are not marked as
		// required here. OptionBuilder holds static state, so each option's settings must be set
		// just before its create call.
		options.addOption(OptionBuilder.create("user"));

		// password
		OptionBuilder.withArgName("OTMM Admin user password");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("OTMM Administrator password");
		options.addOption(OptionBuilder.create("password"));

		// file count
		OptionBuilder.withArgName("file count");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Number of assets to be purged in current run (optional)");
		options.addOption(OptionBuilder.create("count"));

		return options;
	}
}
