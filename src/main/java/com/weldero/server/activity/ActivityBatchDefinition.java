/*
 * Holds the description of a batch of activities as plain mutable state: a name and description,
 * the actions and action names keyed by activity id, the outgoing flow links keyed by source
 * activity id, a start activity id, import and export flags, the activity ids allowed to start
 * when already complete, and a form id. There is no logic beyond getters and setters except lazy
 * creation of the allow-start set. Getters hand back the stored collections themselves, so changes
 * a caller makes to a returned map or set change this definition too.
 */
package com.weldero.server.activity;

import com.weldero.activity.ActivityAction;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityBatchDefinition {
    private String name;
    private String description;
    private Map<String, ActivityAction> activityActionMap;//activityId->activityAction;
    private Map<String, String> idToActionNameMap;
    private Map<String, List<FlowLink>> links;//source activityId->FlowLink
    private String startActivityId;
    /**
     * Stored independently of isExport; nothing here stops both flags being true, or both false.
     */
    private boolean isImport;
    private boolean isExport;
    private Set<String> allowStartIfCompleteActions;//activityIds

    /**
     * Plain form id string; nothing in this class checks it against the actions or links.
     */
    private String activityFormId;



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, ActivityAction> getActivityActionMap() {
        return activityActionMap;
    }

    public void setActivityActionMap(Map<String, ActivityAction> activityActionMap) {
        this.activityActionMap = activityActionMap;
    }

    public Map<String, String> getIdToActionNameMap() {
        return idToActionNameMap;
    }

    public void setIdToActionNameMap(Map<String, String> idToActionNameMap) {
        this.idToActionNameMap = idToActionNameMap;
    }

    public Map<String, List<FlowLink>> getLinks() {
        return links;
    }

    public void setLinks(Map<String, List<FlowLink>> links) {
        this.links = links;
    }

    public String getStartActivityId() {
        return startActivityId;
    }

    public void setStartActivityId(String startActivityId) {
        this.startActivityId = startActivityId;
    }

    public boolean isImport() {
        return isImport;
    }

    public void setImport(boolean anImport) {
        isImport = anImport;
    }

    public boolean isExport() {
        return isExport;
    }

    public void setExport(boolean export) {
        isExport = export;
    }

    public Set<String> getAllowStartIfCompleteActions() {
        return allowStartIfCompleteActions;
    }

    public void setAllowStartIfCompleteActions(Set<String> allowStartIfCompleteActions) {
        this.allowStartIfCompleteActions = allowStartIfCompleteActions;
    }

    /**
     * Creates a HashSet on the first call, so ids collect across calls and duplicates collapse:
     * adding ["a","b"] and then ["b","c"] leaves {a,b,c}. If a set was given earlier through the
     * setter, the ids go into that caller's set. A null list makes addAll throw a
     * NullPointerException.
     */
    public void addAllowStartIfCompleteActions(List<String> allowStartIfCompleteActions) {
        if(this.allowStartIfCompleteActions == null){
            this.allowStartIfCompleteActions = new HashSet<>();
        }
        this.allowStartIfCompleteActions.addAll(allowStartIfCompleteActions);
    }

    public String getActivityFormId() {
        return activityFormId;
    }

    public void setActivityFormId(String activityFormId) {
        this.activityFormId = activityFormId;
    }
}
