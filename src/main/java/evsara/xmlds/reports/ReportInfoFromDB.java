package evsara.xmlds.reports;

/**
 * Object for temporarily holding report information from the Custom Reports
 * table in the database.
 */
public class ReportInfoFromDB {
	
	private String m_name = null;
	
	private String m_sql = null;
	
	private String m_desc = null;
	
	
	/**
	 * Constructor. Note that the constructed object is immutable.
	 * Sets report SQL, description, and name
	 * 
	 * @param _name - name to set
	 * @param _sql - SQL to set
	 * @param _desc - description to set
	 */
	public ReportInfoFromDB(String _name, String _sql, String _desc) {
		m_name = _name;
		m_sql = _sql;
		m_desc = _desc;
	}
	
	/**
	 * Return name
	 * 
	 * @return String value of custom report name
	 */
	public String getName() {
		return this.m_name;
	}

	/**
	 * Return description
	 * 
	 * @return String value of custom report description
	 */
	public String getDesc() {
		return this.m_desc;
	}

	/**
	 * Return SQL
	 * 
	 * @return String value of custom report SQL
	 */
	public String getSQL() {
		return this.m_sql;
	}

	/**
	 * Returns a formatted representation of the object
	 * 
	 * @return String value
	 */
	@Override
	public String toString() {
		// The 2000 is only an initial capacity; the buffer grows for longer SQL.
		StringBuffer xsb = new StringBuffer(2000);
		xsb.append("REPORT NAME: " + m_name);
		xsb.append("\nREPORT SQL: " + m_sql);
		xsb.append("\nREPORT DESC: " + m_desc);	
		return xsb.toString();
	}
}
