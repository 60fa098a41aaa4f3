package evsara.xmlds.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of a canned report: its heading, column header, rows and summary lines.
 */
public class CannedReportGroupData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String heading;
	private Record recordHeader;

	private final List<Record> records = new ArrayList<Record>();
	private final List<String[]> summaries = new ArrayList<String[]>();

	public CannedReportGroupData()
	{
	}

	public CannedReportGroupData(String heading)
	{
		this.heading = heading;
	}

	public void addRecord(Record record)
	{
		records.add(record);
	}

	public List<Record> getRecords()
	{
		return records;
	}

	/**
	 * Adds a summary line: a label and its value.
	 */
	public void addSummary(String label, String value)
	{
		summaries.add(new String[] { label, value });
	}

	public List<String[]> getSummaries()
	{
		return summaries;
	}

	public String getHeading()
	{
		return heading;
	}

	public void setHeading(String heading)
	{
		this.heading = heading;
	}

	public Record getRecordHeader()
	{
		return recordHeader;
	}

	public void setRecordHeader(Record recordHeader)
	{
		this.recordHeader = recordHeader;
	}
}
