/*
 * Contract for building a configuration string from server plugin resources, which may throw
 * BaseTeamsException.
 */
package com.eldanex.server.embedded.metadata;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.plugin.ServerPluginResources;

public interface CustomTagConfigBuilder {
	public String buildConfig(ServerPluginResources serverPluginResources) throws BaseTeamsException;
}
