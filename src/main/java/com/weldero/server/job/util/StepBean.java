/*
 * Mutable holder that pairs a step id with its list of StepProperty values and a flag for whether
 * the step is a user step; the id and list stay null and the flag false until the setters run.
 */
package com.weldero.server.job.util;

import com.weldero.job.StepProperty;

import java.util.List;

class StepBean {
  private String id;
  private List<StepProperty> stepProperties;
  private boolean isUserStep;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public List<StepProperty> getStepProperties() {
    // The stored list itself is returned, so a caller who changes it changes this bean.
    return stepProperties;
  }

  public void setStepProperties(List<StepProperty> stepProperties) {
    this.stepProperties = stepProperties;
  }

  public boolean isUserStep() {
    return isUserStep;
  }

  public void setUserStep(boolean isUserStep) {
    this.isUserStep = isUserStep;
  }
}
