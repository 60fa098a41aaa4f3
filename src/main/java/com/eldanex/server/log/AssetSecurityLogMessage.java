package com.eldanex.server.log;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPolicyIdMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Audit-log message linking assets to security policies, keyed by policy id in a
 * SecurityPolicyIdMap whose values are lists of AssetIdentifier; getState renders one policy's
 * entry as an XML fragment.
 */
public class AssetSecurityLogMessage extends BaseLogMessage
{

	/**
	 * AddAsset log message
	 */
	public static final String ADD_ASSET_ACTION = "AddAsset";
	
	/**
	 * RemoveAsset log message
	 */
	public static final String REMOVE_ASSET_ACTION = "RemoveAsset";
	
	/**
	 * Asset Is Already Member Of Policy
	 */
	public static final String ALREADY_MEMBER_ACTION = "AssetAlreadyMemberOfPolicy";
	
	/** Newline in the XML message.*/
	private static final String NEWLINE = "\n";
	
	/** Space in the XML message.*/
	private static final String THREE_SPACES = "   ";
	
	/** Start of the AssetSecurity element.*/
	private static final String ASSET_SECURITY_ELEMENT_START = "<AssetSecurity>";
	/** End of the AssetSecurity element.*/
	private static final String ASSET_SECURITY_ELEMENT_END = "</AssetSecurity>";
	
	/** Start of the AssetId element.*/
	private static final String ASSET_ID_ELEMENT_START = "<UoiId>";
	/** End of the AssetId element.*/
	private static final String ASSET_ID_ELEMENT_END = "</UoiId>";
	
	/** Start of the SecurityPolicyId element.*/
	private static final String POLICY_ELEMENT_START = "<SecurityPolicyId>";
	/** End of the SecurityPolicyId element.*/
	private static final String POLICY_ELEMENT_END = "</SecurityPolicyId>";
	
	/**
	 * Each constructor fills this map, except the map constructor, which replaces it with the
	 * caller's map instead of copying it.
	 */
	SecurityPolicyIdMap securityPolicyMap = new SecurityPolicyIdMap();
	
	/** Constructor with a single SecurityPolicyId and single uoiId */
	public AssetSecurityLogMessage(String action,TeamsNumberIdentifier securityPolicyId,
										   AssetIdentifier uoiId)
	{
		setAction(action);
		// The single asset goes into a one-element list so getUoiIds can cast every map value to
		// List.
		List list = new ArrayList();
		list.add(uoiId);
		securityPolicyMap.putSecurityPolicyIdAndAssociatedObject
					(					securityPolicyId, list      );
	}
	
	/** Constructor with a single SecurityPolicyId and a list of uoiIds */
	public AssetSecurityLogMessage(String action,TeamsNumberIdentifier securityPolicyId,
										   List uoiIds) 
	{
		setAction(action);
		// The caller's list is stored as given, so later changes to it show up in getState.
		securityPolicyMap.putSecurityPolicyIdAndAssociatedObject
							(					securityPolicyId, uoiIds      );
	}
	
	/** Constructor with a list of SecurityPolicyIds and a single uoiId */
	public AssetSecurityLogMessage(String action,List securityPolicyIds, AssetIdentifier uoiId)
	{
		setAction(action);
		TeamsNumberIdentifier secPolicyId;
		// An empty list of policy ids leaves the map empty, and getSecurityPolicyIds then returns
		// an empty list.
		for (int i=0;i<securityPolicyIds.size();i++)
		{
			secPolicyId = (TeamsNumberIdentifier) securityPolicyIds.get(i);
			// Each policy gets its own list, so changing one policy's assets does not affect the
			// others.
			List list = new ArrayList();
			list.add(uoiId);
			securityPolicyMap.putSecurityPolicyIdAndAssociatedObject
						(					secPolicyId, list      );
		}
	}
	
	/** Constructor with a list of SecurityPolicyIds and a list of uoiIds */
	public AssetSecurityLogMessage(String action, List securityPolicyIds, List uoiIds)
	{
		setAction(action);
		TeamsNumberIdentifier secPolicyId;
		// Every policy id shares the same uoiIds list object, so one change to it shows under
		// every policy.
		for (int i=0;i<securityPolicyIds.size();i++)
		{
			secPolicyId = (TeamsNumberIdentifier) securityPolicyIds.get(i);
			securityPolicyMap.putSecurityPolicyIdAndAssociatedObject
						(					secPolicyId, uoiIds      );
		}
	}
	
	/** Constructor with a ready-made SecurityPolicyIdMap */
	public AssetSecurityLogMessage(String action, SecurityPolicyIdMap map)
	{
		setAction(action);
		// The map is used as given; later changes by the caller show up in this message.
		securityPolicyMap = map;
	}
	
	/** Get the List of SecurityPolicyIds.*/
	public List getSecurityPolicyIds() {
		// Order follows the map's key set, so callers cannot rely on the order of policy ids.
		Set keyset = securityPolicyMap.getSecurityPolicyIdSet();
		return new ArrayList(keyset);
	}
	/** Get the List of uoiIds.*/
	public List getUoiIds(TeamsNumberIdentifier securityPolicyId) {
		// The cast requires every stored value to be a List; a policy id that is not in the map
		// gives whatever the map returns for a missing key.
		return securityPolicyMap.getAssociatedObjectForSecurityPolicyId(securityPolicyId);
	}
	
	/**
	 * The ids are appended through toString with no XML escaping.
	 */
	public String getState(TeamsNumberIdentifier securityPolicyId, AssetIdentifier uoiId)
	{
		StringBuffer buff = new StringBuffer();
		buff.append(ASSET_SECURITY_ELEMENT_START).append(NEWLINE);
		// security policy id element
		buff.append(THREE_SPACES).append(POLICY_ELEMENT_START).append(securityPolicyId).append(POLICY_ELEMENT_END).append(NEWLINE);
		// asset id element
		buff.append(THREE_SPACES).append(ASSET_ID_ELEMENT_START).append(uoiId).append(ASSET_ID_ELEMENT_END).append(NEWLINE);
		// asset security element end
		buff.append(ASSET_SECURITY_ELEMENT_END).append(NEWLINE);
		return buff.toString();
	}
	
	/**
	 * Lists every asset under one policy element; with an empty list the output holds only the
	 * policy id.
	 */
	public String getState(TeamsNumberIdentifier securityPolicyId)  
	{
		StringBuffer buff = new StringBuffer();
		List uoiList = getUoiIds(securityPolicyId);
		// A null list means the policy id is not present here; a plain error string is returned
		// instead of XML.
		if (uoiList == null)
			return "Bad security policy id:" + securityPolicyId;
		buff.append(ASSET_SECURITY_ELEMENT_START).append(NEWLINE);
		// security policy id element
		buff.append(THREE_SPACES).append(POLICY_ELEMENT_START).append(securityPolicyId).append(POLICY_ELEMENT_END).append(NEWLINE);
		for (int i=0;i<uoiList.size();i++)
		{
			AssetIdentifier uoiId = (AssetIdentifier) uoiList.get(i);
			// uoi id element
			buff.append(THREE_SPACES).append(ASSET_ID_ELEMENT_START).append(uoiId).append(ASSET_ID_ELEMENT_END).append(NEWLINE);
		}
		// asset security element end
		buff.append(ASSET_SECURITY_ELEMENT_END).append(NEWLINE);
		return buff.toString();
	}
	
	/** get list of examples*/
	public static List makeExamples()
	{
		List list = new ArrayList();
		TeamsNumberIdentifier securityPolicyId = new TeamsNumberIdentifier(new Long(1));
		AssetIdentifier assetId = new AssetIdentifier("1");
		AssetSecurityLogMessage log = new AssetSecurityLogMessage(ADD_ASSET_ACTION,securityPolicyId,assetId);
		list.add(log);
		
		List uoiList = new ArrayList();
		// Each loop iteration adds one UoiId line to buff, so the loop stops once the rendered
		// asset lines reach 20480 characters; buff only measures that size and is never logged.
		StringBuffer buff = new StringBuffer(5000);
		// Ids start at the current time and count up by one, so the example assets have distinct
		// ids.
		long id = System.currentTimeMillis();
		while (buff.length()<20480)
		{
			buff.append(THREE_SPACES).append(ASSET_ID_ELEMENT_START).append(id).append(ASSET_ID_ELEMENT_END).append(NEWLINE);
			uoiList.add(new AssetIdentifier(String.valueOf(id)));
			id++;
		}
		log = new AssetSecurityLogMessage(ADD_ASSET_ACTION,securityPolicyId,uoiList);
		list.add(log);
		
		
		List securityPolicyIds = new ArrayList();
		securityPolicyIds.add(new TeamsNumberIdentifier(new Long(1)));
		securityPolicyIds.add(new TeamsNumberIdentifier(new Long(2)));
		securityPolicyIds.add(new TeamsNumberIdentifier(new Long(3)));
		
		// All three policies end up with the same single asset, each in its own list.
		log = new AssetSecurityLogMessage(ADD_ASSET_ACTION,securityPolicyIds, assetId);
		list.add(log);
		
		return list;
	}
	
}
