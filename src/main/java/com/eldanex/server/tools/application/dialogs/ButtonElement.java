/*
 * Pairs a button's label with the ButtonAction to run for it; both are set in the constructor and
 * can be replaced later, with no null checks.
 */
package com.eldanex.server.tools.application.dialogs;

public class ButtonElement
{
	String label;
	ButtonAction action;

	public ButtonElement(String newLabel, ButtonAction newAction)
	{
		label = newLabel;
		action = newAction;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String newlabel)
	{
		label = newlabel;
	}

	public ButtonAction getAction()
	{
		return action;
	}

	public void setAction(ButtonAction newaction)
	{
		action = newaction;
	}
}
