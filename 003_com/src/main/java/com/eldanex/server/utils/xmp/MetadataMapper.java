package com.eldanex.server.utils.xmp;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.transformer.TransformerArgument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Namespace;

/**
 * This class provides two main functions:
 *  1. Process and store the transformer arguments relating to XMP
 *      configuration (namespaces, field mapping).
 *  2. Provide configuration data to XMP Reader/Writers
 * 
 */

public class MetadataMapper {

	/**
	 * Each argument is read by name, option and argument number; the number is the slot the value
	 * fills.
	 */
	private List<TransformerArgument> _args;
	private List<XMPField> _xmpFields;
	private List<Namespace> _namespaces;
	private static final Logger _logger = Logger.getLogger(MetadataMapper.class.getName());

	/**
	 * A null list becomes empty, so both configurations initialise to empty lists.
	 */
	public MetadataMapper(List<TransformerArgument> args) {
		if (args != null) {
			_args = args;
			_logger.debug("Number of transformer arguments: " + args.size());
		} else {
			_args = new ArrayList<TransformerArgument>();
			_logger.warn("Warning:  No arguments supplied to the Metadata mapper");
		}
	}

	/**
	 * Initialize the class, ensuring that the XMPField/Namespace parameters
	 * are set.
	 * 
	 * @throws BaseTeamsException
	 */
	public void init() throws BaseTeamsException {

		// Each configuration is built at most once; later calls reuse the cached list.
		if (_xmpFields == null)
			_initXMPFields();

		if (_namespaces == null)
			_initNamespaces();
	}

	/**
	 * Ensure that the list has the specified number of elements.
	 * The requested number of list elements will be created
	 * if necessary.
	 * @param size The minimum number of elements the list must contain.
	 * @param gList List for which to set the number of elements.
	 */
	private void _growList(int size, List gList) {
		_logger.debug("growing list from " + gList.size() + " to " + size);
		// Pads with empty lists up to size. A later add at index size then lands exactly in that
		// slot; for example a size-0 list and number 2 gives slots 0 and 1, then the entry at 2.
		for (int i = gList.size(); i < size; i++) {
			gList.add(new ArrayList(2));
		}
	}

	/**
	 * Process Namespace config params and store in a class array
	 * 
	 */
	private void _initNamespaces() {
		Iterator<TransformerArgument> transArgs = _args.iterator();
		// Capacity halved because each entry normally takes two arguments.
		List<Namespace> namespaceList = new ArrayList(_args.size() / 2);
		TransformerArgument transArg = null;
		String optionName = null;
		String argName = null;
		List<List<String>> tempList = new ArrayList<List<String>>(_args.size() - 0);

		while (transArgs.hasNext()) {
			transArg = transArgs.next();
			argName = transArg.getName();

			_logger.debug("Processing Namespaces - argument: \n" + transArg);

			if (argName != null && argName.equals("XMP_NAMESPACE")) {
				optionName = transArg.getArgumentOption();

				//Ensure the target list element is in place
				List<String> namespaceEntry = tempList.size() > transArg.getArgumentNumber() ? tempList
						.get(transArg.getArgumentNumber()) : null;

				if (namespaceEntry == null) {
					namespaceEntry = new ArrayList(2);
					_growList(transArg.getArgumentNumber(), tempList);
					tempList.add(transArg.getArgumentNumber(), namespaceEntry);
				}

				while (namespaceEntry.size() < 2) {
					namespaceEntry.add(null);
				}

				// Each option fills its own position, so prefix and URI may arrive in either order.
				if (optionName.equals("ns_prefix")) {
					namespaceEntry.set(0, transArg.getDefaultValue());
				} else if (optionName.equals("ns_uri")) {
					namespaceEntry.set(1, transArg.getDefaultValue());
				}

			}
		}

		// Now turn the lists into Namespaces
		Iterator<List<String>> tempIt = tempList.iterator();

		System.out.println("tempList>>"+tempList.size());
		while (tempIt.hasNext()) {
			List<String> namespaceEntry = tempIt.next();

			// Entries lacking either the prefix or the URI are skipped, including padding slots.
			if (namespaceEntry.size() > 1) {
				String namespacePrefix = namespaceEntry.get(0);
				String namespaceURI = namespaceEntry.get(1);

				if (namespacePrefix != null && namespaceURI != null) {
					Namespace namespace = Namespace.getNamespace(
							namespacePrefix, namespaceURI);
					if (namespace != null) {
						_logger.debug("Adding namespace: " + namespacePrefix
								+ ":" + namespaceURI);
						namespaceList.add(namespace);
					} else {
						_logger.debug("Namespace invalid: " + namespacePrefix
								+ ":" + namespaceURI);
					}
				} else {
					_logger.debug("Namespace invalid: " + namespacePrefix + ":"
							+ namespaceURI);
				}
			}
		}

		_namespaces = namespaceList;
	}

	/**
	 * Process all the XMP config params and within a container class
	 * 
	 */
	private void _initXMPFields() {
		Iterator<TransformerArgument> transArgs = _args.iterator();
		List<XMPField> fieldList = new ArrayList(_args.size() / 2);
		TransformerArgument transArg = null;
		String optionName = null;
		XMPField fieldEntry = null;

		while (transArgs.hasNext()) {
			transArg = transArgs.next();
			String argName = transArg.getName();

			if (argName != null && argName.equals("XMP_MAPPING")) {
				optionName = transArg.getArgumentOption();

				fieldEntry = fieldList.size() > transArg.getArgumentNumber() ? fieldList
						.get(transArg.getArgumentNumber()) : null;

				//Ensure the field entry is in place
				if (fieldEntry == null) {
					fieldEntry = new XMPField(null, null);
					// Skipped argument numbers are padded with null and dropped once all
					// arguments are read; a padded slot is filled in place when its number arrives.
					if (fieldList.size() > transArg.getArgumentNumber()) {
						fieldList.set(transArg.getArgumentNumber(), fieldEntry);
					} else {
						for (int i = fieldList.size(); i < transArg.getArgumentNumber(); i++) {
							fieldList.add(null);
						}
						fieldList.add(transArg.getArgumentNumber(), fieldEntry);
					}
				}

				// Options other than xpath and fieldID are ignored.
				if (optionName.equals("xpath")) {
					fieldEntry.xmpXpath = transArg.getDefaultValue();
				} else if (optionName.equals("fieldID")) {
					fieldEntry.eldanexFieldID = transArg.getDefaultValue();
				}

				_logger.debug("Updated field: " + fieldEntry.xmpXpath + " "
						+ fieldEntry.eldanexFieldID);
			}
		}

		fieldList.removeAll(Collections.singleton(null));
		_xmpFields = fieldList;
	}

	/**
	 * Lazily initialises; on failure the error is logged and null is returned.
	 */
	public List<XMPField> getXmpConfig() {
		if (_xmpFields == null) {
			try {
				_initXMPFields();
			} catch (Exception e) {
				_logger.error("Error occured retrieving xmp fields", e);
			}
		}
		return _xmpFields;
	}

	/**
	 * Same lazy behaviour as getXmpConfig; may return null after a failed build.
	 */
	public List<Namespace> getXmpNamespaceConfig() {
		if (_namespaces == null) {
			try {
				_initNamespaces();
			} catch (Exception e) {
				_logger.error("Error occured retrieving namespaces", e);
			}
		}
		return _namespaces;
	}

	private void dumpTransformerArgs(String heading,
			List<TransformerArgument> argList) {
		_logger.debug("Dump transformer argument list [" + heading + "] start.");

		if (argList == null) {
			_logger.debug("Transformer argument list is null.");
		} else {
			for (int i = 0; i < argList.size(); i++) {
				TransformerArgument transformerArgument = argList
						.get(i);

				_logger.debug("Argument Option ["
						+ transformerArgument.getArgumentOption()
						+ "], Default Value ["
						+ transformerArgument.getDefaultValue() + "].");
			}
		}

		_logger.debug("Dump transformer argument list [" + heading + "] end.");
	}
	
	
}
