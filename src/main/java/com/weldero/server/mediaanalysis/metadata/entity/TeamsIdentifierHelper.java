/*
 * Converts group ids between number and string identifier forms, using decimal text.
 */
package com.weldero.server.mediaanalysis.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;

public class TeamsIdentifierHelper {
	static TeamsIdentifier toTeamsIdentifier(TeamsNumberIdentifier id) {
		return new TeamsIdentifier(Long.toString(id.asLong()));
	}
	
	/**
	 * A null id throws, and text that is not a decimal long fails in parseLong.
	 */
	static TeamsNumberIdentifier toTeamsNumberIdentifier(TeamsIdentifier id) {
		return new TeamsNumberIdentifier(Long.parseLong(id.asString()));
	}
}
