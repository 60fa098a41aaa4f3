package evsara.xmlds.reports;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.junit.Test;

/**
 * The Failed Logins report groups the rows whose last column (the application message) tells of a failed login by
 * their first column; other rows, also those without a message, are left out.
 */
public class FailedLoginsProcessorTest
{
	@Test
	public void aRowWithoutMessageIsLeftOut() throws Exception
	{
		CannedReportGroupData[] groups = new FailedLoginsProcessor().processResults(rows(
				new String[] { "ann", "10:00", null },
				new String[] { "ann", "10:01", "Failed login." }));

		assertEquals(1, groups.length);
		assertEquals("ann", groups[0].getHeading());
		assertEquals(1, groups[0].getRecords().size());
	}

	/** A result set of 3 string columns holding the given rows. */
	private static ResultSet rows(String[]... rows)
	{
		ResultSetMetaData meta = (ResultSetMetaData) Proxy.newProxyInstance(ResultSet.class.getClassLoader(),
				new Class<?>[] { ResultSetMetaData.class },
				(proxy, method, args) -> method.getName().equals("getColumnCount") ? 3 : "c" + args[0]);
		int[] row = { -1 };
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				(proxy, method, args) -> {
					switch (method.getName())
					{
						case "getMetaData":
							return meta;
						case "next":
							return ++row[0] < rows.length;
						case "getString":
							return rows[row[0]][(Integer) args[0] - 1];
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
