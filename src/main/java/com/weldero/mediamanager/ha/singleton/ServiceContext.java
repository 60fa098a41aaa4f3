/*
 * Plain mutable holder for a cluster view: the set of member names and the current master's name.
 */
package com.weldero.mediamanager.ha.singleton;

import java.util.Set;

public class ServiceContext {

    private Set<String> currentClusterMembers;

    private String currentMaster;

    public Set<String> getCurrentClusterMembers(){
        return currentClusterMembers;
    }

    /**
     * Stores the given set reference itself, without copying it.
     */
    public void setCurrentClusterMembers(Set<String> currentClusterMembers) {
        this.currentClusterMembers = currentClusterMembers;
    }

    public String getCurrentMaster() {
        return currentMaster;
    }

    public void setCurrentMaster(String currentMaster) {
        this.currentMaster = currentMaster;
    }
}
