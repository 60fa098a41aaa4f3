package com.eldanex.server.security.session.task;

import com.eldanex.common.net.HostnameUtils;

public class CreateLocalSessionTask extends LoginUserTask
{

    /**
     * Login as the given local user id with password check skipped.
     * 
     * @param loginId
     */
    public CreateLocalSessionTask(String loginId)
    {
        // The password is null; the next line makes login skip the password check, so only the
        // login id and this host identify the user.
        super(loginId, null, HostnameUtils.getHostname());
        setSkipPasswordCheck(true);
    }
}
