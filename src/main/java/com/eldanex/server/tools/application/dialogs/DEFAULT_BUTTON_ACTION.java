package com.eldanex.server.tools.application.dialogs;

/**
 * This is a simple empty class which only purpose is to provide a default ButtonAction
 * for a ButtonElement when one does not exist.
 */
public final class DEFAULT_BUTTON_ACTION implements ButtonAction
{
	/**
	 * Empty method which only purpose is to provide a default ButtonAction
	 * for a ButtonElement when one does not exist.
	 */
	@Override
	public void myButtonAction()
	{

	}
}
