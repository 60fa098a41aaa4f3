package evsara.workflow;

/**
 * SKELETON-REVIEW ParticipantEntry
 */
public class ParticipantEntry implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
