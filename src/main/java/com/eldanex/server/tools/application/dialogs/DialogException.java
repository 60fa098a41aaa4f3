package com.eldanex.server.tools.application.dialogs;

import evsara.common.common.TeamsException;

/**
 * Checked exception used for alert and error file reading failures.
 */
public class DialogException extends TeamsException
{
	//Constructor with default message
    public DialogException()
    {
        super("Error in creating dialog.");
    }
    
    //Constructor for custom message
    public DialogException(String Message)
    {
        super(Message);
    }
}
