package com.eldanex.server.asset.metadata.task;

/**
 * Message key catalog for asset metadata tasks. 
 */
public final class MessageKeyCatalog
{

	/** Internal error message in error message when retrieve metadata fails. */
	public static final String MESSAGE_RETRIEVE_METADATA_FAILED_KEY = "message.error.message.retrieve-metadata-failed";

	/** No property with corresponding identifier error message key */
	public static final String MESSAGE_NO_PROPERTY_FOUND_KEY = "message.error.message.no.property.found";

	/** Multilingual value for non-multilingual field */
	public static final String MESSAGE_ML_VALUE_FOR_NON_ML_FIELD_KEY = "message.error.multilingual.value.for.non-multilingual.field";

	/** Multilingual value for domained field */
	public static final String MESSAGE_ML_VALUE_FOR_DOMAINED_FIELD_KEY = "message.error.multilingual.value.for.domained.field";

	/** Invalid multilingual value for field */
	public static final String MESSAGE_ML_VALUE_INVALID_KEY = "message.error.multilingual.value.invalid";

}
