package com.weldero.server.activity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.weldero.activity.ActionProperty;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import java.util.ArrayList;
import java.util.Collection;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for providing base functionalities (like properties, context methods) to all job actions(steps, deciders, assemblers, etc)
 * This class is the root of all job actions.
 *
 *
 */
public abstract class BaseActivityAction {

	private static final Log log = LogFactory.getLog(BaseActivityAction.class);
	
	/**
	 * These are the bean properties configured for configuring the job action.
	 * This properties should be set during spring bean configuration.
	 * eg:
	 * <code>
	 * <property name="beanProperties">
	 *        <map>
	 *		<entry key="asset.asset_type_id" value="3" />
	 *		<entry key="asset.asset_type_id" value="3" />
	 *	    </map>
	 *   </property>
	 * </code> 
	 */
	private Map<String,String> beanProperties;
	
	/**
	 * These are the activity properties which are being set during save of JobAction configuration. 
	 */
	private Set<ActionProperty> actionProperties;
	
	
	abstract protected void initializeProperties(Set<ActionProperty> actionsProperties) ;
	
	/**
	 * This method should include the properties which are common across all job actions.
	 */
	abstract protected void initializeBaseProperties(Set<ActionProperty> actionProperties);
	
	
	/**
	 * Never returns null: an unset map is replaced by an empty HashMap held by this instance, so
	 * callers may add entries to it directly.
	 */
	public Map<String, String> getBeanProperties() {
		if(beanProperties==null) {
			beanProperties = new HashMap<String, String>();
		}
		return beanProperties;
	}

	public void setBeanProperties(Map<String, String> beanProperties) {
		this.beanProperties = beanProperties;
	}

	/**
	 * This method will initialize the properties defined for the activity and returns the same.
	 */
	public Set<ActionProperty> getActionProperties() {
		// Both initializers run on every call, not only on creation, so subclasses must tolerate
		// being applied to a set they already filled; the LinkedHashSet keeps insertion order.
		if(actionProperties==null) {
			actionProperties = new LinkedHashSet<ActionProperty>();
		}
		// Base properties are added before the action-specific ones, which fixes their order in
		// the returned set.
		initializeBaseProperties(this.actionProperties);
		initializeProperties(this.actionProperties);
		return actionProperties;
	}

	public void setActionProperties(Set<ActionProperty> actionProperties) {
		this.actionProperties = actionProperties;
	}

	
	/**
	 * This method has utility for getting the data from job context. This method should be used only if the developer exactly knows that the
	 * value retrieved from the context is not modified by any of the actions executed before the current one.
	 * @param keyOrValue - this value should be surrounded by {} if it is intended for retrieving the value from context else the same value cn be returned by the
	 * method.
	 * @return the value retrieved from context or the same value.
	 */
	public Object getDataFromContext(Object keyOrValue, JobContext jobContext) {
		log.trace(">>getDataFromContext()");
		Object value = keyOrValue;
		// Only strings can name a context key; any other object, and null, is returned unchanged.
		if(keyOrValue!=null && keyOrValue instanceof String) {
			String keyOrValueString = keyOrValue.toString();
			if(keyOrValueString.startsWith("{")
					&& keyOrValueString.endsWith("}")) {
				// Strips exactly one outer brace pair, e.g. "{assetId}" reads key "assetId"; "{}"
				// reads the empty key. A string that is not wrapped, such as "3", is returned as
				// the literal value.
				String key = keyOrValueString.substring(1, keyOrValueString.length()-1);
				// A missing key yields null rather than the original string.
				value = jobContext.getData().get(key);
			}
		}
		log.trace("<<getDataFromContext()");
		return value;
	}
	
	/**
	 * This method has the logic to put data into the job context. If the key is surrounded by "{}", the braces are
	 * stripped before the data is set into the context.
	 * @param key with or without surrounding curly braces.
	 */
	public void setDataToContext(String key,Object value,JobContext jobContext ) {
		log.trace(">>setDataToContext()");
		// The braces are stripped only when the key both starts and ends with one; otherwise the
		// key is used as given, and a null key is passed on to the context map.
		if(key!=null && key.startsWith("{") && key.startsWith("{")
				&& key.endsWith("}")) {
				key = key.substring(1, key.length()-1);
		}
		jobContext.getData().put(key, value);
		log.trace("<<setDataToContext()");
	}

	/**
	 * The asset ids a context value holds: a list (or list wrapper) of asset ids or id strings, a single id, or a
	 * comma-separated string of ids; null gives an empty list.
	 */
	public List<AssetIdentifier> getAssetIds(Object assetIdsObject) {
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
		if (assetIdsObject instanceof ListContextWrapper) {
			assetIdsObject = ((ListContextWrapper<?>) assetIdsObject).getListData();
		}
		if (assetIdsObject instanceof Collection) {
			for (Object id : (Collection<?>) assetIdsObject) {
				if (id instanceof AssetIdentifier) {
					assetIds.add((AssetIdentifier) id);
				} else if (id instanceof TeamsIdentifier) {
					assetIds.add(new AssetIdentifier(((TeamsIdentifier) id).asString()));
				} else if (id != null && id.toString().trim().length() > 0) {
					assetIds.add(new AssetIdentifier(id.toString().trim()));
				}
			}
		} else if (assetIdsObject instanceof AssetIdentifier) {
			assetIds.add((AssetIdentifier) assetIdsObject);
		} else if (assetIdsObject instanceof TeamsIdentifier) {
			assetIds.add(new AssetIdentifier(((TeamsIdentifier) assetIdsObject).asString()));
		} else if (assetIdsObject instanceof String) {
			for (String id : ((String) assetIdsObject).split(",")) {
				if (id.trim().length() > 0) {
					assetIds.add(new AssetIdentifier(id.trim()));
				}
			}
		}
		return assetIds;
	}

	/**
	 * The folder id a context value holds: an asset id, another identifier or an id string; null when it holds none.
	 */
	public AssetIdentifier getContainerId(Object containerIdObject) {
		if (containerIdObject instanceof AssetIdentifier) {
			return (AssetIdentifier) containerIdObject;
		} else if (containerIdObject instanceof TeamsIdentifier) {
			return new AssetIdentifier(((TeamsIdentifier) containerIdObject).asString());
		} else if (containerIdObject != null && containerIdObject.toString().trim().length() > 0) {
			return new AssetIdentifier(containerIdObject.toString().trim());
		}
		return null;
	}

}
