/*
 * Looks up a stored search-plugin record by identifier, loads the Java class it names, creates an
 * instance with its no-argument constructor and initializes it with the record's stored attributes
 * before returning it. There are two parallel paths: one yields a SearchPluginInterface and the
 * other an ExternalAssetIndex, and each pairs a public retrieve method with a private instantiate
 * helper. The only field is a shared logger, so the retrieve methods keep no state between calls.
 * A missing record, an unloadable class or a class that cannot be instantiated surfaces as a
 * BaseTeamsException carrying a message key.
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

public class SearchPluginUtil
{

    private static final Log log = LogFactory.getLog(SearchPluginUtil.class);

    
    /**
     * Reads the record through the storage manager singleton using the caller's storage context,
     * then creates the named class and calls initialize with the record's attributes before
     * returning it, so callers get an initialized plugin.
     */
    public SearchPluginInterface retrievePlugin(TeamsIdentifier pluginId, StorageContext storageContext) throws BaseTeamsException
    {
        log.trace(">>retrievePlugin()");
        AssetIndexPluginEntityStorageManager pluginStore = AssetIndexPluginEntityStorageManager.getInstance();
        AssetIndexPluginEntity assetIndexPluginEntity = pluginStore.getAssetIndexPluginEntity(pluginId, storageContext);
        // A missing record is reported with the data-not-found message key instead of being
        // returned as null.
        if (assetIndexPluginEntity == null) {
            throw new BaseTeamsException("message.error.search.data.not.found", "search plugin " + pluginId + " not found.");
        }
        SearchPluginInterface plugin = instantiatePlugin(assetIndexPluginEntity.getAssetIndexClassname());
        plugin.initialize(assetIndexPluginEntity.getAssetIndexPluginAttrs());
        
        log.trace("<<retrievePlugin()");
        return plugin;
    }
    
    /**
     * Follows the same lookup and initialization sequence as retrievePlugin, but the object comes
     * from the legacy helper and must be an ExternalAssetIndex.
     */
    public ExternalAssetIndex retrieveLegacyPlugin(TeamsIdentifier pluginId, StorageContext storageContext) throws BaseTeamsException
    {
        log.trace(">>retrieveLegacyPlugin()");
        AssetIndexPluginEntityStorageManager pluginStore = AssetIndexPluginEntityStorageManager.getInstance();
        AssetIndexPluginEntity assetIndexPluginEntity = pluginStore.getAssetIndexPluginEntity(pluginId, storageContext);
        if (assetIndexPluginEntity == null) {
            throw new BaseTeamsException("message.error.search.data.not.found", "search plugin " + pluginId + " not found.");
        }
        ExternalAssetIndex plugin = instantiateLegacyPlugin(assetIndexPluginEntity.getAssetIndexClassname());
        plugin.initialize(assetIndexPluginEntity.getAssetIndexPluginAttrs());
        
        log.trace("<<retrieveLegacyPlugin()");
        return plugin;
    }
    
    /**
     * Nothing is cached, so each retrieval builds a new plugin object.
     */
    private SearchPluginInterface instantiatePlugin(String pluginClassname) throws BaseTeamsException
    {
        log.trace(">>instantiatePlugin()");
        
        Class pluginClass = null;
        try {
            try {
                // The thread's context class loader is tried first. The loader that loaded this
                // utility is used only when the first one reports ClassNotFoundException, and if
                // both fail, the second loader's exception becomes the cause.
                pluginClass = Thread.currentThread().getContextClassLoader().loadClass(pluginClassname);
            } catch (ClassNotFoundException ex) {
                // fall back to the classloader of this class
                if (log.isDebugEnabled()) log.debug("couldn't load class " + pluginClassname + " trying different classloader", ex);
                pluginClass = this.getClass().getClassLoader().loadClass(pluginClassname);
            }
        } catch (ClassNotFoundException e1) {
            throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", "class not found: " + pluginClassname, e1);
        }
        
        try {
            
            log.trace("<<instantiatePlugin()");
            // newInstance needs an accessible no-argument constructor on a concrete class. An
            // abstract class raises InstantiationException and an inaccessible constructor raises
            // IllegalAccessException, and both are wrapped with the plugin-load message key.
            return (SearchPluginInterface)pluginClass.newInstance();
            
        } catch (InstantiationException e) {
            throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", "could not instantiate: " + pluginClass.getName() + ".  the plugin must implement SearchPluginInterface", e);
        } catch (IllegalAccessException e) {        
            throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", "could not instantiate (illegal argument): " + pluginClass.getName() + ".  the plugin must implement SearchPluginInterface", e);
        }
    }

    /**
     * Mirrors instantiatePlugin step for step, including the two-loader lookup and the error
     * wrapping; only the cast target differs.
     */
    private ExternalAssetIndex instantiateLegacyPlugin(String pluginClassname) throws BaseTeamsException
    {
        log.trace(">>instantiateLegacyPlugin()");
        
        Class pluginClass = null;
        try {
            try {
                pluginClass = Thread.currentThread().getContextClassLoader().loadClass(pluginClassname);
            } catch (ClassNotFoundException ex) {
                // fall back to the classloader of this class
                if (log.isDebugEnabled()) log.debug("couldn't load class " + pluginClassname + " trying different classloader", ex);
                pluginClass = this.getClass().getClassLoader().loadClass(pluginClassname);
            }
        } catch (ClassNotFoundException e1) {
            throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", "class not found: " + pluginClassname, e1);
        }
        
        try {
            
            log.trace("<<instantiateLegacyPlugin()");
            return (ExternalAssetIndex)pluginClass.newInstance();
            
        } catch (InstantiationException e) {
            throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", "could not instantiate: " + pluginClass.getName() + ".  the plugin must implement SearchPluginInterface", e);
        } catch (IllegalAccessException e) {        
            throw new BaseTeamsException("message.error.search.asset.index.unable.to.load.plugin", "could not instantiate (illegal argument): " + pluginClass.getName() + ".  the plugin must implement SearchPluginInterface", e);
        }
    }

}
