/*
 * Turns a flat list of transformer arguments into two configurations: XMP field mappings, built
 * from XMP_MAPPING arguments with xpath and fieldID options, and JDOM namespaces, built from
 * XMP_NAMESPACE arguments with ns_prefix and ns_uri options. Arguments that share an argument
 * number are merged into one entry, so their order in the list does not matter. Each result is
 * built lazily, by init or by the first call to its getter, and is then cached in a field. The
 * argument list given to the constructor is the only input both builders share.
 */
package com.eldanex.server.utils.xmp;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.transformer.TransformerArgument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Namespace;

/**
 * Builds the XMP field mappings and namespaces from transformer arguments.
 */
public class MetadataMapper {

    /**
     * Source arguments; never null after construction, so both builders can iterate over it
     * without a null check.
     */
    private List<TransformerArgument> _args;

    /**
     * Cached field mappings; null means not built yet, which is how init and getXmpConfig decide
     * whether to build.
     */
    private List<XMPField> _xmpFields;

    /**
     * Cached namespaces; null means not built yet, in the same way as _xmpFields.
     */
    private List<Namespace> _namespaces;

    //Initialize Jakarta Log4j Logger
    private static final Logger _logger = Logger.getLogger(MetadataMapper.class.getName());


    /**
     *
     * @param args
     */
    public MetadataMapper (List<TransformerArgument> args) {

        // A null list is replaced by an empty one, so both builders later produce empty results
        // instead of failing.
        if (args != null) {
            _args = args;
            _logger.debug("Number of transformer arguments: " + args.size());
        } else {
            _args = new ArrayList<TransformerArgument>();
            _logger.warn("Warning:  No arguments supplied to the Metadata mapper");
        }
    }


    /**
     * Builds only what is still missing, so repeated calls do not rebuild; unlike the getters, it
     * lets exceptions from the builders propagate.
     */
    public void init() throws BaseTeamsException {
        if (_xmpFields == null) {
            _initXMPFields();
        }
        if (_namespaces == null) {
            _initNamespaces();
        }
    }

    /**
     * Pads gList with empty entries until it holds size elements.
     */
    private void _growList(int size, List gList) {
        _logger.debug("growing list from " + gList.size() + " to " + size);
        // Starts at the current size, so a list already at or past size is left unchanged. After
        // the call the next add at index size appends; for example, size 3 on an empty list adds
        // raw empty fillers at 0, 1 and 2.
        for (int i=gList.size(); i<size; i++) {
            gList.add(new ArrayList(2));
        }
    }


    private void _initNamespaces() {
        // Default size is (number of args)/2.
        // Each namespace has two args.
        // Default will be used most of the time.
        Iterator<TransformerArgument> transArgs = _args.iterator();
        // Only a capacity hint; the list receives just the namespaces that pass the checks below.
        List<Namespace> namespaceList = new ArrayList(_args.size()/2);
        TransformerArgument transArg = null;
        String optionName = null;
        String argName = null;
        List<String> namespaceEntry = null;

        // Create a temp list.  An index of the list will indicate the
        // argument number for which that namespace is being built.
        //
        // Each list entry will be a list of Strings.  The strings will
        // be prefix and URI.
        List<List<String>> tempList = new ArrayList(_args.size()-0);
        while (transArgs.hasNext()) {
            transArg = transArgs.next();

            argName = transArg.getName();
_logger.debug("Processing Namespaces - argument: \n" + transArg);
            if ((argName != null) && argName.equals("XMP_NAMESPACE")) {
                optionName = transArg.getArgumentOption();
                // The size guard avoids an index out of range. An existing slot may be an empty
                // filler from _growList, which is then reused as the real entry for this argument
                // number.
                namespaceEntry = (tempList.size() > transArg.getArgumentNumber()) ?
                                (List)tempList.get(transArg.getArgumentNumber()) : null;

                if (namespaceEntry == null) {
                    namespaceEntry = new ArrayList<String>(2);
                    // Padding makes the list size equal the argument number, so the add appends.
                    // For example, a first argument numbered 2 leaves fillers at 0 and 1 and the
                    // entry at 2.
                    _growList(transArg.getArgumentNumber(), tempList);
                    tempList.add(transArg.getArgumentNumber(), namespaceEntry);
                }

                // Add namespace info to this List.
                if (optionName.equals("ns_prefix")) {
                    // The prefix is always inserted at index 0, so a URI that arrived first is
                    // pushed to index 1.
                    namespaceEntry.add(0, transArg.getDefaultValue());

                } else if (optionName.equals("ns_uri")) {
                    // If the prefix is already there, the URI goes right after it. If the entry is
                    // empty, the URI lands at 0 and moves to 1 once the prefix is inserted.
                    if (namespaceEntry.size() == 1) {
                        namespaceEntry.add(1, transArg.getDefaultValue());
                    } else {
                        namespaceEntry.add(transArg.getDefaultValue());
                    }
                }

            }
        }

        // Populate our namespaceList (one namespace for each entry
        // in tempList which has the prefix and URI specified).
        Iterator<List<String>> tempIt = tempList.iterator();
System.out.println("tempList>>"+tempList.size());
        while (tempIt.hasNext()) {
            namespaceEntry = tempIt.next();
            // Entries with fewer than two values, which are fillers or pairs missing a part, are
            // skipped without logging.
            if (namespaceEntry.size() > 1) {
                String namespacePrefix = (namespaceEntry.get(0));
                String namespaceURI = (namespaceEntry.get(1));
                if (namespacePrefix != null && namespaceURI != null){
                    Namespace namespace = Namespace.getNamespace(namespacePrefix,
                                                           namespaceURI);
                    if (namespace != null) {
                        _logger.debug("Adding namespace: " + namespacePrefix +
                                                  ":" + namespaceURI);

                        namespaceList.add(namespace);
                    } else {
                        _logger.debug("Namespace invalid: " + namespacePrefix +
                                                      ":" + namespaceURI);
                        continue;
                    }

                } else {
                    _logger.debug("Namespace invalid: " + namespacePrefix +
                                                  ":" + namespaceURI);
                    continue;
                }
            }
        }

        // Assigned only after the whole pass, so an exception leaves _namespaces null and a later
        // getter call tries again.
        _namespaces = namespaceList;

    }


    private void _initXMPFields() {
        // Default size is (number of args)/2.
        // Each field has two args.
        // Default will be used most of the time.
        Iterator<TransformerArgument> transArgs = _args.iterator();
        // While building, the list index equals the argument number of the XMP_MAPPING arguments,
        // and each field collects its xpath and fieldID options. Filler entries are then removed.
        List<XMPField> fieldList = new ArrayList(_args.size()/2);
        TransformerArgument transArg = null;
        String optionName = null;
        String argName = null;
        XMPField fieldEntry = null;

        while (transArgs.hasNext()) {

            transArg = transArgs.next();

            argName = transArg.getName();

            if ((argName != null) && argName.equals("XMP_MAPPING")) {

                optionName = transArg.getArgumentOption();
                // The raw List cast is needed because the fillers from _growList are ArrayLists,
                // not XMPFields, even though fieldList is declared as holding XMPFields.
                Object existing = (fieldList.size() > transArg.getArgumentNumber()) ?
                                            ((List) fieldList).get(transArg.getArgumentNumber()) : null;
                // A filler counts as missing, so a new field is created for this argument number.
                fieldEntry = (existing instanceof XMPField) ? (XMPField) existing : null;

                if (fieldEntry == null) {
                    fieldEntry = new XMPField(null, null);
                    if (existing != null) {
                        // The filler is replaced in place, so entries at higher indexes keep their
                        // positions.
                        fieldList.set(transArg.getArgumentNumber(), fieldEntry);
                    } else {
                        // Example: arguments numbered 1 (xpath), 1 (fieldID) and 0 (xpath). The
                        // first pads a filler at 0 and adds a field at 1, the second reuses index
                        // 1, and the third replaces the filler at 0.
                        _growList(transArg.getArgumentNumber(), fieldList);
                        fieldList.add(transArg.getArgumentNumber(), fieldEntry);
                    }
                }

                // Options other than xpath and fieldID still create the entry but set neither
                // value.
                if (optionName.equals("xpath")) {
                    fieldEntry.xmpXpath = transArg.getDefaultValue();

                } else if (optionName.equals("fieldID")) {
                    fieldEntry.eldanexFieldID = transArg.getDefaultValue();
                }

                _logger.debug("Updated field: " + fieldEntry.xmpXpath + " "
                        + fieldEntry.eldanexFieldID);
            }
        }

        // Removing the fillers leaves only real fields, in argument-number order; after this,
        // indexes no longer match argument numbers.
        Iterator fieldIt = ((List) fieldList).iterator();
        while (fieldIt.hasNext()) {
            if (!(fieldIt.next() instanceof XMPField)) {
                fieldIt.remove();
            }
        }

        _xmpFields = fieldList;
    }


    /**
     *
     * @return
     */
    public List<XMPField> getXmpConfig() {
        if (_xmpFields == null) {
            // Errors are logged, not thrown. _xmpFields then stays null, so null is returned and
            // the next call tries again.
            try {
                _initXMPFields();
            } catch (Exception e) {
                _logger.error("Error occured retrieving xmp fields", e);
            }
        }
        return _xmpFields;
    }


    /**
     *
     * @return
     */
    public List<Namespace> getXmpNamespaceConfig() {
        if (_namespaces == null) {
            // Same as getXmpConfig: on an error, null is returned and the next call rebuilds.
            try {
                _initNamespaces();
            } catch (Exception e) {
                _logger.error("Error occured retrieving namespaces", e);
            }
        }
        return _namespaces;
    }

    /**
     * Logs each argument's option and default value between start and end lines tagged with the
     * heading; a null list logs a single notice instead.
     */
    private void dumpTransformerArgs(String heading, List<TransformerArgument> argList) {
        _logger.debug("Dump transformer argument list [" + heading + "] start.");
        if (argList == null) {
            _logger.debug("Transformer argument list is null.");
        } else {
            for (int i=0; i<argList.size(); i++) {
                TransformerArgument transformerArgument = argList.get(i);
                _logger.debug("Argument Option [" + transformerArgument.getArgumentOption() + "], Default Value [" + transformerArgument.getDefaultValue() + "].");
            }
        }
        _logger.debug("Dump transformer argument list [" + heading + "] end.");
    }

}
