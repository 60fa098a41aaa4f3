/*
 * Wraps a TransformerInfo together with its stored string id, implementation class name,
 * configuration attribute map and a Transformer reference. The id is kept in _id and is pushed
 * into the wrapped info each time getTransformerInfo is called, so callers reading the info see
 * the stored id.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.transformer.Transformer;
import com.eldanex.transformer.TransformerInfo;

import java.util.Map;

/**
 * Hibernate entity object for a transformer
 * 
 */
public class TransformerInfoEntity implements TeamsEntity {

    private TransformerInfo _transformerInfo;
    private String _id;
    private String _implementationClass;
    private Transformer _transformer;
    private Map<String, String> _configurationAttributesMap;
    
    public TransformerInfo getTransformerInfo() {
    	// The copy is skipped when either the info or _id is null, so a missing _id leaves
    	// whatever id the info already has.
    	if (_transformerInfo != null && _id != null) {
    		_transformerInfo.setId(new TeamsIdentifier(_id));
    	}
        return _transformerInfo;
    }
    
    public void setTransformerInfo(TransformerInfo transformerInfo) {
        this._transformerInfo = transformerInfo;
    }
    
    @Override
    public TeamsIdentifier getEntityId() {
    	// Reads the id from the wrapped info rather than from _id. _id reaches the info only
    	// through getTransformerInfo, so a freshly set _id shows here only after that call.
    	if (_transformerInfo == null) return null;
    	return _transformerInfo.getId();
    }

	/**
	 * @return Returns the id.
	 */
	public String getId() {
		return _id;
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(String id) {
		this._id = id;
	}
	/**
	 * @return Returns the implementationClass.
	 */
	public String getImplementationClass() {
		return _implementationClass;
	}
	/**
	 * @param implementationClass The implementationClass to set.
	 */
	public void setImplementationClass(String implementationClass) {
		this._implementationClass = implementationClass;
	}

	public Transformer getTransformer() {
		return _transformer;
	}
	
	public void setTransformer(Transformer transformer) {
		this._transformer = transformer;
	}

	/**
	 * @return Returns the configurationAttributesMap.
	 */
	public Map<String, String> getConfigurationAttributesMap() {
		return _configurationAttributesMap;
	}
	/**
	 * @param configurationAttributesMap The configurationAttributesMap to set.
	 */
	public void setConfigurationAttributesMap(Map<String, String> configurationAttributesMap) {
		this._configurationAttributesMap = configurationAttributesMap;
	}

}
