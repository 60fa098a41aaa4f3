/*
 * Converts between lists of original ids and lists of UOIs by mapping them through
 * LinkMatrixStorageManager. When a ChildFilter other than NONE is given, it also drops entries
 * whose asset access descriptor lacks that filter's permission. The two nested subclasses pass the
 * source list and filter to the private constructor, which stores them in shared private fields.
 * Each subclass's executeTask then does the lookup and the filtering, and rebuilds the output in
 * source order. Results are wrapped through ContainerUtils.createTaskResult.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Translates UoiLists to Original Id Lists and Vice Versa.  Lists may be filtered
 * to User level permissions
 */
public abstract class TranslateUoisTask<A extends List<TeamsIdentifier>> extends TeamsTask<A>{

/**
 * UoiToOriginal casts this to UoiList, which works because its constructor only accepts a UoiList.
 */
private List<TeamsIdentifier> src;
/**
 * NONE skips permission filtering; any other value supplies the permission checked in
 * getFilteredUoiList.
 */
private ChildFilter filter;

	
	public static class OriginalToUoi extends TranslateUoisTask<UoiList> {
		/**
		 * Translates an Original UOI ID list to a UOIList and filters as required
		 * @param idList The list of original ids to translate
		 * @param filter The filter level
		 */
		public OriginalToUoi(OriginalUoiList idList, ChildFilter filter) {
			super(filter, idList);
		}
		protected TaskResult<UoiList> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException {
			// Empty input returns at once without touching storage.
			if (super.src.isEmpty())
				return getTaskResult(new UoiList());
			
			StorageContext context = request.getStorageContext();
			Map<TeamsIdentifier,String> map = LinkMatrixStorageManager.getInstance().getUoiIdMap(super.src, context);
			// Filtering happens after mapping, so only original ids the map resolved reach the
			// permission check.
			UoiList filteredList = super.filter != ChildFilter.NONE ? getFilteredUoiList(new UoiList(map.keySet(),map),session,context) 
																			: new UoiList(map.keySet(),map);
			UoiList result = new UoiList(filteredList.size());
			// Iterates the source rather than the filtered list so the result keeps input order;
			// ids that were unmapped or filtered out give null and are skipped.
			for (TeamsIdentifier oId : super.src){
				TeamsIdentifier id = filteredList.getUoiId(oId);
				if (id != null)
					result.add(id);
			}
			
			result.copyMap(filteredList);
			return getTaskResult(result);
		}
	}
	
	public static class UoiToOriginal extends TranslateUoisTask<OriginalUoiList> {
		/**
		 * Translates a UoiList to an Original Id List and filters as required
		 * @param idList The list of uois to translate
		 * @param filter The filter level
		 */
		public UoiToOriginal(UoiList idList, ChildFilter filter) {
			super(filter,idList);
		}
		
		protected TaskResult<OriginalUoiList> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException {
			if (super.src.isEmpty())
				return getTaskResult(new OriginalUoiList());

			StorageContext context = request.getStorageContext();
			UoiList uois = (UoiList) super.src;
			UoiList list = super.filter != ChildFilter.NONE ? super.getFilteredUoiList(uois, session, context) : uois;
			// Only the possibly filtered list is mapped, so UOIs without permission get no entry
			// and drop out in the loop below.
			Map<String,TeamsIdentifier> map = LinkMatrixStorageManager.getInstance().getOriginalUoiIdMap(list, context);
			List<TeamsIdentifier> rl = new ArrayList<TeamsIdentifier>(map.size());
				// Walks the unfiltered uois to keep input order, looking each one up by its teams
				// id. For example, input [a, b, c] with b filtered out gives [original(a),
				// original(c)].
				for (TeamsIdentifier id : uois){
				TeamsIdentifier oId = map.get(id.getTeamsId());
				if (oId != null)
					rl.add(oId);
			}
			OriginalUoiList result = new OriginalUoiList(rl, map);
				
			return getTaskResult(result);
		}
	}
	
	/**
	 * Private, so the nested subclasses are the only possible subtypes.
	 */
	private TranslateUoisTask(ChildFilter filter, List<TeamsIdentifier> src)  {
		this.filter = filter;
		this.src = src;
	}
	
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Id list", src);
	}
	
	/**
	 * Keeps only the asset ids whose AccessControlDescriptor grants filter.getPermission(). The
	 * cast assumes every associated object is such a descriptor.
	 */
	protected UoiList getFilteredUoiList(UoiList list, SecuritySession session, StorageContext context) throws BaseTeamsException {
		AssetIdMap assetSecDescriptorMap = AssetEntityStorageManager.getInstance().
										getAssetSecDescriptorMap(list.getAssetIds(), session, context);
		Set<AssetIdentifier> set = new HashSet<AssetIdentifier>(assetSecDescriptorMap.size());
		for (AssetIdentifier id : assetSecDescriptorMap.getAssetIds()){
			AccessControlDescriptor acd = 
				(AccessControlDescriptor) assetSecDescriptorMap.getAssociatedObjectForAssetId(id);
			if (acd.hasPermission(filter.getPermission()))
				set.add(id);
		}
		// Built from a HashSet, so its order is arbitrary; both callers restore the order by
		// iterating their own source list.
		UoiList uoiList = new UoiList(set);
		uoiList.copyMap(list);
		
		return uoiList;
	}
	
	protected TaskResult<A> getTaskResult(A result){
		return ContainerUtils.createTaskResult(result);
	}
	
}
