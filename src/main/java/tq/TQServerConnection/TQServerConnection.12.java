package tq.TQServerConnection;

import java.util.ArrayList;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.utils.RES;
import tq.utils.StringConverter;
import tq.utils.TQDebug;

/**
 * Client side of a TQServer session: an HTTP form connection, an initialised flag and the
 * credentials kept after logon. The synchronized methods let only one request at a time use the
 * shared form on a given instance.
 */
public class TQServerConnection {
  public static TQProperties sm_TQProperties = null;

  private HttpForm m_HttpForm = null;
  private boolean m_bIsInitialised = false;

  private String m_stLoginID = null;
  private String m_stEncryptedUserName = null;
  private String m_stEncryptedUserPassword = null;

  /**
   * Runs one ActiveUsers request with reconnect and re-logon retries. It returns the row count on
   * success. It returns -1 or -2 when the reply's response message is not OK, -4 when the reply
   * cannot be used, and -3 when no request completes. The three lists and the error buffer are
   * cleared first and filled in place. Any negative result logs the user off in the finally block.
   */
  public synchronized int ActiveUsers (ArrayList fp_ResultSet,
                                       ArrayList fp_ColumnNames,
                                       ArrayList fp_ColumnTypes,
                                       StringBuffer fp_stErrorString)
  {
    // -3 stays in place on every path that never reaches a reply, so that value alone marks "no
    // answer obtained".
    int                nRetCode                = -3;

    try {
      fp_stErrorString.setLength (0);
      fp_ResultSet.clear ();
      fp_ColumnNames.clear ();
      fp_ColumnTypes.clear ();

      if (true == m_bIsInitialised)
      {
        if (null == m_HttpForm)
        {
/*LOC*/   String stErrorMessage = "TQServer not Located";
          if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
          {
            TQDebug.TQLogger.severe (stErrorMessage);
          }
          fp_stErrorString.append (RES.s (stErrorMessage));
        }
        else
        {
          if ((null == m_stLoginID))
          {
/*LOC*/     String stErrorMessage = "User not logged in";
            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
            {
              TQDebug.TQLogger.severe (stErrorMessage);
            }
            fp_stErrorString.append (RES.s (stErrorMessage));
          }
          else
          {
            // Local copies of the credentials, used to log on again after a reconnect
            String    stMyLoginID              = m_stLoginID;
            String    stMyEncryptedUserName    = m_stEncryptedUserName;
            String    stMyEncryptedUserPassword = m_stEncryptedUserPassword;
            boolean   bNotOurRequest           = false;
            int       nAttemptTX               = 0;
            do
            {
              nAttemptTX++;

              // The form is reset on every attempt, including those after a reconnect, before the
              // path is set again.
              m_HttpForm.clearForm ();
              m_HttpForm.setPath ("/class-bin/tq.TQServer.Extensions.ActiveUsers");

              if (true == m_HttpForm.send (fp_stErrorString))
              {
                if (true == m_HttpForm.receive (fp_stErrorString))
                {
                  if (m_HttpForm.getResponseMessage ().equalsIgnoreCase ("OK"))
                  {
                    Document doc = (Document)m_HttpForm.getContent (fp_stErrorString);
                    if (null != doc)
                    {
                      String  stRoot = doc.getDocumentElement ().getTagName ();
                      if (stRoot.equalsIgnoreCase ("ActiveUsers"))
                      {
                        // A missing count element or first child throws NullPointerException. A
                        // non-numeric count throws NumberFormatException. Both end in the generic
                        // catch with -4.
                        Text columnCount = (Text)(doc.getElementsByTagName ("column-count").item (0).getFirstChild ());
                        Text rowCount = (Text)(doc.getElementsByTagName ("row-count").item (0).getFirstChild ());
                        int nRows = Integer.valueOf (rowCount.getData ().trim ()).intValue ();
                        int nColumns = Integer.valueOf (columnCount.getData ().trim ()).intValue ();
                        NodeList rowTagList = doc.getElementsByTagName ("row");
                        // A row count of zero is rejected here with -4, so an empty result also
                        // logs the user off. The count must also equal the number of row elements
                        // anywhere in the document.
                        if ((0 < nRows) && (rowTagList.getLength () == nRows))
                        {
                          for (int nRow = 0; nRow < nRows; nRow++)
                          {
                            Element rowTag = (Element)(rowTagList.item (nRow));
                            NodeList columnTagList = rowTag.getElementsByTagName ("column");
                            if ((0 < nColumns) && (columnTagList.getLength () == nColumns))
                            {
                              String [] l_vstData = new String [nColumns];
                              fp_ResultSet.add (l_vstData);
                              // This is set once per accepted row. If a later row fails its column
                              // check, -4 replaces it, but rows already added stay in the result
                              // list.
                              nRetCode = nRows;
                              for (int nCol = 0; nCol < nColumns; nCol++)
                              {
                                Element columnTag = (Element)(columnTagList.item (nCol));
                                // Names and types are read from the first row only, and later rows
                                // are assumed to share that column layout.
                                if (nRow == 0)
                                {
                                  NodeList nameTagList = columnTag.getElementsByTagName ("name");
                                  Element nameTag = (Element)(nameTagList.item (0));
                                  NodeList nl = nameTag.getChildNodes ();
                                  // Only the first CDATA child is used. A name sent as plain text
                                  // adds nothing, which leaves the names list shorter than
                                  // nColumns.
                                  for (int m = 0; m < nl.getLength (); m++)
                                  {
                                    if (nl.item (m).getNodeType () == Node.CDATA_SECTION_NODE)
                                    {
                                      Text nameText = (Text)(nl.item (m));
                                      String stNameText = StringConverter.asciiToUnicode (nameText.getData ().trim ());
                                      fp_ColumnNames.add (stNameText);
                                      break;
                                    }
                                  }
                                  NodeList typeTagList = columnTag.getElementsByTagName ("type");
                                  Element typeTag = (Element)(typeTagList.item (0));
                                  Text typeText = (Text)(typeTag.getFirstChild ());
                                  String stTypeText = typeText.getData ().trim ();
                                  fp_ColumnTypes.add (stTypeText);
                                }
                                NodeList dataTagList = columnTag.getElementsByTagName ("data");
                                Element dataTag = (Element)(dataTagList.item (0));
                                NodeList nl = dataTag.getChildNodes ();
                                // A data value without a CDATA child leaves that cell null in the
                                // row array.
                                for (int m = 0; m < nl.getLength (); m++)
                                {
                                  if (nl.item (m).getNodeType () == Node.CDATA_SECTION_NODE)
                                  {
                                    Text dataText = (Text)(nl.item (m));
                                    String stDataText = StringConverter.asciiToUnicode (dataText.getData ().trim ());
                                    // Row nRow sits at index nRow because each accepted row adds
                                    // exactly one entry, and a rejected row ends the loop.
                                    l_vstData = (String [])(fp_ResultSet.get (nRow));
                                    l_vstData [nCol] = stDataText;
                                    break;
                                  }
                                }
                              }
                            }
                            else
                            {
                              nRetCode = -4;
/*LOC*/                         String stErrorMessage = null;
                              if (nColumns <= 0)
                              {
                                stErrorMessage = "Bad number of columns indicated from TQServer for ActiveUsers - ";
                              }
                              else if (columnTagList.getLength () != nColumns)
                              {
                                stErrorMessage = "Bad number of columns indicated from TQServer for ActiveUsers (column counts in the XML do not match) - ";
                              }
                              else
                              {
                                stErrorMessage = "Bad number of columns indicated from TQServer for ActiveUsers - ";
                              }
                              if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                              {
                                TQDebug.TQLogger.severe (stErrorMessage +nColumns);
                              }
                              fp_stErrorString.append (RES.s (stErrorMessage) + nColumns);
                              // The first row with a bad column count stops all further rows.
                              break;
                            }
                          }
                        }
                        else
                        {
                          nRetCode = -4;
/*LOC*/                     String stErrorMessage = null;
                          if (nRows <= 0)
                          {
                            stErrorMessage = "Bad number of rows indicated from TQServer for ActiveUsers - ";
                          }
                          else if (rowTagList.getLength () != nRows)
                          {
                            stErrorMessage = "Bad number of rows indicated from TQServer for ActiveUsers (row counts in the XML do not match) - ";
                          }
                          else
                          {
                            stErrorMessage = "Bad number of rows indicated from TQServer for ActiveUsers - ";
                          }
                          if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                          {
                            TQDebug.TQLogger.severe (stErrorMessage +nRows);
                          }
                          fp_stErrorString.append (RES.s (stErrorMessage) + nRows);
                        }
                      }
                      else
                      {
                        nRetCode = -4;
/*LOC*/                   String stErrorMessage = "Unexpected Document root tag from TQServer - ";
                        if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                        {
                          TQDebug.TQLogger.severe (stErrorMessage +stRoot);
                        }
                        fp_stErrorString.append (RES.s (stErrorMessage) + stRoot);
                      }
                    }
                    else
                    {
                      nRetCode = -4;
/*LOC*/                 String stErrorMessage = "Null document returned";
                      if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                      {
                        TQDebug.TQLogger.severe (stErrorMessage);
                      }
                      fp_stErrorString.append (RES.s (stErrorMessage));
                    }
                  }
                  else
                  {
                    if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                    {
                      TQDebug.TQLogger.severe ("RECEIVE NOT OK - " +m_HttpForm.getExceptionMessage ());
                    }
                    // Exception code 4002 is reported as -1 so the caller can tell it apart from
                    // other non-OK replies, which give -2.
                    if (4002 == m_HttpForm.getExceptionCode ())
                    {
                      nRetCode = -1;
                    }
                    else
                    {
                      nRetCode = -2;
                    }
                    fp_stErrorString.append (m_HttpForm.getExceptionMessage ());
                  }
                  // Any reply that is received ends the loop, whether or not its response message
                  // is OK and whether or not it parses. Only a failed send or receive is retried.
                  break;
                }
                else if (nAttemptTX < sm_TQProperties.getInt ("MaxTransactionAttempts"))
                {
                  if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                  {
                    TQDebug.TQLogger.severe ("Attempt " +nAttemptTX +" to receive failed - " +fp_stErrorString);
                    TQDebug.TQLogger.severe ("Re-attempting to connect to TQServer");
                  }

                  if (true == reConnect (getHost (), getPort (), fp_stErrorString))
                  {
                    // A failed re-logon appends to the message already in the buffer. A failed
                    // reconnect clears the buffer first.
                    if (AttemptLogon (stMyLoginID, stMyEncryptedUserName, stMyEncryptedUserPassword, fp_stErrorString) != 0)
                    {
                      /*LOC*/if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                      {
                        TQDebug.TQLogger.severe ("TQServer not responding: Re-Logon attempt failed - " +fp_stErrorString);
                      }
                      fp_stErrorString.append (RES.s ("TQServer is not responding"));
                      // Setting this flag and breaking both leave the loop with nRetCode still -3.
                      bNotOurRequest = true;
                      break;
                    }
                  }
                  else
                  {
                    /*LOC*/if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                    {
                      TQDebug.TQLogger.severe ("TQServer not responding: Re-connection attempt failed - " +fp_stErrorString);
                    }
                    fp_stErrorString.setLength (0);
                    fp_stErrorString.append (RES.s ("TQServer is not responding"));
                    bNotOurRequest = true;
                    break;
                  }
                }
                else
                {
                  if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                  {
                    TQDebug.TQLogger.severe ("TQServer not responding: attempt " +nAttemptTX +" to receive failed - " +fp_stErrorString);
                  }
                  fp_stErrorString.setLength (0);
                  fp_stErrorString.append (RES.s ("TQServer is not responding"));
                  bNotOurRequest = true;
                  break;
                }
              }
              else if (nAttemptTX < sm_TQProperties.getInt ("MaxTransactionAttempts"))
              {
                if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                {
                  TQDebug.TQLogger.severe ("Attempt " +nAttemptTX +" to send failed - " +fp_stErrorString);
                  TQDebug.TQLogger.severe ("Re-attempting to connect to TQServer");
                }
                if (true == reConnect (getHost (), getPort (), fp_stErrorString))
                {
                  // When the re-logon succeeds, the flag stays false and the loop sends the
                  // request again.
                  if (AttemptLogon (stMyLoginID, stMyEncryptedUserName, stMyEncryptedUserPassword, fp_stErrorString) != 0)
                  {
                    /*LOC*/if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                    {
                      TQDebug.TQLogger.severe ("TQServer not responding: Re-Logon attempt failed - " +fp_stErrorString);
                    }
                    fp_stErrorString.append (RES.s ("TQServer is not responding"));
                    bNotOurRequest = true;
                  }
                }
                else
                {
                  /*LOC*/if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                  {
                    TQDebug.TQLogger.severe ("TQServer not responding: Re-connection attempt failed - " +fp_stErrorString);
                  }
                  fp_stErrorString.setLength (0);
                  fp_stErrorString.append (RES.s ("TQServer is not responding"));
                  bNotOurRequest = true;
                }
              }
              else
              {
                if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
                {
                  TQDebug.TQLogger.severe ("TQServer not responding: attempt " + nAttemptTX + " to send failed - " +fp_stErrorString);
                }
                fp_stErrorString.setLength (0);
                fp_stErrorString.append (RES.s ("TQServer is not responding"));
                bNotOurRequest = true;
              }
            }
            while (false == bNotOurRequest);
          }
        }
      }
      else
      {
/*LOC*/ String stErrorMessage = "TQServerConnection not initialised";
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
        {
          TQDebug.TQLogger.severe (stErrorMessage);
        }
        fp_stErrorString.append (RES.s (stErrorMessage));
      }
    }
    catch (Exception e)
    {
      nRetCode = -4;
/*LOC*/ String stErrorMessage = "General Exception. Cannot process TQServer response - ";
      if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
      {
        TQDebug.TQLogger.severe (stErrorMessage +e.getMessage ());
        TQDebug.printStackTrace (e);
      }
      fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
    }
    catch (OutOfMemoryError e)
    {
      nRetCode = -4;
/*LOC*/ String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
      if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
      {
        TQDebug.TQLogger.severe (stErrorMessage +e.getMessage ());
        TQDebug.printStackTrace (e);
      }
      fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
    }
    catch (VirtualMachineError e)
    {
      nRetCode = -4;
/*LOC*/ String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
      if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
      {
        TQDebug.TQLogger.severe (stErrorMessage +e.getMessage ());
        TQDebug.printStackTrace (e);
      }
      fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
    }
    catch (Error e)
    {
      nRetCode = -4;
/*LOC*/ String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
      if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
      {
        TQDebug.TQLogger.severe (stErrorMessage +e.getMessage ());
        TQDebug.printStackTrace (e);
      }
      fp_stErrorString.append (RES.s (stErrorMessage) + e.getMessage ());
    }
    finally
    {
      // Every negative code leads to Logoff. That includes -3 from the not initialised, not
      // located and not logged in paths, and from running out of attempts.
      if (nRetCode < 0)
      {
        /*LOC*/if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
        {
          TQDebug.TQLogger.severe ("User has become a zombie");
        }
        Logoff ();
      }
    }

    return (nRetCode);
  }

  public synchronized int GetTableProperties (String fp_stTableName,
                                              ArrayList fp_PropertyNamePatterns,
                                              ArrayList fp_PropertyNames,
                                              ArrayList fp_PropertyValues,
                                              StringBuffer fp_stErrorString)
  {
    return (-1);
  }
}
