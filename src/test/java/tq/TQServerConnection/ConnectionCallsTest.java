package tq.TQServerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class ConnectionCallsTest extends StandInTestCase
{
	@Test
	public void sqlStatementReturnsRowsAndUpdateCounts() throws Exception
	{
		startServer();
		logOn();
		ArrayList rows = new ArrayList(), columns = new ArrayList();
		assertEquals(m_Err.toString(), 2, m_Conn.SQLStatement("Select ShortProduct, Title from TQProductsAndCourses order by ShortProduct", rows, columns, m_Err));
		assertEquals("SHORTPRODUCT", columns.get(0));
		assertEquals("JKB", ((String[]) rows.get(0))[0]);
		assertEquals(1, m_Conn.SQLStatement("Update TQServerProperties set PropertyValue='2' where PropertyName='NumberOfLevels'", rows, columns, m_Err));
	}
}
