package com.eldanex.server.tools.application.dialogs;

import com.eldanex.server.tools.legacy.common.TeamsButton;
import com.eldanex.server.tools.legacy.common.TeamsLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.border.Border;

import evsara.common.common.TeamsException;
import evsara.common.teamsi18n.DynamicMessageParser;

/**
 *  This class defines a JDialog with a BorderLayout manager.
 *  This dialog is composed of a message area, a control area and a button area.
 *  The message area is composed of a text area and an icon area.
 *  The button area contains the dialog's buttons, such as OK and Cancel.
 */
public class TDialog extends JDialog implements Serializable {

	public static final String OK_BUTTON	 = "OK";
	public static final String CANCEL_BUTTON	 = "Cancel";

	JFrame parentFrame;

	JRootPane rootPane;

	JPanel innerPane;

	JPanel MessageArea;
	Box MessageTextArea;
	JPanel MessageIconArea;

	JPanel ControlArea;

	JPanel ButtonArea;
	JPanel mainButtonArea;

	ButtonGroup buttonGroup;
	Vector buttons;

	boolean isEditable = true;
	boolean painted    = false;
	int defaultLabelWidth = 200;
	boolean addingFirst = true;
	TeamsButton firstButton = null;

	/**
	 * Constructor.
	 */
	public TDialog(JFrame parent) {
		super(parent);
		Vector newbuttons = makeOkButton();
		BuildDialog(parent, newbuttons);
	}

	/**
	 * Constructor.
	 */
	public TDialog(JFrame parent, boolean modal) {
		super(parent, modal);
		Vector newbuttons = makeOkButton();
		BuildDialog(parent, newbuttons);
	}

	/**
	 * Constructor.
	 */
	public TDialog(JFrame parent, String title) {
		super(parent, title);
		Vector newbuttons = makeOkButton();
		BuildDialog(parent, newbuttons);
	}

	/**
	 * Constructor.
	 */
	public TDialog(JFrame parent, String title, boolean modal) {
		super(parent, title, modal);
		Vector newbuttons = makeOkButton();
		BuildDialog(parent, newbuttons);
	}

	/**
	 * Constructor have specify the buttons.
	 */
	public TDialog(JFrame parent, Vector newbuttons) {
		super(parent);
		BuildDialog(parent, newbuttons);
	}

	/**
	 * Constructor have specify the buttons.
	 */
	public TDialog(JFrame parent, boolean modal, Vector newbuttons) {
		super(parent, modal);
		BuildDialog(parent, newbuttons);
	}

	/**
	 * Constructor have specify the buttons.
	 */
	public TDialog(JFrame parent, String title, Vector newbuttons) {
		super(parent, title);
		BuildDialog(parent, newbuttons);
	}

	/**
	 * Constructor have specify the buttons.
	 */
	public TDialog(JFrame parent, String title, boolean modal, Vector newbuttons) {
		super(parent, title, modal);
		BuildDialog(parent, newbuttons);
	}



	/**
	 * Set the border around the message area.
	 */
	public void setMessageAreaBorder(Border border) {
		MessageArea.setBorder(border);
		refreshRootPane();
	}

	/**
	 * Set the border around the control area.
	 */
	public void setControlAreaBorder(Border border) {
		ControlArea.setBorder(border);
		refreshRootPane();
	}

	/**
	 * Set the visibility of the control area.
	 */
	public void setControlAreaVisible(boolean visible) {
		ControlArea.setVisible(visible);
		refreshRootPane();
	}

	/**
	 * Set the border around the button area.
	 */
	public void setButtonAreaBorder(Border border) {
		ButtonArea.setBorder(border);
		refreshRootPane();
	}

	/**
	 * Add a message to the message area.
	 */
	public void addMessage(String message) {
		if (message != null) {
			message = DynamicMessageParser.formatForJavaApp(message);
			// widen the label for long messages or long words
			int longest = getLongestWord(message);
			// Both tests reduce to: message of 200 chars or more, or a word of 25 chars or more.
			// E.g. a 30-char word gives 350+90=440.
			if (((message.length() / 200) + 1 > 1) || (((4*longest) / 100) + 1 > 1)) {
				defaultLabelWidth = 350+(3*longest);
			}
			if(longest > 100) {
				defaultLabelWidth = 350+(4*longest);
			}
		}
		// Adds 5 on every call, so repeated setMessage calls keep widening the label.
		defaultLabelWidth += 5;
		MessageTextArea.add(new TeamsLabel(defaultLabelWidth, message));
		refreshRootPane();
	}

	/**
	 * Get the no of char for the longest word in a string
	 */
	private int getLongestWord(String msg) {
		int retVal=0, length=0;
		StringTokenizer tokens = new StringTokenizer(msg.trim(), " ");
		while(tokens.hasMoreTokens()) {
			length = tokens.nextToken().length();
			if(length > retVal) retVal=length;
		}
		
		return retVal;
	}
	
	/**
	 * reset the message
	 */
	public void setMessage(String message) {
		MessageTextArea.removeAll();
		addMessage(message);
		refreshRootPane();
	}

	/**
	 * Add a component to the control area.
	 */
	public void addControl(Component component) {
		ControlArea.add(component);
		refreshRootPane();
	}

	/**
	 * Add new buttons to the dialog.
	 */
	public void addButtons(Vector buttonVector) throws TeamsException {
		ButtonElement newbutton = null;
		for (int i = 0; i < buttonVector.size(); i++) {
			try {
				newbutton = (ButtonElement)buttonVector.elementAt(i);
			} catch (ArrayIndexOutOfBoundsException err) {
				throw new TeamsException(err.toString());
			}
			if (i == 0)
			{
				// The first button of each batch becomes firstButton and gets focus when shown.
				this.addingFirst = true;
			}
			else
			{
				this.addingFirst = false;
			}
			addButton(newbutton);
		}

	}

	/**
	 * Add a new button to the dialog.
	 */
	public void addButton(ButtonElement newbutton) {
		addButton(newbutton.getLabel(), newbutton.getAction());
	}

	/**
	 * Add a new button to the dialog.
	 */
	public void addButton(String button_title, ButtonAction button_action) {
		TeamsButton button = new TeamsButton(button_title);
		ButtonElement bt_elt = new ButtonElement(button_title, button_action);
		this.buttons.addElement(bt_elt);
		insertButton(button);
		if (this.addingFirst)
		{
			this.firstButton = button;
		}
	}


	/**
	 * Set the visibility of a button.
	 */
	public void setButtonVisible(String button_title) throws TeamsException {
		ButtonElement currentButton  = null;

		for (int i = 0; i < buttons.size(); i++) {
			try {
				currentButton = (ButtonElement)buttons.elementAt(i);
			} catch (ArrayIndexOutOfBoundsException err) {
				throw new TeamsException(err.toString());
			}
			if (button_title.compareTo(currentButton.getLabel()) == 0)
				break;
		}

	}

	/**
	 * Add a icon to the dialog.
	 */
	public void addDialogIcon(ImageIcon newIcon) {
		MessageIconArea.add(new JLabel(newIcon));
		refreshRootPane();
	}

	/**
	 * Show/hide this dialog.
	 * Should be called after all editting done.
	 */
	public void setVisible(boolean visible) {
		// pack runs before showing so the content added so far sets the size; afterwards
		// isEditable is false.
		pack();
		if (this.firstButton != null)
		{
			firstButton.requestFocus();
		}
		super.setVisible(visible);
		isEditable = false;
	}

	/**
	 * Determine if this dialog is visible.
	 */
	public boolean isVisible() {
		return super.isVisible();
	}

	/**
	 * set the default label width
	 */
	public void setDefaultLabelWidth(int width) {
		defaultLabelWidth = width;
	}

	/**
	 * get the default label width
	 */
	public int getDefaultLabelWidth() {
		return defaultLabelWidth;
	}

	/**
	 * Gets the jDialog's current title from the JDialog.
	 */
	public String getTitle() {
		return super.getTitle();
	}

	/**
	 * Sets the jDialog's title and fires a property change notification.
	 */
	public void setTitle(String newString) {
		super.setTitle(newString);
	}

	/**
	 * Insert a button to the dialog.
	 */

	private void insertButton(TeamsButton button) {
		TeamsButton newbutton;
		int button_count = this.buttons.size();
		// All three branches add to mainButtonArea alike; button_count is the count after this
		// button was added to buttons.
		if (button_count > 2)
		{
			newbutton = (TeamsButton)mainButtonArea.add(button);
		}
		else if (button_count == 1)
		{
			newbutton = (TeamsButton)mainButtonArea.add(button);
			
		}
		else
		{
			newbutton = (TeamsButton)mainButtonArea.add(button);
			
		}
		this.buttonGroup.add(newbutton);
		button.addActionListener(new DialogButtonListener());
		// A button with an empty label (as from makeNullButton) is added but kept hidden.
		if (button.getText().compareTo("") == 0)
			button.setVisible(false);
		refreshRootPane();
	}

	/**
	 * Determine if adding buttons is allowed.
	 * Throws exception if the dialog is no longer editable, else passes through.
	 */

	private boolean canIAdd() throws TeamsException {
		if (! isEditable)
			throw new TeamsException("Cannot add to a visible dialog");
		return isEditable;
	}

	/**
	 * Refresh the dailog's contents.
	 */

	private void refreshRootPane() {
		getContentPane().invalidate();
		getContentPane().validate();
		getContentPane().repaint();
	}

	/**
	 * Create OK button for dialog.
	 */

	private Vector makeOkButton() {
		ButtonElement button_elt = null;
		Vector OkVector = new Vector();
		button_elt = new ButtonElement(OK_BUTTON, new DEFAULT_BUTTON_ACTION());
		OkVector.addElement(button_elt);
		return OkVector;
	}

	/**
	 * Create a NULL button for dialog.
	 */

	private Vector makeNullButton() {
		ButtonElement button_elt = null;
		Vector NullVector = new Vector();
		button_elt = new ButtonElement("", new DEFAULT_BUTTON_ACTION());
		NullVector.addElement(button_elt);
		return NullVector;
	}

	/**
	 * Returns the preferred size and centers the dialog over its parent frame.
	 * @see java.awt.Container#getPreferredSize()
	 */
	public Dimension getPreferredSize() {
		Dimension thisDim = super.getPreferredSize();
		if (parentFrame != null)
		{
			int xpos =  parentFrame.getBounds().x + ((parentFrame.getBounds().width - thisDim.width) / 2);
			int ypos =  parentFrame.getBounds().y + ((parentFrame.getBounds().height - thisDim.height) / 2);
			if (xpos < 0)
				xpos = 10;
			if (ypos < 0)
				ypos = 10;

			setBounds(xpos, ypos, thisDim.width, thisDim.height);
		}
		return thisDim;
	
	}
	
	
	/**
	 * Builds the dialog.
	 */
	private void BuildDialog(JFrame parent, Vector newbuttons) {

		parentFrame = parent;

		rootPane = new JRootPane();

		MessageTextArea = new Box(BoxLayout.Y_AXIS);
		MessageIconArea = new JPanel();
		MessageIconArea.setLayout(new FlowLayout());
		MessageArea = new JPanel();
		MessageArea.setLayout(new BorderLayout());
		MessageArea.add("Center", MessageTextArea);
		MessageArea.add("West", MessageIconArea);

		ControlArea = new JPanel();
		ControlArea.setLayout(new BorderLayout());

		ButtonArea = new JPanel();
		ButtonArea.setLayout(new BorderLayout());

		mainButtonArea = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5)) {
			public Dimension getPreferredSize() {
				// Height is 30 per component, at least 80; the spacer panel counts as a component.
				int pHeight = (getComponentCount() * 30);
				if (pHeight < 80)
					pHeight = 80;
				return new Dimension(110, pHeight);
			}
		};

		JPanel emptyPanel = new JPanel();
		emptyPanel.setPreferredSize(new Dimension(100, 5));
		mainButtonArea.add(emptyPanel);

		buttonGroup = new ButtonGroup();

		buttons = new Vector();

		ButtonArea.add(mainButtonArea);


		// An empty vector leaves the dialog with no buttons and no first button to focus.
		if (newbuttons.size() > 0) {
			try {
				addButtons(newbuttons);
			} catch (TeamsException exp) {
					System.err.println(exp.getMessage());
			}
		}

		innerPane = new JPanel();
		innerPane.setLayout(new BorderLayout());
		innerPane.add("Center", MessageArea);
		innerPane.add("South", ControlArea);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add("Center", innerPane);
		getContentPane().add("East", ButtonArea);
	}


	/**
	 *The local action listener class
	 */
	class DialogButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			TeamsButton sourceButton = (TeamsButton) e.getSource();
			ButtonElement button_element;
			String source_label = new String(sourceButton.getText());
			for (int i = 0; i < buttons.size(); i++) {
				button_element = (ButtonElement) buttons.elementAt(i);
				if (source_label.compareTo(button_element.getLabel()) == 0) {
					button_element.getAction().myButtonAction();

					// Only the first two buttons close and dispose the dialog; later ones just run
					// their action.
					if (i == 0) {
						setVisible(false);
						dispose();
					}
					else if (i == 1) {
						setVisible(false);
						dispose();
					}
				}
			}

		}
	}
}
