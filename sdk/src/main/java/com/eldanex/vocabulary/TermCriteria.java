package com.eldanex.vocabulary;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;
import java.util.List;

/**
 * Which terms to retrieve: the root terms, terms by id, by name (or search string), or by path.
 */
public class TermCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean _rootTerms;
	private List<TeamsNumberIdentifier> _termIdList;
	private String _termName;
	private List<String> _termPathList;

	public TermCriteria() {
	}

	/** True to retrieve the root terms. */
	public boolean isRootTerms() {
		return _rootTerms;
	}

	public void setRootTerms(boolean rootTerms) {
		_rootTerms = rootTerms;
	}

	public List<TeamsNumberIdentifier> getTermIdList() {
		return _termIdList;
	}

	public void setTermIdList(List<TeamsNumberIdentifier> termIdList) {
		_termIdList = termIdList;
	}

	public String getTermName() {
		return _termName;
	}

	public void setTermName(String termName) {
		_termName = termName;
	}

	public List<String> getTermPathList() {
		return _termPathList;
	}

	public void setTermPathList(List<String> termPathList) {
		_termPathList = termPathList;
	}

	public boolean getRootTerms() {
		return _rootTerms;
	}
}
