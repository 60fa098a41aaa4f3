/*
 * Wraps a TransformerInfo together with a separately stored id and implementation class, which
 * take priority over the wrapped object's own values when it is read back. getTransformerInfo
 * writes those overrides into the wrapped object itself, while getEntityId reads the wrapped id
 * directly. The stored id is therefore reflected there only after getTransformerInfo has run.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.transformer.Transformer;
import com.eldanex.transformer.TransformerInfo;

import java.util.Map;

public class TransformerInfoEntity implements TeamsEntity
{

	/**
	 * the TransformerInfo represented by this POJO
	 */
	private TransformerInfo _transformerInfo;	

	/**
	 * the id of the transformer. Overrides _transformerInfo ID
	 */
	private String _id;
	
	/**
	 * the class that implements the Transformer interface. Overrides _transformerInfo property.
	 */
	private String _implementationClass;

	/**
	 * the Transformer that implements this configuration
	 */
	private Transformer _transformer;	
	
	private Map<String, String> _configurationAttributesMap;
	
	/**
	 * default constructor
	 */
	public TransformerInfoEntity(){}

	
	public TransformerInfo getTransformerInfo() 
	{
		// Each override is applied only when both the wrapped object and the override are
		// non-null; a null override keeps whatever the wrapped object already holds.
		if (_transformerInfo != null && _id != null)
			_transformerInfo.setId(new TeamsIdentifier(_id));
		
		if (_transformerInfo != null && _implementationClass != null)
			_transformerInfo.setImplementationClass(_implementationClass);
		
		return _transformerInfo;
	}

	public void setTransformerInfo(TransformerInfo transformerInfo) 
	{
		this._transformerInfo = transformerInfo;
	}

	/**
	 * @see TeamsEntity#getEntityId()
	 */
	public TeamsIdentifier getEntityId()
	{
		// No wrapped object means no entity id, even when an id string has been set.
		if (_transformerInfo == null) return null;
		return _transformerInfo.getId();
	}


	public String getId() {
		return _id;
	}


	public void setId(String id) {
		this._id = id;
	}


	public String getImplementationClass() {
		return _implementationClass;
	}


	public void setImplementationClass(String implementationClass) {
		this._implementationClass = implementationClass;
	}


	public Transformer getTransformer() {
		return _transformer;
	}


	public void setTransformer(Transformer transformer) {
		this._transformer = transformer;
	}
	
	public Map<String, String> getConfigurationAttributesMap() 
	{
		return _configurationAttributesMap;
	}


	public void setConfigurationAttributesMap(
			Map<String, String> configurationAttributesMap) 
	{
		this._configurationAttributesMap = configurationAttributesMap;
	}
	
}
