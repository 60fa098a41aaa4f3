package com.eldanex.server.transformer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.transformer.TransformerInstance;

/**
 * A delivery template run on a managed directory (named location) that holds an export's output.
 */
public interface ManagedDirectoryTranformer
{
	/**
	 * Delivers the content of the managed directory as the transformer instance says.
	 */
	public ManagedDirectoryTransformerResult executeTransformer(TeamsIdentifier managedDirectoryId, TransformerInstance transformerInstance,
			ServerPluginResources serverPluginResources) throws BaseTeamsException;
}
