package evsara.xmlds.data;

/**
 * SKELETON-REVIEW TemplateEntry
 */
public class TemplateEntry implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
