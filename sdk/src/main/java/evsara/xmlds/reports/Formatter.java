package evsara.xmlds.reports;

/**
 * Formats report results for output.
 */
public interface Formatter
{

	Object format(ReportResult[] results);
}
