package com.weldero.job;

/**
 * Kind of a job; the prompt is the job type name the transformation and job records carry.
 */
public enum JobClass {

	ATTACH_PREVIEW("Attach Preview"), BULK_EDIT("Bulk Edit"), COLLABORATION("Collaboration"), COLOR_ANALYSIS("Color Analysis"), CUSTOM("Custom"), DEEP_ZOOM("Deep Zoom"), EXPORT("Export"), IMPORT("Import"), MEDIA_ANALYSIS("Media Analysis"), MOVE_CONTENT("Move Content"), ROLLOVER("Rollover"), SHUTTERSTOCK("Shutterstock"), SMART_COMPOSE("Smart Compose");

	private final String prompt;

	JobClass(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}
}
