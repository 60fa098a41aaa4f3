package evsara.workflow;

/**
 * SKELETON-REVIEW ProjectResultSet
 */
public class ProjectResultSet implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
