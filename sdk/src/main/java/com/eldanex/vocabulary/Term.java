package com.eldanex.vocabulary;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A vocabulary term: its name, description and place in the hierarchy (parent, path, ids of the path), its synonyms and related terms, and, when loaded, its children and number of assigned assets.
 */
public class Term implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsNumberIdentifier _id;
	private String _name;
	private String _description;
	private Term _parentTerm;
	private String _path;
	private ArrayList<TeamsNumberIdentifier> _pathIdsList;
	private String _sortOrder;
	private String _status;
	private List<String> _synonymList;
	private List<Term> _synonymTerms;
	private List<Term> _relatedTermList;
	private List<Term> _childTerms;
	private int _childCount;
	private int _numAssets;

	public Term() {
	}

	public Term(TeamsNumberIdentifier id) {
		_id = id;
	}

	public TeamsNumberIdentifier getId() {
		return _id;
	}

	public void setId(TeamsNumberIdentifier id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	/** Parent term; null for a root term. */
	public Term getParentTerm() {
		return _parentTerm;
	}

	public void setParentTerm(Term parentTerm) {
		_parentTerm = parentTerm;
	}

	/** Names of the terms from the root down to this one. */
	public String getPath() {
		return _path;
	}

	public void setPath(String path) {
		_path = path;
	}

	/** Ids of the terms from the root down to this one. */
	public ArrayList<TeamsNumberIdentifier> getPathIdsList() {
		return _pathIdsList;
	}

	public void setPathIdsList(ArrayList<TeamsNumberIdentifier> pathIdsList) {
		_pathIdsList = pathIdsList;
	}

	/** Position among the siblings (numeric or text). */
	public String getSortOrder() {
		return _sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		_sortOrder = sortOrder;
	}

	public String getStatus() {
		return _status;
	}

	public void setStatus(String status) {
		_status = status;
	}

	/** Names of the synonyms. */
	public List<String> getSynonymList() {
		return _synonymList;
	}

	public void setSynonymList(List<String> synonymList) {
		_synonymList = synonymList;
	}

	public List<Term> getSynonymTerms() {
		return _synonymTerms;
	}

	public void setSynonymTerms(List<Term> synonymTerms) {
		_synonymTerms = synonymTerms;
	}

	public List<Term> getRelatedTermList() {
		return _relatedTermList;
	}

	public void setRelatedTermList(List<Term> relatedTermList) {
		_relatedTermList = relatedTermList;
	}

	public List<Term> getChildTerms() {
		return _childTerms;
	}

	public void setChildTerms(List<Term> childTerms) {
		_childTerms = childTerms;
	}

	public int getChildCount() {
		return _childCount;
	}

	public void setChildCount(int childCount) {
		_childCount = childCount;
	}

	/** Number of assets the term is assigned to. */
	public int getNumAssets() {
		return _numAssets;
	}

	public void setNumAssets(int numAssets) {
		_numAssets = numAssets;
	}

	/** The term's id (same as getId). */
	public TeamsNumberIdentifier getTermId() {
		return _id;
	}

	public void setSynonyms(List<String> synonyms) {
		_synonymList = synonyms;
	}

	public void setRelatedTerms(List<Term> relatedTerms) {
		_relatedTermList = relatedTerms;
	}

	/** Two terms are equal when their ids are. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Term) || _id == null) {
			return false;
		}
		return _id.equals(((Term) obj)._id);
	}

	@Override
	public int hashCode() {
		return _id == null ? System.identityHashCode(this) : _id.hashCode();
	}

	@Override
	public String toString() {
		return _id + " " + _name;
	}
}
