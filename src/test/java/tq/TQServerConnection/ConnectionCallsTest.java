package tq.TQServerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import tq.utils.ManagePassword;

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

		// a statement the database refuses gives -1 with its message, and logs off
		assertEquals(-1, m_Conn.SQLStatement("Select nothing from nowhere", rows, columns, m_Err));
		assertTrue(m_Err.toString(), m_Err.toString().contains("NOWHERE"));
		assertEquals(-3, m_Conn.KeepAlive(m_Err));
	}

	@Test
	public void attemptLogonChecksThePassword() throws Exception
	{
		startServer();
		connect();
		ManagePassword encoder = new ManagePassword();
		assertEquals(-5, m_Conn.AttemptLogon("ADMINISTRATOR", encoder.Encode("ADMINISTRATOR"), encoder.Encode("wrong"), m_Err));
		assertEquals("Logon Failed", m_Err.toString());
		assertEquals(0, m_Conn.AttemptLogon("ADMINISTRATOR", encoder.Encode("ADMINISTRATOR"), encoder.Encode("admin"), m_Err));
		assertEquals(0, m_Conn.KeepAlive(m_Err));
	}
}
