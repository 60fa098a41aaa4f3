/*
 * Serializable holder pairing a name with an age duration, both fixed by the constructor and
 * exposed only through getters.
 */
package com.eldanex.server.asset.imprt;

import java.io.Serializable;

public class ImportCleanupTimerData implements Serializable {
	private String name;
	private Long ageDuration;
	
	public ImportCleanupTimerData(String name, Long ageDuration) {
		this.name = name;
		this.ageDuration = ageDuration;
	}
	
	public String getName() {
		return this.name;
	}

	public Long getAgeDuration() {
		return this.ageDuration;
	}
}
