package com.eldanex.server.tools.legacy.common;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

import javax.swing.JComponent;

public class TeamsLabel extends JComponent {

	public static final int LEFT = 90;
	public static final int CENTER = 91;
	public static final int RIGHT = 92;
	public static final int VCENTER = 93;

	// State information
	protected boolean fade = false;
	protected Thread fadeThread = null;
	protected String text = "";
	protected String tokens = " \n\t\0";
	protected int labelWidth = 50;
	protected int labelHeight = 20;
	protected int rgbIndex = 0;
	protected int delay = 40;
	protected int insets = 2;
	protected int justification = LEFT;
	protected int preferredWidth = 350;

	// Constructor
	public TeamsLabel() {
	}

	/**
	 * Constructor with preferred with, text and font
	 * 
	 * @param width
	 * @param text
	 * @param font
	 */
	public TeamsLabel(int width, String text, Font font) {
		this(width, text);
		this.setFont(font);
	}

	/**
	 * Constructor with preferred with and text
	 * 
	 * @param width
	 * @param text
	 */
	public TeamsLabel(int width, String text) {
		this();
		this.text = text;
		preferredWidth = width;
	}

	/**
	 * Constructor with specified text.
	 * 
	 * @param text
	 */
	public TeamsLabel(String text) {
		this();
		this.text = text;
	}

	// Constructor with specified text and justification
	public TeamsLabel(String text, int justify) {
		this(text);
		justification = justify;
	}

	// Constructor with specified text, justification and fade flag
	public TeamsLabel(String text, int justify, boolean fade) {
		this(text, justify);
		this.fade = fade;
	}

	// Accessors and mutators
	public int getPreferredWidth() {
		return preferredWidth;
	}

	public void setPreferredWidth(int newWidth) {
		this.preferredWidth = newWidth;
	}

	public void setDelay(int d) {
		delay = d;
	}

	/**
	 * Method to set the tokens for line break
	 * 
	 * @param t
	 */
	public void setTokens(String t) {
		tokens = t;
	}

	/**
	 * Method to get back defined tokens
	 */
	public String getTokens() {
		return tokens;
	}

	/**
	 * Method to get the text that displayed
	 */
	public String getText() {
		return text;
	}

	/**
	 * Method to set text to display
	 * 
	 * @param t
	 */
	public void setText(String t) {
		text = t;
		repaint();
	}

	/**
	 * Method to get the preferred size, overrided method.
	 */
	@Override
	public Dimension getPreferredSize() {
		FontMetrics fMetrics = null;
		if (getFont() != null) {
			// Falls back to a 10-point Courier font when no font is set, only for measuring.
			fMetrics = getToolkit().getFontMetrics(getFont());
		} else {
			fMetrics = getToolkit().getFontMetrics(
					new Font("Courier", Font.PLAIN, 10));
		}

		int currentWidth = this.getBounds().width;
		// Before layout the bounds width is near zero, so the preferred width is used instead.
		if (currentWidth < 20) {
			currentWidth = this.preferredWidth;
		}

		int textWidth = preferredWidth;
		if (text != null)
			textWidth = fMetrics.stringWidth(text);
		int lineHeight = 3 * insets + fMetrics.getHeight();
		int calcHeight = lineHeight;

		// Lines are estimated from total text width: 720 px of text in a 350 px width gives (1 +
		// 2) lines of height.
		if (textWidth > preferredWidth)
			calcHeight = (1 + (textWidth / preferredWidth)) * lineHeight;

		return new Dimension(currentWidth, calcHeight);
	}

	/**
	 * Method to get the minimum size, overrided method.
	 */
	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/**
	 * Method to display a string according to the justification parameter
	 * 
	 * @param text
	 * @param stringWidth
	 * @param y
	 * @param g
	 * @return the part of the text that did not fit on the line
	 */
	private String displayString(String text, int stringWidth, int y,
			Graphics g) {
		String restOfText = "";

		int width = this.getBounds().width;
		int height = this.getBounds().height;
		int currHeight = y;

		switch (justification) {
		case LEFT:
			if (stringWidth > width) {
				int tempStringWidth = 0;
				String tempString = "";
				boolean isGreater = false;
				String prevString = "";
				int newIndex = 0;

				String tempText = text;

				FontMetrics fMetrics = getToolkit().getFontMetrics(getFont());
				for (int i = 0; i < tempText.length(); i++) {
					tempString = tempText.substring(0, i);
					tempStringWidth = fMetrics.stringWidth(tempString);
					// Needs i above 1 so at least one character is drawn on each line and the rest
					// always shrinks.
					if (tempStringWidth > width && i > 1) {
						prevString = tempText.substring(0, i - 1);
						g.drawString(prevString, insets, y);
						restOfText = tempText.substring(i - 1);
						isGreater = true;
						break;
					}
				}

				if (!isGreater) {
					g.drawString(text, insets, y);
					restOfText = "";
				}
			} else {
				g.drawString(text, insets, y);
				restOfText = "";
			}
			break;
		case CENTER:
			// Text wider than the component is replaced by an ellipsis, and the rest is dropped.
			if ((width - stringWidth) / 2 < 0) {
				g.drawString("...", insets, y);
				restOfText = "";
			} else {
				g.drawString(text, (width - stringWidth) / 2, y);
				restOfText = "";
			}
			break;
		case RIGHT:
			if ((width - stringWidth - insets) < 0) {
				g.drawString("...", insets, y);
				restOfText = "";
			} else {
				g.drawString(text, width - stringWidth - insets, y);
				restOfText = "";
			}
			break;
		default:
			g.drawString(text, insets, y);
			restOfText = "";
			break;
		}
		return restOfText;

	}

	// Display the text.
	@Override
	public void paint(Graphics g) {
		super.paint(g);

		FontMetrics fMetrics = getToolkit().getFontMetrics(getFont());

		String currentLine = "";
		String token = "";

		int preHeight = getPreferredSize().height;
		int boundsHeight = getBounds().height;

		String restOfString = "";

		// first line's height
		int currentHeight = fMetrics.getHeight() + insets;

		if (text == null)
			text = "";

		// tokens
		StringTokenizer st = new StringTokenizer(text, tokens);

		// Lay out the tokens line by line while they fit vertically.
		while (st.hasMoreTokens()
				&& (currentHeight < getBounds().height + 2 * insets)) {
			token = st.nextToken();

			// is new token appended to old string width greater than label's
			// width
			if (fMetrics.stringWidth(currentLine + " " + token) > getBounds().width) {
				// Compares references; this works because currentLine starts as the literal "" and
				// is reset only to fresh strings.
				if (currentLine == "") {
					// do not split first token

					restOfString = "";
					restOfString = displayString(token,
							fMetrics.stringWidth(token), currentHeight, g);
					// Overflow from a long first word is carried forward as the start of the next
					// line.
					if (restOfString != "")
						currentLine += restOfString;
				} else {
					// new token can not appended to old string

					restOfString = "";
					restOfString = displayString(currentLine,
							fMetrics.stringWidth(currentLine), currentHeight, g);
					if (restOfString != "")
						token += restOfString;

					currentLine = token;
				}

				currentHeight += fMetrics.getHeight();
				token = "";
			} else {
				// append token to old string

				if (currentLine != "")
					currentLine += " ";
				currentLine += token;
				token = "";
			}
		}

		if (currentLine != "") {

			restOfString = displayString(currentLine,
					fMetrics.stringWidth(currentLine), currentHeight, g);

			currentHeight += fMetrics.getHeight();

			// The second call is given the first line's width, not the overflow's, so it goes into
			// the wrap branch whenever that line was too wide.
			restOfString = displayString(restOfString,
					fMetrics.stringWidth(currentLine), currentHeight, g);

		}

	}

}
