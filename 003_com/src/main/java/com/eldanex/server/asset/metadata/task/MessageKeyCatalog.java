/*
 * Holds the resource keys for two error messages about metadata retrieval.
 */
package com.eldanex.server.asset.metadata.task;

public final class MessageKeyCatalog {

	  public static final String MESSAGE_RETRIEVE_METADATA_FAILED_KEY = "message.error.message.retrieve-metadata-failed";  
	  public static final String MESSAGE_NO_PROPERTY_FOUND_KEY = "message.error.message.no.property.found";
	}
