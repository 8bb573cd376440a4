/*
 * Parses the reply body read from the form's input stream and returns the DOM Document as an
 * Object. Parser, SAX and I/O failures are passed on to the caller, not caught here.
 */
package tq.TQServerConnection.HttpForm;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import tq.TQServerConnection.DocumentBuilderServer.DocumentBuilderServer;

/**
 * Turns the body of a TQServer reply into a DOM Document. The builder is namespace aware, so
 * callers can read getLocalName(), and keeps CDATA sections as they came.
 */
public class HttpFormContentHandler
{
	public Object getContent(HttpForm fp_HttpForm) throws ParserConfigurationException, SAXException, IOException
	{
		return DocumentBuilderServer.getDocumentBuilder(false).parse(fp_HttpForm.getInputStream());
	}
}
