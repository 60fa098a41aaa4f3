package com.eldanex.event;

import java.io.Serializable;
import java.util.List;

import com.eldanex.common.NameValue;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * The details of one stored audit event: for metadata edits the fields with their new and old
 * values, for security policy edits the new and old policies, for other events their name/value data.
 */
public class AuditEventDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** One edited metadata field: its id, data type, and its values after and before the edit. */
	public static class FieldEditDetails implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private TeamsIdentifier fieldId;
		private String dataType;
		private List<String> newValues;
		private List<String> oldValues;

		public FieldEditDetails(TeamsIdentifier fieldId)
		{
			this.fieldId = fieldId;
		}

		public TeamsIdentifier getFieldId()
		{
			return fieldId;
		}

		public String getDataType()
		{
			return dataType;
		}

		public void setDataType(String dataType)
		{
			this.dataType = dataType;
		}

		public List<String> getNewValues()
		{
			return newValues;
		}

		public void setNewValues(List<String> newValues)
		{
			this.newValues = newValues;
		}

		public List<String> getOldValues()
		{
			return oldValues;
		}

		public void setOldValues(List<String> oldValues)
		{
			this.oldValues = oldValues;
		}
	}

	/** One security policy of a policy edit: its id and name. */
	public static class PolicyEditItem implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private TeamsNumberIdentifier id;
		private String name;

		public PolicyEditItem(TeamsNumberIdentifier id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public TeamsNumberIdentifier getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}
	}

	/** The security policies of an asset after and before an edit. */
	public static class PolicyEditDetails implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private List<PolicyEditItem> newValues;
		private List<PolicyEditItem> oldValues;

		public List<PolicyEditItem> getNewValues()
		{
			return newValues;
		}

		public void setNewValues(List<PolicyEditItem> newValues)
		{
			this.newValues = newValues;
		}

		public List<PolicyEditItem> getOldValues()
		{
			return oldValues;
		}

		public void setOldValues(List<PolicyEditItem> oldValues)
		{
			this.oldValues = oldValues;
		}
	}

	/** The data of an event as name/value pairs, in their stored order. */
	public static class NameValueDetails implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private List<NameValue> nameValues;

		public NameValueDetails(List<NameValue> nameValues)
		{
			this.nameValues = nameValues;
		}

		public List<NameValue> getNameValues()
		{
			return nameValues;
		}
	}

	private TeamsIdentifier eventId;
	private long sequence;
	private List<FieldEditDetails> fieldEditDetails;
	private PolicyEditDetails policyEditDetails;
	private NameValueDetails nameValueDetails;

	public AuditEventDetails(TeamsIdentifier eventId, long sequence)
	{
		this.eventId = eventId;
		this.sequence = sequence;
	}

	public TeamsIdentifier getEventId()
	{
		return eventId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public List<FieldEditDetails> getFieldEditDetails()
	{
		return fieldEditDetails;
	}

	public void setFieldEditDetails(List<FieldEditDetails> fieldEditDetails)
	{
		this.fieldEditDetails = fieldEditDetails;
	}

	public PolicyEditDetails getPolicyEditDetails()
	{
		return policyEditDetails;
	}

	public void setPolicyEditDetails(PolicyEditDetails policyEditDetails)
	{
		this.policyEditDetails = policyEditDetails;
	}

	public NameValueDetails getNameValueDetails()
	{
		return nameValueDetails;
	}

	public void setNameValueDetails(NameValueDetails nameValueDetails)
	{
		this.nameValueDetails = nameValueDetails;
	}
}
