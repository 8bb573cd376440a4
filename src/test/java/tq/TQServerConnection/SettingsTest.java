/*
 * Checks that TQServerConnection.init loads the shipped and generated settings files and replaces
 * bad values. It also covers the typed getters with their defaults, and saving and reloading
 * TQProperties. CreateXMLFile's output is checked for layout, escaping and stream errors. The
 * loaded settings live in the static TQServerConnection.sm_TQProperties, so each failed init is
 * checked to leave it null. A second init on a connection that is already set up returns true and
 * says so in the error buffer.
 */
package tq.TQServerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tq.TQServerConnection.DocumentBuilderServer.DocumentBuilderServer;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.TQServerConnection.util.CreateXMLFile;

/**
 * Loading the connection settings, writing a DOM document, typed settings.
 */
public class SettingsTest extends StandInTestCase
{
	@Test
	public void initLoadsTheShippedSettings() throws Exception
	{
		newConnection(getClass().getResource("/TQServerConnection.properties"), false, null, 0);
		assertTrue(m_Conn.init(m_Err));
		assertEquals("", m_Err.toString());
		TQProperties settings = m_Conn.getTQProperties();
		assertEquals(4774, settings.getInt("UnicastPortNumber"));
		// folders are normalised against the working folder, stubs/
		assertEquals(new File("../src/main/resources").getCanonicalPath() + File.separator, settings.getString("VolatileDataFolder"));
		assertEquals(new File(".").getCanonicalPath() + File.separator, settings.getString("InstallFolder"));

		assertTrue(m_Conn.init(m_Err));
		assertEquals("Already initialised", m_Err.toString());
	}

	@Test
	public void initReplacesBadValuesWithDefaults() throws Exception
	{
		newConnection(settingsFile("SingleMachine", "false", "KeepAliveInterval", "10", "UnicastPortNumber", "80",
				"MulticastIPAddress", "127.0.0.1", "TimeToLive", "999", "MaxTransactionAttempts", "-1",
				"VolatileDataFolder", "no such folder", "LicenceKey", "0000-0000"), false, null, 0);
		assertTrue(m_Conn.init(m_Err));
		TQProperties settings = m_Conn.getTQProperties();
		assertEquals(300000, settings.getInt("KeepAliveInterval"));
		assertEquals(4774, settings.getInt("UnicastPortNumber"));
		assertEquals("239.40.87.2", settings.getString("MulticastIPAddress"));
		assertEquals(255, settings.getInt("TimeToLive"));
		assertEquals(2, settings.getInt("MaxTransactionAttempts"));
		assertEquals(settings.getString("InstallFolder"), settings.getString("VolatileDataFolder"));
		assertEquals("", settings.getString("LicenceKey"));

		// A host name is stored as its resolved address.
		newConnection(settingsFile("UnicastIPAddress", "localhost"), false, null, 0);
		assertTrue(m_Conn.init(m_Err));
		assertEquals("127.0.0.1", m_Conn.getTQProperties().getString("UnicastIPAddress"));
	}

	@Test
	public void initRefusesWithoutCancelButtonOrSettingsFile() throws Exception
	{
		// Clearing the static first is what lets the assertNull below show that the failed init
		// left it unset.
		TQServerConnection.sm_TQProperties = null;
		TQServerConnection conn = new TQServerConnection(null, null, null, null, getClass().getResource("/TQServerConnection.properties"),
				false, null, 0);
		assertFalse(conn.init(m_Err));
		assertEquals("You must supply a cancel button", m_Err.toString());
		assertNull(TQServerConnection.sm_TQProperties);

		newConnection(new File("no-such-settings").toURI().toURL(), false, null, 0);
		assertFalse(m_Conn.init(m_Err));
		assertTrue(m_Err.toString(), m_Err.toString().contains("no-such-settings"));
		assertNull(TQServerConnection.sm_TQProperties);
	}

	@Test
	public void typedSettingsAreReadAndSaved() throws Exception
	{
		File file = File.createTempFile("typed", ".properties");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		// The lines test trimming around values, a hexadecimal int (0x1F is 31), an int that
		// cannot parse, "yes" and "0" as booleans, and font as name-STYLE-size. They also test
		// colour as #RRGGBB (FF8000 gives 255, 128, 0) and a list split at commas and whitespace
		// with empty items dropped ("a,, b\tc" gives a, b, c).
		writer.write("name =  Some Name  \nhex=0x1F\nbad=twelve\nyes=yes\noff=0\nlong=1234567890123\n"
				+ "double=1e3\nfont=Serif-BOLD-14\ncolour=#FF8000\nlist=a,, b\tc\n");
		writer.close();

		TQProperties settings = new TQProperties(file.getPath());
		assertEquals("Some Name", settings.getString("name"));
		assertEquals(31, settings.getInt("hex"));
		assertEquals(0, settings.getInt("bad"));
		assertEquals(0, settings.getInt("missing"));
		assertTrue(settings.getBoolean("yes"));
		assertFalse(settings.getBoolean("off"));
		assertFalse(settings.getBoolean("bad"));
		assertEquals(1234567890123L, settings.getLong("long"));
		assertEquals(1000.0, settings.getDouble("double"), 0);
		assertEquals(new Font("Serif", Font.BOLD, 14), settings.getFont("font"));
		assertEquals(new Color(255, 128, 0), settings.getColor("colour"));
		assertEquals(Color.BLACK, settings.getColor("bad"));
		assertEquals(Arrays.asList("a", "b", "c"), settings.getStringList("list"));
		assertNull(settings.getStringList("missing"));

		// a default stands for a missing or malformed value
		assertTrue(settings.getBoolean("missing", true));
		assertEquals(7, settings.getInt("missing", 7));
		assertEquals(7, settings.getInt("bad", 7));
		assertEquals(31, settings.getInt("hex", 7));
		assertEquals(7L, settings.getLong("missing", 7L));
		assertEquals(1.5, settings.getDouble("missing", 1.5), 0);
		Font font = new Font("Serif", Font.ITALIC, 9);
		assertEquals(font, settings.getFont("missing", font));
		assertEquals(Color.RED, settings.getColor("bad", Color.RED));
		assertEquals(Arrays.asList("x"), settings.getStringList("missing", Arrays.asList("x")));

		// Saving again after remove shows that a removal reaches the file, not only the added key.
		settings.setProperty("added", "value");
		settings.save("SettingsTest");
		settings.remove("name");
		settings.save("SettingsTest");
		settings.close();
		TQProperties saved = new TQProperties(file.getPath());
		assertEquals("value", saved.getString("added"));
		assertNull(saved.getString("name"));

		// another file loaded into the same settings, and a save after close
		File other = File.createTempFile("other", ".properties");
		other.deleteOnExit();
		writer = new FileWriter(other);
		writer.write("other=1\n");
		writer.close();
		saved.load(other.getPath());
		assertEquals(1, saved.getInt("other"));
		saved.close();
		// After close, the settings are loaded from a URL and saved. The reload from the first
		// file's path shows that the save still goes to the file the settings were built with.
		saved.load(other.toURI().toURL());
		saved.save("SettingsTest");
		assertEquals(1, new TQProperties(file.getPath()).getInt("other"));
	}

	@Test
	public void createXMLFileWritesTheDocument() throws Exception
	{
		Document doc = DocumentBuilderServer.getDocumentBuilder(false).newDocument();
		Element root = doc.createElement("Results");
		root.setAttribute("student", "ANN");
		doc.appendChild(root);
		root.appendChild(doc.createElement("score")).appendChild(doc.createTextNode("42"));
		root.appendChild(doc.createCDATASection("a < b"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CreateXMLFile file = new CreateXMLFile(doc);
		file.write(out);
		String nl = System.getProperty("line.separator");
		// The layout is the XML declaration, a stylesheet instruction, a blank line, then four
		// spaces of indent per level, with text on its own line. Lines end in the platform
		// separator.
		assertEquals("<?xml version=\"1.0\" ?>" + nl + "<?xml-stylesheet type=\"text/xsl\" href=\"TQData.xsl\" ?>" + nl + nl
				+ "<Results student=\"ANN\">" + nl + "    <score>" + nl + "        42" + nl + "    </score>" + nl
				+ "    <![CDATA[a < b]]>" + nl + "</Results>" + nl, out.toString());

		// markup characters and non-ASCII text are read back as written, and the DTD is kept
		root.setAttribute("student", "\"A&B\" <\u00e9>");
		root.getFirstChild().getFirstChild().setNodeValue("1 < 2 & 3");
		file.addLineToDTD("<!DOCTYPE Results>");
		out.reset();
		file.write(out);
		Element read = DocumentBuilderServer.getDocumentBuilder(false).parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
		assertEquals("\"A&B\" <\u00e9>", read.getAttribute("student"));
		assertEquals("1 < 2 & 3", read.getElementsByTagName("score").item(0).getTextContent().trim());
		assertTrue(out.toString("UTF-8").contains("<!DOCTYPE Results"));

		// a stream that fails is reported
		try
		{
			// Every byte written fails, and write must pass the IOException on to its caller.
			file.write(new OutputStream()
			{
				public void write(int b) throws IOException
				{
					throw new IOException("disk full");
				}
			});
			fail("no error from a failing stream");
		}
		catch (IOException e)
		{
		}
	}
}
