/*
 * A JButton that always reports a preferred size of 100 by 25 pixels, whatever its text.
 */
package com.eldanex.server.tools.legacy.common;

import java.awt.Dimension;

import javax.swing.JButton;

public class TeamsButton extends JButton {
	public TeamsButton() {
		super();
	}

	public TeamsButton(String text) {
		super(text);
	}

	@Override
	public Dimension getPreferredSize() {
		// Text and font are ignored here, so every instance asks layouts for the same size.
		return new Dimension(100, 25);
	}

}
