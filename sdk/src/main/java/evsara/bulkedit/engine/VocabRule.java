package evsara.bulkedit.engine;

import java.io.Serializable;

/**
 * The legacy bulk-edit rule on vocabulary: the terms (nodes) and how they are applied (rule type 1 replaces, 2 adds, 3 removes).
 */
public class VocabRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private int _ruleType;
	private VocabNode[] _nodes;

	public VocabRule() {
	}

	public int getRuleType() {
		return _ruleType;
	}

	public void setRuleType(int ruleType) {
		_ruleType = ruleType;
	}

	public VocabNode[] getNodes() {
		return _nodes;
	}

	public void setNodes(VocabNode[] nodes) {
		_nodes = nodes;
	}

}
