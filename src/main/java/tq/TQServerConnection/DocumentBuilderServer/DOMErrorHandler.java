/*
 * Logs every SAX parse problem through the shared TQDebug logger and then rethrows it, so
 * warnings, errors and fatal errors all stop the parse alike.
 */
package tq.TQServerConnection.DocumentBuilderServer;

import java.util.logging.Level;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import tq.utils.TQDebug;

/**
 *  Handles non-fatal and fatal errors encountered during the parse.
 *
 */
public class DOMErrorHandler implements ErrorHandler
{
  public void warning(SAXParseException exception) throws SAXException
  {
    show("Warning", exception);
    
    // Rethrowing here turns even a warning into a failure of the whole parse.
    throw exception;
  }

  public void error(SAXParseException exception) throws SAXException
  {
    show("Error", exception);
    
    throw exception;
  }

  public void fatalError(SAXParseException exception) throws SAXException
  {
    show("Fatal Error", exception);
    
    throw exception;
  }

  private void show(String type, SAXParseException exception)
  {
    // Nothing is logged unless TQDebug.bLogging is true and the logger accepts WARNING, but the
    // caller rethrows either way.
    if ( (true==TQDebug.bLogging) && (TQDebug.TQLogger.isLoggable(Level.WARNING)) )
    {
      TQDebug.TQLogger.warning(type + ": " + exception.getMessage());

      TQDebug.TQLogger.warning("Line " + exception.getLineNumber() + " Column " + exception.getColumnNumber());

      TQDebug.TQLogger.warning("System ID: " + exception.getSystemId());
    }
  }
}
