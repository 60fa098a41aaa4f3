package com.eldanex.server.container.util;

import com.eldanex.entity.TeamsIdentifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util for building a tree and getting reachable folders out of the tree built.
 * The root node is set from a TeamsIdentifier and is represented by Node.
 */
public class DescendantTreeWalker {
	// logger
	private static final Log log = LogFactory
			.getLog(DescendantTreeWalker.class);

	// keeps a pointer to the starting node
	private Node rootNode;

	/**
	 * Wrapper class for each node in the tree; A set of its immediate childrens
	 * are maintained
	 */
	private static class Node {
		private String id;
		private Set<Node> childId;

		/**
		 * Nodes are equal by id alone, so a lookup node built with just an id matches the real
		 * node in the tree.
		 */
		public boolean equals(Object other) {
			// An instanceof test is already false for null, so the extra null check adds nothing.
			if (other instanceof Node && other != null) {
				return this.id.equals(((Node) other).id);
			} else {
				return false;
			}

		}

		public String toString() {
			return id;
		}

		/**
		 * Consistent with equals while id is set; a null id falls back to identity hashing.
		 */
		public int hashCode() {
			if (id != null) {
				return id.hashCode();
			}
			return super.hashCode();
		}
	}

	/**
	 * sets the starting node (anchor)
	 * 
	 * @param rootIdentifier
	 */
	public void addTreeRoot(TeamsIdentifier rootIdentifier) {

		rootNode = new Node();
		rootNode.id = rootIdentifier.asString();
	}

	/**
	 * The list of Object[] of size 2. Each Object array comes as a record from
	 * the db
	 * 
	 * <pre>
	 * The Object array has 
	 *   Position 0 -&gt; UOI
	 *   Position 1 -&gt; UOI's Parent Identifier
	 *  
	 *  The map would have a parent as key
	 *  and a set of child nodes as value
	 *  
	 *  Example
	 *  ArrayList (
	 *  	Object[]{"C","P1"},
	 *  	Object[]{"D","P1"}
	 *  	Object[]{"E","C"},
	 *  	Object[]{"root","Parent"}); 	
	 *    
	 *  would evaluate to a map as follows
	 *  
	 *  Map&lt;String,Set&lt;Node&gt;&gt; {
	 *  	Entry("P1",{"C","D"}),
	 *  	Entry("C",{"E"})     ,
	 *  	Entry("Parent",{"root"})
	 *  };
	 * </pre>
	 * 
	 * @param resultSetRecords
	 */
	public void constructTree(List<Object[]> resultSetRecords) {

		// Keeps parents in first-seen row order.
		Map<String, Set<Node>> idToChildNodeMap = new LinkedHashMap<String, Set<Node>>();
		for (Object[] row : resultSetRecords) {

			String childId = (String) row[0];
			String parentId = (String) row[1];

			// create a node for the child
			Node childIdNode = new Node();
			childIdNode.id = childId;

			// get whether the parent already exists in the map
			if (idToChildNodeMap.get(parentId) == null) {
				// create the parent and initialize the children SET
				idToChildNodeMap.put(parentId, new HashSet<Node>());

			}
			// Child nodes are fresh objects, so a child attached to the tree and the same id as a
			// map key are different instances; traverseAndInsert links them.
			idToChildNodeMap.get(parentId).add(childIdNode);

		}

		// set the root childrens; anchor the root to the map
		rootNode.childId = idToChildNodeMap.get(rootNode.id);

		// traverse the map parent-first, starting from the root, so every parent
		// is already in the tree when its children are inserted
		List<String> order = new ArrayList<String>();
		Set<String> seen = new HashSet<String>();
		order.add(rootNode.id);
		seen.add(rootNode.id);
		for (int i = 0; i < order.size(); i++) {
			String parentId = order.get(i);
			Set<Node> children = idToChildNodeMap.get(parentId);
			if (children == null) {
				continue;
			}

			// find and insert the entry into the tree
			traverseAndInsert(parentId, children);
			for (Node child : children) {
				if (seen.add(child.id)) {
					order.add(child.id);
				}
			}
		}
	}

	/**
	 * Finds the node with the given id in the tree and adds the children to it
	 * 
	 * @param id
	 * @param children
	 */
	private void traverseAndInsert(String id, Set<Node> children) {
		if (log.isTraceEnabled()) {
			logTreeTrace("Before", id, children);
		}

		// create a node for the current id
		Node searchNode = new Node();
		searchNode.id = id;

		// breadth first search the tree for the node with the current id
		List<Node> parentLevel = new ArrayList<Node>();
		parentLevel.add(rootNode);

		List<Node> levelQueue = new ArrayList<Node>();

		while (parentLevel != null && !parentLevel.isEmpty()) {
			for (Node node : parentLevel) {
				if (node.childId != null) {
					levelQueue.addAll(node.childId);
				}
			}

			// The search starts one level below the root, so the root id itself is never matched
			// here.
			if (!levelQueue.contains(searchNode)) {
				parentLevel.clear();
				parentLevel.addAll(levelQueue);
				levelQueue.clear();
			} else {
				// indexOf finds the node instance already in the tree, so children are attached to
				// it rather than to the lookup node.
				int index = levelQueue.indexOf(searchNode);
				// lets find if the node found had any set of children at all?
				if (levelQueue.get(index).childId == null) {
					levelQueue.get(index).childId = new HashSet<Node>();
				}
				levelQueue.get(index).childId.addAll(children);
				break;
			}

		}
		if (log.isTraceEnabled()) {
			logTreeTrace("After", id, children);
		}
	}

	/**
	 * This method returns the list of folder Ids that are reachable from the
	 * root node.
	 * <p>
	 * Note the root node itself is included in the returned folder Ids.
	 * </p>
	 * 
	 * @return
	 * 
	 */
	public List<TeamsIdentifier> getReachableFolders() {
		List<Node> parentLevel = new ArrayList<Node>();
		parentLevel.add(rootNode);

		List<TeamsIdentifier> folderIds = new ArrayList<TeamsIdentifier>();
		// The root is always the first entry even when it has no children.
		folderIds.add(new TeamsIdentifier(rootNode.id));

		List<Node> levelQueue = new ArrayList<Node>();

		while (parentLevel != null && !parentLevel.isEmpty()) {
			for (Node node : parentLevel) {
				if (node.childId != null) {
					levelQueue.addAll(node.childId);
					// add the nodes into the folder ids
					for (Node childId : node.childId) {
						// A child reachable through two parents is visited, and added, once per
						// path, so ids can repeat.
						folderIds.add(new TeamsIdentifier(childId.id));
					}
				}
			}
			parentLevel = new ArrayList<Node>();
			parentLevel.addAll(levelQueue);
			levelQueue.clear();
		}

		return folderIds;
	}

	/**
	 * Called only when trace logging is enabled, since it walks the whole tree.
	 */
	private void logTreeTrace(String type, String id, Set<Node> children) {
		log.trace(type);
		log.trace("===== Begin Current Key =====");
		log.trace("key=" + id);
		logNodeSet(children, 0);
		log.trace("===== End Current Key =====");
		log.trace("===== Begin Root =====");
		log.trace("root is " + rootNode.id);
		logNodeSet(rootNode.childId, 0);
		log.trace("===== End Root =====");
	}

	/**
	 * 
	 * @param children
	 * @param depth
	 */
	private void logNodeSet(Set<Node> children, int depth) {
		StringBuffer indent = new StringBuffer();
		for (int i = 0; i < depth; i++) {
			indent.append("  ");
		}

		if (children == null) {
			log.trace(indent + "children is null {}");
		} else if (children.isEmpty()) {
			log.trace(indent + "children is empty {}");
		} else {
			log.trace(indent + "children are: {");
			for (Node node : children) {
				log.trace(indent + "  Node id: " + node.id);
				// Recurses without a cycle check, so a cyclic tree would not terminate.
				logNodeSet(node.childId, depth + 1);
			}
			log.trace(indent + "}");
		}
	}

}
