package com.eldanex.server.security.session.task;

/**
 * The CreateLocalSessionTask class is used to create a new local session for a user without a password check.
 */
public class CreateLocalSessionTask extends LoginUserTask
{
    /**
     * Host is fixed to localhost, and with the password null and the check skipped, anyone
     * reaching this constructor gets a session for loginId.
     */
    public CreateLocalSessionTask(String loginId)
    {
        super(loginId, null, "localhost");
        setSkipPasswordCheck(true);
    }
}
