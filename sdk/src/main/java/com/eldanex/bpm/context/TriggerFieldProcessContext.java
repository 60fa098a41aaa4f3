package com.eldanex.bpm.context;

import com.eldanex.metadata.trigger.TriggerFieldCollection;

/**
 * The context of a process started by a trigger field change: the assets and the changed trigger fields.
 */
public class TriggerFieldProcessContext extends AssetListProcessContext<TriggerFieldProcessContext>
{

	private static final long serialVersionUID = 1L;

	private TriggerFieldCollection[] triggerFieldCollections;

	public TriggerFieldCollection[] getTriggerFieldCollections()
	{
		return triggerFieldCollections;
	}

	public void setTriggerFieldCollections(TriggerFieldCollection[] triggerFieldCollections)
	{
		this.triggerFieldCollections = triggerFieldCollections;
	}
}
