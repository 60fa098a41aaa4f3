/*
 * Declares a timer contract with setup, execution and cancellation callbacks; the first two may
 * throw BaseTeamsException.
 */
package com.eldanex.server.timer;

import com.eldanex.common.exception.BaseTeamsException;

public interface EldanexTimer 
{

    public void initialize() throws BaseTeamsException ;
    
    
    public void executeTimer() throws BaseTeamsException ;
    
    
    public void timerCancelled() ;
    
    
}
