/*
 * Holds the values of one export list element as a plain bean, with one getter and one setter per
 * field and no logic between them.
 */
package com.eldanex.server.export.entity;

/**
 * No constructor or validation is declared, so every field starts as null and stays null until its
 * setter is called. The class does not declare equals or hashCode, so it keeps the versions from
 * Object, and two instances with the same values are not equal.
 */
public class ExportListElementEntity {
	
	/**
	 * Every field uses a wrapper type rather than a primitive, so null can stand for a value that
	 * was never set.
	 */
	private Long _id = null;
	private Long _exportListId = null;
	private String _name = null;
	private String _elementType = null;
	private Long _sequenceNumber = null;
	private String _description = null;
	private String _assetId = null;
	/**
	 * A null here cannot be unboxed, so assigning the result of getIsLatestVersion() to a boolean
	 * without a null check throws NullPointerException.
	 */
	private Boolean _isLatestVersion = null;
	private Long _setId = null;
	private Long _searchId = null;
	/**
	 * The transformer id and its arguments are kept as two separate strings, and the setters store
	 * them exactly as given, including null or empty values.
	 */
	private String _transformerId = null;
    private String _transformerArgs = null;
	private String _notes = null;
	private String _memo = null;
	
	
	public Long getId() {
	  return _id;
	}
    public void setId(Long id) {
	  _id = id;
	}
    public Long getExportListId() {
      return _exportListId;
    }
    public void setExportListId(Long exportListId) {
      _exportListId = exportListId;
    }
    public String getName() {
      return _name;
    }
    public void setName(String name) {
      _name = name;
    }
    public String getElementType() {
      return _elementType;
    }
    public void setElementType(String elementType) {
      _elementType = elementType;
    }
    public Long getSequenceNumber() {
      return _sequenceNumber;
    }
    public void setSequenceNumber(Long sequenceNumber) {
      _sequenceNumber = sequenceNumber;
    }
    public String getDescription() {
      return _description;
    }
    public void setDescription(String description) {
      _description = description;
    }
    public String getAssetId() {
      return _assetId;
    }
    public void setAssetId(String assetId) {
      _assetId = assetId;
    }
    public Boolean getIsLatestVersion() {
      return _isLatestVersion;
    }
    public void setIsLatestVersion(Boolean latestVersion) {
      _isLatestVersion = latestVersion;
    }
    public Long getSetId() {
      return _setId;
    }
    public void setSetId(Long setId) {
      _setId = setId;
    }
    public Long getSearchId() {
      return _searchId;
    }
    public void setSearchId(Long searchId) {
      _searchId = searchId;
    }
    public String getTransformerId()
    {
      return _transformerId;
    }
    public void setTransformerId(String transformerId)
    {
      _transformerId = transformerId;
    }
    public String getTransformerArgs()
    {
      return _transformerArgs;
    }
    public void setTransformerArgs(String transformerArgs)
    {
      _transformerArgs = transformerArgs;
    }
    public String getNotes() {
      return _notes;
    }
    public void setNotes(String notes) {
      _notes = notes;
    }
    public String getMemo() {
      return _memo;
    }
    public void setMemo(String memo) {
      _memo = memo;
    }

}
