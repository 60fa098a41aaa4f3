package com.eldanex.server.tools.legacy.common;

import java.awt.event.KeyEvent;
import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import evsara.application.menubarbuilder.ElementExt;

/**
 * An HotKey object stores hot key data, including key stroke information,
 * modifier key masks, and other information.
 * 
 */
public class HotKey implements Serializable {
	/**
	 * Class logger (from Apache commons).
	 */
	private static final Log log = LogFactory.getLog(HotKey.class);

	/**
	 * Node name of an HotKey object.
	 */
	public static final String XML_NODE = "key";

	/**
	 * XML attribute that specifies the mandatory modifiers.
	 */
	public static final String XML_ATTRIB_MANDATORY_MODIFIERS = "mandatory_modifiers";

	/**
	 * XML attribute that specifies the optional modifiers.
	 */
	public static final String XML_ATTRIB_OPTIONAL_MODIFIERS = "optional_modifiers";

	/**
	 * Array of special key codes.
	 */
	private static final int m_specialKeyArray[] = { KeyEvent.VK_F1,
			KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5,
			KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8, KeyEvent.VK_F9,
			KeyEvent.VK_F10, KeyEvent.VK_F11, KeyEvent.VK_F12,
			KeyEvent.VK_INSERT, KeyEvent.VK_DELETE, KeyEvent.VK_HOME,
			KeyEvent.VK_END, KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN,
			KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT,
			KeyEvent.VK_RIGHT, KeyEvent.VK_SPACE, KeyEvent.VK_BACK_SPACE,
			KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE };

	/**
	 * Table of special keys, indexed by a string representing the key text.
	 */
	private static Hashtable m_specialKeyTable = createSpecialKeyTable();

	/**
	 * Left bracket delimiters the start of special key codes, e.g, [F1].
	 */
	protected static final char SPECIAL_KEY_START = '[';

	/**
	 * Right bracket delimiters the end of special key codes, e.g., [F1].
	 */
	protected static final char SPECIAL_KEY_END = ']';

	/**
	 * Character that separates words in a format string.
	 */
	protected static final char SEPARATOR = '+';

	/**
	 * Character that defines the Ctrl key in a format string.
	 */
	protected static final char CTRL = 'C';

	/**
	 * Character that defines the Alt key in a format string.
	 */
	protected static final char ALT = 'A';

	/**
	 * Character that defines the Shift key in a format string.
	 */
	protected static final char SHIFT = 'S';

	/**
	 * Character that defines the Meta key in a format string.
	 */
	protected static final char META = 'M';

	/**
	 * Mandatory modifier mask.
	 */
	private int m_mandatoryModifierMask;

	/**
	 * Optional modifier mask.
	 */
	private int m_optionalModifierMask;

	/**
	 * Stored key stroke data.
	 */
	private KeyStroke m_keyStroke;

	/**
	 * Hotkey descriptive name.
	 */
	private String m_desc;

	/**
	 * Node name of the HotKey when exported to an XML document.
	 */
	private String m_xmlNodeName;

	/**
	 * Constructs an HotKey with the specified mandatory and optional modifier
	 * keys.
	 * 
	 * @param mandatoryModifiers
	 *            modifier keys that must be pressed for the associated hot key
	 *            to be active, e.g., shift ctrl. This can be specified as 0 if
	 *            no key is mandatory. Note that the modifier key mask does not
	 *            distinguish between left and right-hand keys.
	 * @param optionalModifiers
	 *            modifier keys that may or may not also be pressed for the
	 *            associated hot key to be active.
	 */
	public HotKey(int mandatoryModifiers, int optionalModifiers) {
		// The masks are kept only for the mandatory-modifier check in setKey(KeyStroke) and for
		// toXML; no key is set until setKey succeeds.
		m_mandatoryModifierMask = mandatoryModifiers;
		m_optionalModifierMask = optionalModifiers;
		// Stays null until a setKey call succeeds, so getKeyStroke, toFormatString and isSpecial
		// need a successful setKey first.
		m_keyStroke = null;
		m_desc = "";
	}

	/**
	 * Init constructor.
	 * 
	 * @param obj
	 *            instance to initialize this object to.
	 */
	public HotKey(HotKey obj) {
		m_mandatoryModifierMask = obj.m_mandatoryModifierMask;
		m_optionalModifierMask = obj.m_optionalModifierMask;
		// The key stroke and description are shared with the source object, not rebuilt.
		m_keyStroke = obj.m_keyStroke;
		m_desc = obj.m_desc;
	}

	/**
	 * Sets the hot key value of this HotKey object, and returns true if this
	 * was successful.
	 * 
	 * @param ks
	 *            hot key value to set as.
	 * @return true if the key was valid and set, false otherwise.
	 */
	public boolean setKey(KeyStroke ks) {
		// Taken from the stroke as given; the optional mask is not checked against these bits,
		// only logged.
		int modifiers = ks.getModifiers();
		String modString = (modifiers == 0) ? "" : KeyEvent
				.getKeyModifiersText(modifiers) + SEPARATOR;
		String description = modString
				+ KeyEvent.getKeyText(ks.getKeyCode());

		log(5, "setKey(KeyStroke)", "key=" + description
				+ ", modifiers=" + modifiers + ", m_mandatoryModifierMask="
				+ m_mandatoryModifierMask + ", m_optionalModifierMask = "
				+ m_optionalModifierMask);

		// We can't add the hotkey if a mandatory modifier bit is not set,
		// because the hotkey would never activate.

		if ((m_mandatoryModifierMask != 0)
				&& ((modifiers & m_mandatoryModifierMask) == 0)) {
			log(1, "setKey(KeyStroke)",
					"Error for key " + description + ": no mandatory "
							+ "modifiers set.");
			return false; // error.
		}

		// Reached only after the mandatory check, so a rejected stroke leaves the previous key and
		// description unchanged.
		log(4, "setKey(KeyStroke)", "Key " + description
				+ " set successfully.");
		m_keyStroke = ks;
		m_desc = description;
		return true;
	}

	/**
	 * Sets the key stroke, using a hotkey format string in the form used when
	 * specifying key modifiers, e.g., "C+S+I" for Ctrl-Shift-I. All words in
	 * the format string except for the final word must be valid modifiers
	 * ("A" for Alt, "C" for Ctrl, "M" for Meta, "S" for Shift); the final word
	 * is either a letter or digit, or a special key enclosed in brackets,
	 * e.g., "[F1]".
	 * 
	 * @param formatString
	 *            string with key modifiers and key data.
	 * @return true if the key was created and set successfully, false otherwise.
	 */
	public boolean setKey(String formatString) {
		// Holds the modifier bits gathered from the words before the final key; it is zero when
		// the string is one key alone.
		int modifiers = 0;
		int formatStringLen = formatString.length();
		if (formatStringLen == 0) {
			return false;
		}

		// Stops before the last character because the final word is handled after the loop; a
		// one-character string skips the loop entirely.
		for (int i = 0; i < formatStringLen - 1; i++) {
			char c = formatString.charAt(i);
			char nextChar = formatString.charAt(i + 1);
			// Everything from the bracket to the end is taken as the special key, so the loop
			// always returns here and modifiers after the bracket are never read.
			if (c == SPECIAL_KEY_START) {
				String specialKeyString = formatString.substring(i).trim();
				int strLen = specialKeyString.length();
				log(5, "setKey(String)",
						"specialKeyString=" + specialKeyString + ", lenth="
								+ strLen);
				// After trim the string starts with the bracket, so only the closing bracket
				// really decides validity; "[]" gives an empty name, which fails the table lookup.
				if ((specialKeyString.charAt(0) == SPECIAL_KEY_START)
						&& (specialKeyString.charAt(strLen - 1) == SPECIAL_KEY_END)) {
					// The name between the brackets must match the key text used as a table key
					// exactly, for example "F1".
					String s = specialKeyString.substring(1, strLen - 1);
					KeyStroke ks = createSpecialKeyStroke(s, modifiers);
					if (ks != null) {
						return setKey(ks);
					}
				}
				// Falls through if invalid.
				log(1, "setKey(String)",
						"Invalid special key, format string=" + formatString);
				return false;
			}

			if (c == SEPARATOR) {
				continue;
			}

			// Every modifier must be one character followed by the separator, so "CS+I" is
			// rejected here.
			if (nextChar != SEPARATOR) {
				log(1, "setKey(String)",
						"Invalid format, format string=" + formatString);
				return false;
			}

			// No case folding happens here, so lower-case modifiers such as "c" reach the default
			// branch and fail.
			char cUpper = c;
			switch (cUpper) {
			case ALT:
				modifiers |= KeyEvent.ALT_MASK;
				break;

			case CTRL:
				modifiers |= KeyEvent.CTRL_MASK;
				break;

			case SHIFT:
				modifiers |= KeyEvent.SHIFT_MASK;
				break;

			case META:
				modifiers |= KeyEvent.META_MASK;
				break;
			default:
				log(1, "setKey(String)",
						"Invalid accelerator key, format string=" + formatString);
				return false;
			}
		}

		// The last character is the key itself, so a string ending in the separator, such as "C+",
		// fails in createKeyStroke.
		char c = formatString.charAt(formatStringLen - 1);
		KeyStroke ks = createKeyStroke(c, modifiers);
		if (ks == null) {
			return false;
		}

		return setKey(ks);
	}

	/**
	 * Builds a key stroke for a standard keyboard letter key.
	 * 
	 * @param c
	 *            valid letter or digit key code, e.g., 'A' or '3'.
	 * @param modifiers
	 *            key modifier mask.
	 * @return key stroke having the given key code and modifier mask, or null
	 *         if invalid.
	 */
	public KeyStroke createKeyStroke(char c, int modifiers) {
		// Upper-casing maps 'a' to 'A', whose char value is also the virtual key code for that
		// letter.
		c = Character.toUpperCase(c);
		if (!Character.isLetterOrDigit(c)) {
			return null;
		}

		// Note that the lower case key code is the same as the upper case key
		// code
		// for digits.
		return KeyStroke.getKeyStroke(c, modifiers);
	}

	/**
	 * Builds a key stroke for a special keyboard key, e.g., key such as F1 or
	 * the up arrow key.
	 * 
	 * @param formatString
	 *            special key string.
	 * @param modifiers
	 *            key modifier mask.
	 * @return key stroke having the given key code and modifier mask, or null
	 *         if invalid.
	 */
	public static KeyStroke createSpecialKeyStroke(String formatString,
			int modifiers) {
		// Lookup is by the exact key text built in createSpecialKeyTable; anything else yields
		// null.
		Integer keyCode = (Integer) m_specialKeyTable.get(formatString);
		if (keyCode == null) {
			return null;
		}

		return KeyStroke.getKeyStroke(keyCode.intValue(), modifiers);
	}

	/**
	 * Returns this HotKey in string format. Note that the format string
	 * contains only the hot key data, but no additional data.
	 * 
	 * @return hot key string date in the same format as used when specifying
	 *         shortcuts for menu items.
	 */
	public String toFormatString() {
		StringBuffer strOut = new StringBuffer();
		// Assumes a key has been set; with a null key stroke the getModifiers call below throws.
		KeyStroke ks = getKeyStroke();
		int modifiers = ks.getModifiers();
		int keyCode = ks.getKeyCode();
		boolean isSpecial = isSpecial();

		// Modifiers are always written in the order Ctrl, Alt, Shift, Meta, which setKey(String)
		// accepts in any order.
		if ((modifiers & KeyEvent.CTRL_MASK) != 0) {
			strOut.append(CTRL);
			strOut.append(SEPARATOR);
		}

		if ((modifiers & KeyEvent.ALT_MASK) != 0) {
			strOut.append(ALT);
			strOut.append(SEPARATOR);
		}

		if ((modifiers & KeyEvent.SHIFT_MASK) != 0) {
			strOut.append(SHIFT);
			strOut.append(SEPARATOR);
		}

		if ((modifiers & KeyEvent.META_MASK) != 0) {
			strOut.append(META);
			strOut.append(SEPARATOR);
		}

		if (isSpecial) {
			strOut.append(SPECIAL_KEY_START);
		}

		// Key text goes back inside brackets for special keys, matching the table lookup in
		// createSpecialKeyStroke.
		strOut.append(KeyEvent.getKeyText(keyCode));
		if (isSpecial) {
			strOut.append(SPECIAL_KEY_END);
		}

		return strOut.toString();
	}

	/**
	 * Returns a string describing the hot key.
	 * 
	 * @return descriptive string.
	 */
	@Override
	public String toString() {
		return m_desc;
	}

	/**
	 * Accessor for key stroke.
	 * 
	 * @return key stroke information.
	 */
	public KeyStroke getKeyStroke() {
		return m_keyStroke;
	}

	/**
	 * Accessor for hash key. This really just equals the hot key.
	 * 
	 * @return hash key.
	 */
	public Object getHash() {
		return m_keyStroke;
	}

	/**
	 * Returns the XML node name for the HotKey.
	 * 
	 * @return node name.
	 */
	public String getXMLnodeName() {
		return m_xmlNodeName;
	}

	/**
	 * Saves this object to an XML element, in an XML document.
	 * 
	 * @param document
	 *            XML document that the element will exist in.
	 * @return XML element which contains the saved HotKey data.
	 */
	public Element toXML(Document document) {
		Element rootNode = document.createElement(XML_NODE);
		// The value comes from toFormatString, so only a HotKey with a key set can be exported.
		ElementExt.setNodeValue(document, rootNode, toFormatString());

		rootNode.setAttribute(XML_ATTRIB_MANDATORY_MODIFIERS,
				String.valueOf(m_mandatoryModifierMask));

		rootNode.setAttribute(XML_ATTRIB_OPTIONAL_MODIFIERS,
				String.valueOf(m_optionalModifierMask));
		return rootNode;
	}

	/**
	 * Converts the XML element to an HotKey. The attributes are verified.
	 * 
	 * @param rootNode
	 *            XML element which contains the saved HotKey data. If this is
	 *            null, then null is returned without raising an error.
	 * @return HotKey containing the saved data.
	 * @throws InvalidObjectException
	 *             the object is invalid.
	 */
	public static HotKey fromXML(Element rootNode)
			throws InvalidObjectException {
		if (rootNode == null) {
			return null;
		}

		String val = ElementExt.getNodeValue(rootNode);
		if (val == null) {
			throw new InvalidObjectException("Node " + rootNode.getNodeName()
					+ " has no node value.");
		}

		// The modifier bits are definitely expected to be present. These are
		// basic stuff.
		String mandatoryModifiers = rootNode
				.getAttribute(XML_ATTRIB_MANDATORY_MODIFIERS);
		if (mandatoryModifiers == null) {
			throw new InvalidObjectException("Node " + rootNode.getNodeName()
					+ " missing attribute " + XML_ATTRIB_MANDATORY_MODIFIERS);
		}

		String optionalModifiers = rootNode
				.getAttribute(XML_ATTRIB_OPTIONAL_MODIFIERS);
		if (optionalModifiers == null) {
			throw new InvalidObjectException("Node " + rootNode.getNodeName()
					+ " missing attribute " + XML_ATTRIB_OPTIONAL_MODIFIERS);
		}

		// Non-numeric attribute text throws NumberFormatException, which is not wrapped in
		// InvalidObjectException.
		HotKey hk = new HotKey(Integer.valueOf(mandatoryModifiers).intValue(),
				Integer.valueOf(optionalModifiers).intValue());
		// An invalid value is rejected, so a returned HotKey always has a key stroke.
		if (!hk.setKey(val)) {
			throw new InvalidObjectException("Node " + rootNode.getNodeName()
					+ " has invalid key " + val);
		}
		return hk;
	}

	/**
	 * Returns whether this is a special key, i.e. one of the keys listed in
	 * the special key table, such as F1 through F12 or the arrow keys.
	 * 
	 * @return true if the key is special, false otherwise.
	 */
	public boolean isSpecial() {
		KeyStroke ks = getKeyStroke();
		int keyCode = ks.getKeyCode();
		// contains() searches the table values, which are the key codes, not the text keys.
		return m_specialKeyTable.contains(new Integer(keyCode));
	}

	/**
	 * Creates and populates the special key table.
	 * 
	 * @return special key table.
	 */
	private static Hashtable createSpecialKeyTable() {
		Hashtable ht = new Hashtable();
		for (int i = 0; i < m_specialKeyArray.length; i++) {
			int keyCode = m_specialKeyArray[i];
			// Keys are the platform's key text, so lookups by name depend on the text KeyEvent
			// gives for each code.
			ht.put(KeyEvent.getKeyText(keyCode), new Integer(keyCode));
		}

		return ht;
	}

	/**
	 * Logs a message: level 1 as error, 2 as warning, anything else as debug.
	 * 
	 * @param severity
	 *            message level.
	 * @param methodName
	 *            calling method name.
	 * @param message
	 *            message to log.
	 */
	private void log(int severity, String methodName, String message) {
		switch (severity) {
		case 1:
			log.error(message);
			break;
		case 2:
			log.warn(message);
			break;
		default:
			log.debug(message);
			break;
		}
	}
}
