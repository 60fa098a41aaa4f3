package com.eldanex.metadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;

/**
 * Helpers on metadata structures: cloning, freezing, merging and pruning collections, and the
 * settings that make fields required per model.
 */
public final class MetadataUtils {

	private static final Log log = LogFactory.getLog(MetadataUtils.class);

	/** Settings component of the metadata settings. */
	public static final String SETTINGS_COMPONENT = "METADATA";

	/** Settings key of the required-fields-by-model settings. */
	public static final String REQUIRED_FIELDS_BY_MODEL_KEY = "REQUIRED_FIELDS_BY_MODEL";

	/** Setting (under METADATA/REQUIRED_FIELDS_BY_MODEL) that turns required fields by model on (Y/N). */
	public static final String REQUIRED_FIELDS_BY_MODEL_ENABLED = "ENABLED";

	private MetadataUtils() {
	}

	/**
	 * A copy of the object and everything it refers to (made by serialization); a copy of a frozen
	 * element is not frozen.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T createDeepClone(T object) {
		if (object == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			return (T) in.readObject();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to clone " + object, e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Unable to clone " + object, e);
		}
	}

	/**
	 * A copy of the field with copies of its value(s); a table column's copy names the column's parent
	 * table (the table is not copied, and the copy is not among its columns).
	 */
	public static MetadataField createCloneForField(MetadataField field) {
		if (field == null) {
			return null;
		}
		MetadataTable parent = null;
		if (field instanceof MetadataTableField) {
			parent = ((MetadataTableField) field).getParentTable();
		}
		MetadataField clone;
		if (parent == null) {
			clone = createDeepClone(field);
		} else {
			// clone without the table, so the whole table is not copied along with the column
			MetadataTableField tableField = (MetadataTableField) field;
			tableField.setParentTable(null);
			try {
				clone = createDeepClone(field);
			} finally {
				tableField.setParentTable(parent);
			}
			((MetadataTableField) clone).setParentTable(parent);
		}
		return clone;
	}

	/** Freezes the element and everything inside it. */
	public static void makeElementObjectImmutable(MetadataElement element) {
		if (element != null) {
			element.makeImmutable();
		}
	}

	/**
	 * Merges source into destination: an element of source whose id destination lacks is added; one
	 * that destination holds too replaces it when override is set, else destination's stays.
	 * Categories standing in both are merged the same way, element by element.
	 */
	public static void mergeMetadataCollections(MetadataCollection destination, MetadataCollection source, boolean override) {
		if (destination == null || source == null) {
			return;
		}
		for (MetadataElement element : source.getMetadataElements()) {
			MetadataElement existing = element.getId() == null ? null : destination.findElementById(element.getId());
			if (existing == null) {
				destination.addMetadataElement(element);
			} else if (existing instanceof MetadataCategory && element instanceof MetadataCategory) {
				mergeMetadataCollections((MetadataCollection) existing, (MetadataCollection) element, override);
			} else if (override) {
				replace(destination, existing, element);
			}
		}
	}

	/** Puts the replacement where the existing element stands (in the collection or one inside it). */
	private static boolean replace(MetadataCollection collection, MetadataElement existing, MetadataElement replacement) {
		List<MetadataElement> elements = collection.getMetadataElementList();
		for (int i = 0; i < elements.size(); i++) {
			MetadataElement e = elements.get(i);
			if (e == existing) {
				List<MetadataElement> copy = new ArrayList<MetadataElement>(elements);
				copy.set(i, replacement);
				collection.setMetadataElements(copy);
				if (collection instanceof MetadataTable && replacement instanceof MetadataTableField) {
					((MetadataTableField) replacement).setParentTable((MetadataTable) collection);
				}
				return true;
			}
			if (e instanceof MetadataCollection && replace((MetadataCollection) e, existing, replacement)) {
				return true;
			}
		}
		return false;
	}

	/** True when a field in the collection (or inside it) keeps values per locale. */
	public static boolean metadataCollectionHasMultilingualFields(MetadataCollection collection) {
		if (collection == null) {
			return false;
		}
		for (MetadataField field : collection.getAllMetadataFields()) {
			if (field.isMultilingual()) {
				return true;
			}
		}
		return false;
	}

	/** Removes the scalar fields without a value, and the table columns without a row holding one. */
	public static void removeFieldsWithNullValuesFromCollection(MetadataCollection collection) {
		if (collection == null) {
			return;
		}
		for (MetadataField field : collection.getAllMetadataFields()) {
			if (field.hasNullValue()) {
				collection.removeMetadataElement(field);
			}
		}
	}

	/** Removes the fields that may not be edited (table columns included). */
	public static void removeNonEditableFieldsFromCollection(MetadataCollection collection) {
		if (collection == null) {
			return;
		}
		for (MetadataField field : collection.getAllMetadataFields()) {
			if (!field.isEditable()) {
				collection.removeMetadataElement(field);
			}
		}
	}

	/** Removes the categories and tables (at any depth) that hold no field. */
	public static void removeEmptyCollectionsFromCollection(MetadataCollection collection) {
		if (collection == null) {
			return;
		}
		for (MetadataElement element : collection.getMetadataElements()) {
			if (element instanceof MetadataCollection) {
				MetadataCollection inner = (MetadataCollection) element;
				removeEmptyCollectionsFromCollection(inner);
				if (!inner.containsFields()) {
					collection.removeMetadataElement(inner, false);
				}
			}
		}
	}

	/**
	 * True when the required flags of fields are set per model (setting
	 * METADATA / REQUIRED_FIELDS_BY_MODEL / ENABLED is Y or true).
	 */
	public static boolean isRequiredFieldsByModelConfigured() {
		String value = Preferences.getPreference(SETTINGS_COMPONENT, REQUIRED_FIELDS_BY_MODEL_KEY, REQUIRED_FIELDS_BY_MODEL_ENABLED, "N");
		return "Y".equalsIgnoreCase(value.trim()) || "TRUE".equalsIgnoreCase(value.trim());
	}

	/**
	 * The ids of the fields required in the model: the comma-separated list of setting
	 * METADATA / REQUIRED_FIELDS_BY_MODEL / model id; null when the model has no such setting.
	 */
	public static List<TeamsIdentifier> retrieveRequiredMetadataFieldIdsByModel(TeamsIdentifier modelId) {
		if (modelId == null) {
			return null;
		}
		String value = Preferences.getPreference(SETTINGS_COMPONENT, REQUIRED_FIELDS_BY_MODEL_KEY, modelId.asString());
		if (value == null) {
			return null;
		}
		List<TeamsIdentifier> ids = new ArrayList<TeamsIdentifier>();
		for (String id : value.split(",")) {
			if (id.trim().length() > 0) {
				ids.add(new TeamsIdentifier(id.trim()));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Required fields of model " + modelId + ": " + ids);
		}
		return ids;
	}
}
