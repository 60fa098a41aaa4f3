package com.eldanex.server.tools.application.dialogs;

/**
 * An action associated with a button in a dialog.  Each ButtonAction is
 * held by a ButtonElement, so different buttons can carry different logic.
 */
public interface ButtonAction
{
	/**
	 * Performs the action of the button this ButtonAction is associated with.
	 */
	void myButtonAction();
}
