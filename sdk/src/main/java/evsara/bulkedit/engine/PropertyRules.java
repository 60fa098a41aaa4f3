package evsara.bulkedit.engine;

import java.io.Serializable;

/**
 * All the rules of a legacy bulk edit: on vocabulary and on metadata.
 */
public class PropertyRules implements Serializable {

	private static final long serialVersionUID = 1L;

	private VocabRule _vocabRule;
	private ModelRules _modelRules;

	public PropertyRules() {
	}

	public VocabRule getVocabRule() {
		return _vocabRule;
	}

	public void setVocabRule(VocabRule vocabRule) {
		_vocabRule = vocabRule;
	}

	public ModelRules getModelRules() {
		return _modelRules;
	}

	public void setModelRules(ModelRules modelRules) {
		_modelRules = modelRules;
	}

}
