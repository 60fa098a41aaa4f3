/*
 * Looks up a stored asset index plugin record by its identifier, loads the Java class named in
 * that record, and returns a new instance already initialized with the record's attributes. There
 * are two public entry points, one returning SearchPluginInterface and one returning
 * ExternalAssetIndex. Each is paired with a private helper that does the class loading and
 * reflective construction for its type. The only state is the static logger, so every call builds
 * a new plugin object.
 */
package com.eldanex.server.search.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.search.ExternalAssetIndex;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.entity.AssetIndexPluginEntity;
import com.eldanex.server.search.entity.AssetIndexPluginEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Util class for retrieving External Asset Plugins
 * 
 *
 */
public class SearchPluginUtil
{
	private static final Log log = LogFactory.getLog(SearchPluginUtil.class);

	
	/**
	 * retrieves search plugin
	 * 
	 * @param pluginId - id of plugin to retrieve
	 * @param storageContext - storage context
	 * @return
	 * @throws BaseTeamsException
	 */
	public SearchPluginInterface retrievePlugin(TeamsIdentifier pluginId, StorageContext storageContext)
		throws BaseTeamsException
	{
		log.trace(">>retrievePlugin()");
		
		// The storage manager singleton is asked with the caller's storage context, and a null
		// return means no record exists for this id.
		AssetIndexPluginEntity assetIndexPluginEntity 
		= AssetIndexPluginEntityStorageManager.getInstance().getAssetIndexPluginEntity(pluginId, storageContext);

		if (assetIndexPluginEntity == null)
		{
			// A missing record ends the call here, so no class loading is tried; the id appears in
			// the message through string concatenation.
			throw new BaseTeamsException("message.error.search.data.not.found", "search plugin " + pluginId + " not found.");
		}
		
		// The class name stored on the record decides which implementation is built, and
		// initialize runs only after construction succeeds, receiving the record's attribute value
		// as it is.
		SearchPluginInterface plugin = instantiatePlugin(assetIndexPluginEntity.getAssetIndexClassname());
		plugin.initialize(assetIndexPluginEntity.getAssetIndexPluginAttrs());
		
		log.trace("<<retrievePlugin()");
		return plugin;
	}

	
	/**
	 * retrieves legacy search plugin
	 * 
	 * @param pluginId - id of plugin to retrieve
	 * @param storageContext - storage context
	 * @return
	 * @throws BaseTeamsException
	 */
	public ExternalAssetIndex retrieveLegacyPlugin(TeamsIdentifier pluginId, StorageContext storageContext)
		throws BaseTeamsException
	{
		log.trace(">>retrieveLegacyPlugin()");
		
		// Same lookup and the same not-found rule as retrievePlugin; only the type that is built
		// and returned differs.
		AssetIndexPluginEntity assetIndexPluginEntity 
		= AssetIndexPluginEntityStorageManager.getInstance().getAssetIndexPluginEntity(pluginId, storageContext);

		if (assetIndexPluginEntity == null)
		{
			throw new BaseTeamsException("message.error.search.data.not.found", "search plugin " + pluginId + " not found.");
		}
		
		ExternalAssetIndex plugin = instantiateLegacyPlugin(assetIndexPluginEntity.getAssetIndexClassname());
		plugin.initialize(assetIndexPluginEntity.getAssetIndexPluginAttrs());
		
		log.trace("<<retrieveLegacyPlugin()");
		return plugin;
	}
	
	

	/**
	 * instantiates a new plugin class
	 * 
	 * @param pluginClassname - the class name to instantiate
	 * 
	 * @return
	 * 
	 * @throws BaseTeamsException
	 */
	private SearchPluginInterface instantiatePlugin(String pluginClassname)
		throws BaseTeamsException
	{
		log.trace(">>instantiatePlugin()");
		
		Class pluginClass = null;
		
		try
		{
			// The thread context class loader is tried first, then the class loader that loaded this utility.
			pluginClass = Thread.currentThread().getContextClassLoader().loadClass(pluginClassname);
		}
		catch (ClassNotFoundException cnfe)
		{
			// The first failure is only logged at debug level and then dropped, because the second
			// class loader may still find the class.
			if (log.isDebugEnabled())
			{
				log.debug("couldn't load class " + pluginClassname + " trying different classloader", cnfe);
			}
			
			try
			{
				// A failure here is final and is wrapped in BaseTeamsException with the second
				// ClassNotFoundException as its cause.
				pluginClass = getClass().getClassLoader().loadClass(pluginClassname);
			}
			catch (ClassNotFoundException cnfe2)
			{
				throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", "class not found: " + pluginClassname, cnfe2);
			}
		}
		
		
		try
		{
			log.trace("<<instantiatePlugin()");
			// Class.newInstance needs an accessible no-argument constructor; if the loaded class
			// is not a SearchPluginInterface, the cast throws ClassCastException, which none of
			// the catch blocks below handle.
			return (SearchPluginInterface) pluginClass.newInstance();	
		}
		catch (InstantiationException ie)
		{
			// InstantiationException arises when the class is abstract, is an interface, or has no
			// no-argument constructor.
			throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", 
					"could not instantiate: " + pluginClass.getName() + ".  the plugin must implement SearchPluginInterface", ie);
		}
		catch (IllegalAccessException iae)
		{
			// IllegalAccessException arises when the class or its no-argument constructor is not
			// accessible from this class.
			throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", 
					"could not instantiate (illegal argument): " + pluginClass.getName() + ".  the plugin must implement SearchPluginInterface", iae);
		}

	}


	/**
	 * instantiates a new legacy plugin class
	 * 
	 * @param pluginClassname - the class name to instantiate
	 * 
	 * @return
	 * 
	 * @throws BaseTeamsException
	 */
	private ExternalAssetIndex instantiateLegacyPlugin(String pluginClassname)
		throws BaseTeamsException
	{
		log.trace(">>instantiateLegacyPlugin()");
		
		Class pluginClass = null;
		
		try
		{
			// Follows instantiatePlugin step for step, trying the context class loader first; only
			// the cast target differs.
			pluginClass = Thread.currentThread().getContextClassLoader().loadClass(pluginClassname);
		}
		catch (ClassNotFoundException cnfe)
		{
			if (log.isDebugEnabled())
			{
				log.debug("couldn't load class " + pluginClassname + " trying different classloader", cnfe);
			}
			
			// try again with different classloader
			try
			{
				pluginClass = getClass().getClassLoader().loadClass(pluginClassname);
			}
			catch (ClassNotFoundException cnfe2)
			{
				throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", "class not found: " + pluginClassname, cnfe2);
			}
		}
		
		
		try
		{
			log.trace("<<instantiateLegacyPlugin()");
			// Casts to ExternalAssetIndex; a class of another type raises ClassCastException,
			// which escapes without being wrapped.
			return (ExternalAssetIndex) pluginClass.newInstance();	
		}
		catch (InstantiationException ie)
		{
			throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", 
					"could not instantiate: " + pluginClass.getName() + ".  the plugin must implement SearchPluginInterface", ie);
		}
		catch (IllegalAccessException iae)
		{
			throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", 
					"could not instantiate (illegal argument): " + pluginClass.getName() + ".  the plugin must implement SearchPluginInterface", iae);
		}

	}

}
