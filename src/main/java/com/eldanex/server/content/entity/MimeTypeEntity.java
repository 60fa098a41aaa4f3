package com.eldanex.server.content.entity;

import com.eldanex.content.MimeType;
import com.eldanex.entity.TeamsIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class wraps a MimeType object together with its transformer ids and
 * content pre-process map
 */
public class MimeTypeEntity
{
    private MimeType _mimeType;
    private String _id;
    private Collection<String> _transformerIds;
    private Map<String,String> _contentPreProcessMap;

    /**
     * @return the _mimeType
     */
    public MimeType getMimeType()
    {
        return _mimeType;
    }

    /**
     * @param mimeType the _mimeType to set
     */
    public void setMimeType(MimeType mimeType)
    {
        _mimeType = mimeType;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id)
    {
        this._id = id;
    }


    /**
     * @return the _transformerIds
     */
    public Collection<String> getTransformerIds()
    {
        return _transformerIds;
    }


    /**
     * @param transformerIds the _transformerIds to set
     */
    public void setTransformerIds(Collection<String> transformerIds)
    {
        _transformerIds = transformerIds;
    }


    /**
     * This method copies the transformer ids and the content pre-process map
     * into the wrapped MimeType
     */
    public void initializeData()
    {
        // Throws if setTransformerIds was never called; an empty collection clears the import
        // transformer ids to null and leaves the content pre-process map untouched.
        if(_transformerIds.isEmpty() == true)
        {
            _mimeType.setImportTransformerIds(null);
        }
        else
        {
            // Sized to the id count so each string becomes one TeamsIdentifier in the same
            // iteration order.
            ArrayList<TeamsIdentifier> idList = new ArrayList<TeamsIdentifier>(_transformerIds.size());
            Iterator<String> idIter = _transformerIds.iterator();
            while(idIter.hasNext() == true)
            {
                String idString = idIter.next();
                idList.add(new TeamsIdentifier(idString));
                //drop map entries that have no value
                if(_contentPreProcessMap != null && _contentPreProcessMap.containsKey(idString) == true){
                	String value = _contentPreProcessMap.get(idString);
                	if(value == null){
                		// Only keys matching a transformer id are checked, so a null-valued entry
                		// under any other key stays in the map and is copied below.
                		_contentPreProcessMap.remove(idString);
                	}
                }
            }
            // The list is already fully built here, so the mime type never sees a partial id list.
            _mimeType.setImportTransformerIds(idList);
            
            // A null or empty map leaves the mime type's existing pre-process map as it was.
            if(_contentPreProcessMap != null && _contentPreProcessMap.isEmpty() == false){
            	//copy the map into a plain HashMap
            	HashMap<String,String> nonHibernateMap = new HashMap<String,String>();
            	// The map is set on the mime type before it is filled, so the mime type holds the
            	// same instance that the loop fills.
            	_mimeType.setContentPreProcessMap(nonHibernateMap);
            	Set<String> keys = _contentPreProcessMap.keySet();
            	// Each put writes the value back under its own key and returns the prior value,
            	// which is what goes into the new map; the key set is not changed by this.
            	for(String key : keys){
            		//copy entry by entry instead of using putAll
            		nonHibernateMap.put(key, _contentPreProcessMap.put(key, _contentPreProcessMap.get(key)));
            	}
    		}
        }
    }

	/**
	 * @return the _contentPreProcessMap
	 */
	public Map<String,String> getContentPreProcessMap() {
		return _contentPreProcessMap;
	}


	/**
	 * @param transformerMap the _contentPreProcessMap to set
	 */
	public void setContentPreProcessMap(Map<String,String> transformerMap) {
		this._contentPreProcessMap = transformerMap;
	}
}
