package com.eldanex.server.tools.legacy.common;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.teamsi18n.InvalidResourceException;
import evsara.common.teamsi18n.TeamsI18n;

/**
 * This is a user interface utility class that creates various controls. This
 * class does not modify the content of an initially empty JComponent in-place,
 * but creates a new JComponent of the correct object type.
 * 
 */
public class LocalizedMenuFactory {
	/**
	 * Class logger (from Apache commons).
	 */
	private static final Log log = LogFactory
			.getLog(LocalizedMenuFactory.class);

	/**
	 * Class name.
	 */
	public static String m_className = " LocalizedMenuFactory";

	/**
	 * Character used to represent the special character denoting the mnemonic.
	 */
	protected static final char MNEMONIC_TAG = '&';

	/**
	 * Character used to represent the special character denoting the accelerator
	 * key, which follows after this. The accelerator key can be encoded using
	 * the codes defined in the HotKey class.
	 */
	protected static final char ACCELERATOR_TAG = ',';

	/**
	 * Creates and initializes a JMenu with the label and mnemonic stored in the
	 * property file under the given mnemonic label key.
	 * 
	 * @param key
	 *            key in teams menu string resource bundle denoting the mnemonic
	 *            label. This looks like "file &File" for the string File marked
	 *            specifying the mnemonic.
	 * @return the created and initialized menu.
	 * @throws InvalidResourceException
	 *             no resource string exists for the key, or it is malformed.
	 */
	public static JMenu getJMenu(String key) throws InvalidResourceException {
		JMenu menu = new JMenu();
		setMnemonicLabelandListener(menu, key, null);
		return menu;
	}

	/**
	 * Creates and initializes a JButton with the label and mnemonic stored in
	 * the property file under the given mnemonic label key, and sets the action
	 * listener and tooltip key. The mnemonic key is passed in since mnemonics
	 * are embedded in labels using the teams string resource bundle.
	 * 
	 * @param key
	 *            key in teams menu string resource bundle denoting the mnemonic
	 *            label. This looks like "file &File" for the string "File" with
	 *            the mnemonic marked. The mnemonic is the character
	 *            immediately following the "&" character. Note that the
	 *            mnemonic character does not need to be capitalized.
	 * @param listener
	 *            action listener. This can be set to null.
	 * @param tooltip
	 *            key in teams menu string resource bundle denoting the correct
	 *            message resource bundle string. Looks like: "min.tooltip"
	 * @return the created and initialized button.
	 * @throws InvalidResourceException
	 *             no resource string exists for the key or tooltip, or the
	 *             resource string is malformed.
	 */
	public static JButton getJButton(String key, ActionListener listener,
			String tooltip) throws InvalidResourceException {
		JButton b = new JButton();
		setMnemonicLabelandListener(b, key, listener);
		setTooltip(b, tooltip);
		return b;
	}

	/**
	 * Creates and initializes a JMenuItem with the label and mnemonic stored in
	 * the property file under the given mnemonic label key, and sets the action
	 * listener.
	 * 
	 * @param key
	 *            key in teams menu string resource bundle denoting the mnemonic
	 *            label. This looks like "file &File" for the string "File" with
	 *            the mnemonic marked. The mnemonic is the character
	 *            immediately following the "&" character. Note that the
	 *            mnemonic character does not need to be capitalized. This can
	 *            also include an optional accelerator key, as used with this:
	 *            "file &File,C+S+A" for the string "File" with the mnemonic and
	 *            accelerator key Ctrl-Shift-A specified. The characters Ctrl,
	 *            Alt, Meta, and Shift can be abbreviated with upper case
	 *            characters (see the characters in the HotKey class). No
	 *            accelerator key is specified unless the separator ',' follows
	 *            the optional mnemonic.
	 * @param listener
	 *            action listener. This can be set to null.
	 * @return the created and initialized menu item.
	 * @throws InvalidResourceException
	 *             no resource string exists for the key, or it is malformed.
	 */
	public static JMenuItem getJMenuItem(String key, ActionListener listener)
			throws InvalidResourceException {
		JMenuItem menuItem = new JMenuItem();
		setMnemonicLabelandListener(menuItem, key, listener);
		return menuItem;
	}

	/**
	 * Sets a tooltip on the JComponent from a key in the localized string
	 * resource file.
	 * 
	 * @param c
	 *            set a tooltip on this component.
	 * @param tooltip
	 *            key in teams menu string resource bundle denoting the correct
	 *            message resource bundle string. Looks like: "min.tooltip"
	 * @throws InvalidResourceException
	 *             resource bundle or localized string could not be found for
	 *             the key.
	 */
	public static void setTooltip(JComponent c, String tooltip)
			throws InvalidResourceException {
		if (tooltip == null) {
			return;
		}

		String label = TeamsI18n.getText(tooltip,
				"evsara.common.teamsi18n.TeamsStringMessageBundle");
		if (label == null) {
			log.error("Failed to get resource bundle for the key: " + tooltip);
			throw new InvalidResourceException(tooltip, null,
					"Failed to get resource bundle value for key: " + tooltip);
		}

		c.setToolTipText(label);
	}

	/**
	 * Helper method for the set method to add a mnemonic, label, abd action
	 * listener to an AbstractButton component -- either a JMenu or a JMenuItem.
	 * This method takes care of the work of parsing the string key resource
	 * which encodes the mnemonic in the label, e.g., "&File", and sets the
	 * action listener and action command. The action command is set to be a
	 * string containing the mnemonic key instead of the label.
	 * 
	 * @param b
	 *            the component in which to add the mnemonic and label. This
	 *            component will also have the action command. set to the
	 *            mnemonic key. If listener is non-null, an ActionListener will
	 *            also be added to the component.
	 * @param key
	 *            key in teams menu string resource bundle denoting the mnemonic
	 *            label.
	 * @param listener
	 *            action listener. This can be set to null.
	 * @throws InvalidResourceException
	 *             no resource string exists for the key, the hotkey portion is
	 *             empty or invalid, or a hotkey is given without a listener or
	 *             for a non-menu component.
	 */
	protected static void setMnemonicLabelandListener(AbstractButton b,
			String key, ActionListener listener)
			throws InvalidResourceException {
		// get localized label.
		String label = TeamsI18n.getText(key,
				"evsara.common.teamsi18n.TeamsStringMessageBundle");

		if (label == null) {
			log.error("Failed to get resource bundle for the key: " + key);
			throw new InvalidResourceException(key, null,
					"Failed to get resource bundle value for key: " + key);
		}

		// find mnemonic and strip off mnemonic tag.
		StringBuffer newLabel = new StringBuffer();
		boolean nextCharIsMnemonic = false;
		HotKey hotkey = null;

		// Remember the action command -- this is the key used with the
		// localized strings resource file.
		b.setActionCommand(key);
		for (int i = 0; i < label.length(); i++) {
			char c = label.charAt(i);

			// Once a comma has been seen, the rest of the label is the hotkey string and nothing
			// after it goes into the visible text.
			if (hotkey != null) {
				String hotkeyString = label.substring(i);
				if (!hotkey.setKey(hotkeyString)) {
					throw new InvalidResourceException(key, label,
							"Format string \"" + hotkeyString
									+ "\" is invalid.");
				}

				break;
			}

			if (c == MNEMONIC_TAG) {
				nextCharIsMnemonic = true;
				continue;
			}

			// Only the first comma starts a hotkey; later commas belong to the hotkey string and
			// make it invalid.
			if (c == ACCELERATOR_TAG) {
				if (listener == null) {
					throw new InvalidResourceException(key, label,
							"Listener component is null -- can't add hotkey.");
				}

				// no mandatory modifiers; Alt, Ctrl, Meta and Shift are all
				// optional
				hotkey = new HotKey(0, 975);
				continue;
			}

			newLabel.append(c);
			// With several '&' tags, each one sets the mnemonic again, so the last one wins; a
			// trailing '&' sets none.
			if (nextCharIsMnemonic) {
				b.setMnemonic(c);
				nextCharIsMnemonic = false;
			}
		}

		b.setText(newLabel.toString());
		if (hotkey != null) {
			// Call .setAccelerator() on the component to set the hot key. We
			// get the
			// keyboard accelerator from the hot key.
			KeyStroke k = hotkey.getKeyStroke();
			// A label ending in a comma leaves the loop before any setKey call, so the key stroke
			// stays null.
			if (k == null) {
				throw new InvalidResourceException(key, label,
						"HotKey portion of format string is empty.");
			}

			// The check comes after the hotkey has been parsed, so a bad hotkey string is reported
			// first even on a plain button.
			if (!(b instanceof JMenuItem)) {
				throw new InvalidResourceException(key, label,
						"Can't add hotkey to non-menu component.");
			}

			((JMenuItem) b).setAccelerator(hotkey.getKeyStroke());
		}

		if (listener != null) {
			b.addActionListener(listener);
		}
	}

	/**
	 * Returns an image that is shared with the specified class. This looks for
	 * the image in the images subdirectory of the specified class's package.
	 * 
	 * @param c
	 *            class to retrieve the image as a shared resource for.
	 * @param imageName
	 *            name of an Image within the same java package as the
	 *            resources, resources/images. e.g., the test image would be
	 *            named "test.gif" or "test.bmp".
	 * @returns Image found within a class package.
	 * @throws InvalidResourceException
	 *             resource file could not be found or opened.
	 */
	public static Image getImage(Class c, String imageName)
			throws InvalidResourceException {
		Image img = null;
		log(4, "getImage", "Retrieving image " + imageName
				+ " for class " + c.getName());
		try {
			Toolkit tk = Toolkit.getDefaultToolkit();

			// The path is relative to the class's package, so the image must sit in an images
			// folder beside the class.
			URL url = c.getResource("images/" + imageName);
			if (url == null) {
				throw new IOException("Resource not found: images/"
						+ imageName);
			}
			// Assumes the URL's content handler returns an ImageProducer; other content types
			// throw ClassCastException, which is not caught.
			ImageProducer ip = (ImageProducer) url.getContent();

			img = tk.createImage(ip);

			return img;
		} catch (IOException ex) {
			String msg = "Error retrieving image " + imageName + " for class "
					+ c.getName() + ": " + ex;
			log(1, "getImage", msg);
			throw new InvalidResourceException(imageName, c.getName(), msg);
		}
	}

	/**
	 * Return an Image that is shared with the specified Window. This looks for
	 * the image in the "images" subdirectory of the class of the specified
	 * window.
	 * 
	 * @param win
	 *            window to retrieve the image a shared resource for.
	 * @param imageName
	 *            name of an Image within the same java package as the
	 *            resources, resources/images. e.g., the test image would be
	 *            named "test.gif" or "test.bmp".
	 * @returns Image found within a class package.
	 * @throws InvalidResourceException
	 *             resource file could not be found or opened.
	 */
	public static Image getImage(Window win, String imageName)
			throws InvalidResourceException {
		Class c = win.getClass();
		return getImage(c, imageName);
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
	protected static void log(int severity, String methodName, String message) {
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
