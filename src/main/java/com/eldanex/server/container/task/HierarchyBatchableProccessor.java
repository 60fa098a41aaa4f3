/*
 * Walks a level-ordered stream of link matrix rows below one top parent, keeps only rows whose
 * parent was already accepted, and hands each accepted row with its parent to a subclass, which
 * collects them into batches. Accepted non-asset rows become the parents for the next level, and
 * the two parent maps roll forward by one level when a row two levels down arrives. Iteration
 * stops on a level gap or when the copy depth is exceeded. The reason is kept for the caller.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.LinkMatrixSearch;
import com.eldanex.server.container.entity.LinkMatrixEntity;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

public abstract class HierarchyBatchableProccessor<Result> extends
		ScrollableResultSetHandler<LinkMatrixEntity, Result> {
	public enum StopCondition{
		LEVEL_REACHED_BUT_MORE_EXISTS,
		NO_PATH_FOUND,
		END_REACHED
	}
	/**
	 * Parents at currentParentLevel, keyed by their search; child rows look up their parent here.
	 */
	private Map<LinkMatrixSearch,LinkMatrixEntity> currentParents = new HashMap<>();
	/**
	 * Non-asset rows accepted at currentParentLevel + 1, collected to become the next parent map.
	 */
	private Map<LinkMatrixSearch,LinkMatrixEntity> nextParents = new HashMap<>();
	private long currentParentLevel;
	private boolean stopIteration = false;
	private int copyDepth;
	private long topLevel;
	private long batchMaxSize;
	private StopCondition stopCondition = null;
	
	

	public HierarchyBatchableProccessor(long batchMaxSize,int copyDepth,LinkMatrixEntity topParent){
		this.batchMaxSize = batchMaxSize;
		this.copyDepth = copyDepth;
		this.topLevel = topParent.getNode().getData().getLevel();
		currentParentLevel = topLevel;
		currentParents.put(topParent.getSearch(), topParent);
	}
	@Override
	protected void handle(LinkMatrixEntity node, Session session) throws BaseTeamsException{
		if (isSkipNode(node)) return;
		// Rows are expected in ascending level order; a row more than two levels below the current
		// parents cannot match either map, so the walk ends.
		if (node.getNode().getData().getLevel() > currentParentLevel + 2){
			stopCondition = StopCondition.NO_PATH_FOUND;
			setStopFlag();
			return;
		}
		
		
		// a copy depth of zero stops at once; a positive one limits the levels below the top
		if ( copyDepth == 0 || (copyDepth >0 && (node.getNode().getData().getLevel() - copyDepth)>topLevel )){
			 // With topLevel 3 and copyDepth 2, a level 6 row gives 6 - 2 = 4 > 3 and stops, while
			 // level 5 is processed; a negative depth never stops here.
			 stopCondition = StopCondition.LEVEL_REACHED_BUT_MORE_EXISTS;
			 setStopFlag();
			 return;
		}
		
		// create two levels of searchable current parent folders in memory
		// move search index we are one level exceeded
		if (node.getNode().getData().getLevel() == currentParentLevel + 2){
			currentParents =  nextParents;
			nextParents = new HashMap<>();
			currentParentLevel = currentParentLevel + 1;
		}

		//verify record to be processed. Only records which parent matches current parent list should be processed
		LinkMatrixSearch parent = new LinkMatrixSearch();
		// A row's A12/A22 are matched against a parent's A11/A21 within the same tree.
		parent.setA11(node.getNode().getData().getA12());
		parent.setA21(node.getNode().getData().getA22());
		parent.setTreeDescriptor(node.getNode().getTreeDescriptor());
		LinkMatrixEntity parentEntity = currentParents.get(parent);
			
			
		if (parentEntity!=null){
			if (!node.getNode().isAsset())nextParents.put(node.getSearch(),node);
			processEntity(node,parentEntity);
		}
		if(getBatchSize() > batchMaxSize)
			processBatch();

	}
	
	@Override
	protected void endHandling(Session session) throws BaseTeamsException{
		if(getBatchSize()>0) processBatch();
		// A stop condition set in handle is kept; null means the rows simply ran out.
		if (stopCondition == null) stopCondition = StopCondition.END_REACHED;
	}
	@Override
	protected boolean stopIteration() {
		return stopIteration;
	}
	protected  abstract void processEntity(LinkMatrixEntity node,LinkMatrixEntity parent);
	protected abstract void processBatch() throws BaseTeamsException;
	protected abstract long getBatchSize();
	protected void setStopFlag(){
		 stopIteration = true;
	 }
	protected abstract boolean isSkipNode(LinkMatrixEntity node);
	public StopCondition getStopCondition() {
	
		return stopCondition;
	}
	

	public int getCopyDepth() {
		return copyDepth;
	}
	

	public long getTopLevel() {
		return topLevel;
	}
	
	

}
