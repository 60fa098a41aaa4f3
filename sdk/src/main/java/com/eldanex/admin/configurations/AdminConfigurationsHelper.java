package com.eldanex.admin.configurations;

/**
 * Shared definitions of the administration configuration import and export.
 */
public final class AdminConfigurationsHelper {

	/** Whether an imported item is created or updates an existing one. */
	public enum PROCESS_ACTION {
		CREATE, UPDATE
	}

	private AdminConfigurationsHelper() {
	}
}
