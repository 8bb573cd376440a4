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

public class TQServerConnection {
	//
	private String 				m_stLoginID = null;
	//
	public static TQProperties sm_TQProperties;
	//
	private HttpForm 			m_HttpForm = null;
	private boolean				m_bIsInitialised = false;
	private String				m_stEncryptedUserName = null;
									// Encrypted user name
	private String				m_stEncryptedUserPassword = null;
									// Encrypted user password
	private String				m_stShortProductName = null;
									// Short name of product the user currently has in session
	private String				m_stShortCourseName = null;
									// Short name of course the user currently has in session
	private int					m_stProductUsageMode = -1;
									// Is product to be explicitly used in DEMO mode/FULL mode or by default?
									// Set to 0 - disbale DEMO mode for this session if product is demo enabled
									// Set to 1 - enable DEMO mode for this session if product is demo enabled
									// Set to -1 - use default DEMO mode for this session
	//
	// Sends a batch of SQL strings to the server and parses the XML reply into
	// column names, result sets and error strings. On a failed send the connection
	// is re-established and the user logged on again before the batch is resent.
	//
	public synchronized ArrayList MultiSQLStatement(ArrayList fp_ArrayOfSQLStrings,
	ArrayList fp_ArrayOfResultSets,
	ArrayList fp_ArrayOfColumnNames,
	ArrayList fp_ArrayOfErrorStrings) {
		String stErrorMessage = null;
		int nRetCode = -3;
		// There is one return code per SQL string, preset to -3, so set(i) is always in range.
		// Statements with no parsed result keep -3.
		ArrayList retCodes = new ArrayList(fp_ArrayOfSQLStrings.size());
		StringBuffer stErrorString = new StringBuffer();
		    	//
		int nNumResults = 0;
		try {
			// Clear any previous results and error messages.
			fp_ArrayOfResultSets.clear();
			fp_ArrayOfColumnNames.clear();
			fp_ArrayOfErrorStrings.clear();
			// Preset a return code for every statement
			int i;
			for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
				retCodes.add(new Integer(nRetCode));
			}
			if (true == m_bIsInitialised) {
				if (m_HttpForm != null) {
					// The session is copied before the loop so that the re-logon after a reconnect
					// uses the same credentials, product, course and usage mode the call started
					// with.
					String stMyEncryptedUserName = m_stEncryptedUserName;
					String stMyEncryptedUserPassword = m_stEncryptedUserPassword;
					String stMyLoginID = m_stLoginID;
					String stMyShortProductName = m_stShortProductName;
					String stMyShortCourseName = m_stShortCourseName;
					int nMyProductUsageMode = m_stProductUsageMode;
					int nAttemptTX = 0;
					// Only a failed send loops. A failed receive, a non-OK reply or a parsed reply
					// returns at once.
					while (true) {
						nAttemptTX++;
						m_HttpForm.clearForm();
						m_HttpForm.setPath("/class-bin/tq.TQServer.Extensions.MultiSQLStatement");
							// Clear errors strings
						fp_ArrayOfErrorStrings.clear();
						stErrorString.setLength(0);
						//
						// Add arguments of servlet
						//
						for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
							// The SQL is sent converted by unicodeToAscii, and the text read back
							// is converted with asciiToUnicode.
							m_HttpForm.addRequestArgument("SQL String", StringConverter.unicodeToAscii((String)fp_ArrayOfSQLStrings.get(i)).toString());
						}
						if (true == m_HttpForm.send(stErrorString)) {
							// Attemt to receive the data
							if (true == m_HttpForm.receive(stErrorString)) {
								// The response message is compared to "OK" without regard to case.
								if (m_HttpForm.getResponseMessage().equalsIgnoreCase("OK")) {
									if (true == TQDebug.bLogging) {
										if (TQDebug.TQLogger.isLoggable(Level.FINE)) {
											TQDebug.TQLogger.fine("MultiSQLStatement(): RECEIVE OK ");
										}
									}
									Document doc = (Document)m_HttpForm.getContent(stErrorString);
									if (doc != null) {
										//
										// Wohey! RECEIVE OK
										//
										NodeList MultiSQL = doc.getChildNodes();
										Node Multi;
										NodeList SQLResults;
										String stRoot;
										ArrayList ColumnNames;
										ArrayList ResultSet;
										StringBuffer ErrorString;
										//
										// Step 1:
										// - Look for MultiSQL
										// item(0)
										//
										Multi = MultiSQL.item(0);
										//
										// Step 2:
										// - Look for MultiSQL children
										//
										SQLResults = Multi.getChildNodes();
										//
										// Step 3:
										// - Run through all SQL children
										//   and parse result
										for (int n = 0; n < SQLResults.getLength(); n++) {
											Node OneSQLNode;
											OneSQLNode = SQLResults.item(n);
										    	//
											stRoot = OneSQLNode.getNodeName();
										    	//
											if (stRoot.equalsIgnoreCase("RowSet")) {
												//
												// Step 4:
												// - Set up column names and result sets
												//
												ColumnNames = new ArrayList(10); // Arbritrary initial size
												fp_ArrayOfColumnNames.add(ColumnNames);
												ResultSet = new ArrayList(10);
												fp_ArrayOfResultSets.add(ResultSet);
												ErrorString = new StringBuffer("");
												fp_ArrayOfErrorStrings.add(ErrorString);
												//
												// Obtain a list of elements containing column names
												//
												NodeList columnNameTagList = ((Element)OneSQLNode).getElementsByTagName("column-name");
												//
												// Run through nodes, extracting the text from the child node
												//
												int nColumns = columnNameTagList.getLength();
												for (i = 0; i < nColumns; i++) {
													// Pick out the column text
													Element columnNameTag = (Element)columnNameTagList.item(i);
													NodeList columnNameTextList = columnNameTag.getChildNodes();
													//
													// Only do anything if the text was defined...
													//
													if (columnNameTextList.getLength() > 0) {
														Text columnNameText = (Text) columnNameTextList.item(0);
														ColumnNames.add(StringConverter.asciiToUnicode(columnNameText.getData()).trim());
													}
												}
												//
												// Step 4:
												//  Run through all rows...
												//
												NodeList rowTagList = ((Element)OneSQLNode).getElementsByTagName("row");
												// For a RowSet the statement's return code is its
												// row count, so 0 means an empty result.
												nRetCode = rowTagList.getLength();
												for (i = 0; i < nRetCode; i++) {
													Element rowTag = (Element)rowTagList.item(i);
													NodeList columnTagList = rowTag.getChildNodes();
													// Each row gets one slot per column-name element,
													// including names with no text. Slots with no col
													// element stay null, and an extra col throws, which
													// the outer catch reports as -4.
													ResultSet.add(new String[nColumns]);
													int m = 0;
													//
													// Step 5:
													//  Run through all columns
													for (int j = 0; j < columnTagList.getLength(); j++) {
														// Text and whitespace nodes between col elements
														// have no local name and are skipped, so m counts
														// col elements only.
														if (columnTagList.item(j).getLocalName() != null) {
															if (columnTagList.item(j).getLocalName().compareToIgnoreCase("col") == 0) {
																Element columnTag = (Element)columnTagList.item(j);
																NodeList columnTextList = columnTag.getChildNodes();
																String stColumnText;
																stColumnText = null;
																for (int k = 0; k < columnTextList.getLength(); k++) {
																	// Only the first CDATA child is read. Plain text
																	// children of a col are ignored.
																	if (columnTextList.item(k).getNodeType() == Node.CDATA_SECTION_NODE) {
																		Text columnText = (Text) columnTextList.item(k);
																		stColumnText = StringConverter.asciiToUnicode(columnText.getData());
																		break;
																	}
																}
																//  Null is equivilent to empty string ("")
																//
																// Only do anything if the text was defined...
																//
																if (stColumnText != null) {
																	String stData;
																	stData = new String(stColumnText.trim());
																	// A CDATA section that is blank after trimming is
																	// stored as a single space, so callers can tell it
																	// apart from a col with no CDATA, which is stored as
																	// "". For example, "<![CDATA[  ]]>" gives " ".
																	if (stData.compareTo("") == 0) {
																		stData = " ";
																	}
																	((String[])ResultSet.get(i))[m++] = stData;
																} else {
																	((String[])ResultSet.get(i))[m++] = new String("");
																}
															}
														}
													}
												}
												// Results are matched to SQL strings by position in
												// the reply. A reply with more results than strings
												// makes set() throw, and the outer catch then turns
												// every code into -4.
												retCodes.set(nNumResults++, new Integer(nRetCode));
											} else if (stRoot.equalsIgnoreCase("Update")) {
												//
												// if a row count is defined return it
												//
												ColumnNames = new ArrayList(10); // Arbritrary initial size
												fp_ArrayOfColumnNames.add(ColumnNames);
												ResultSet = new ArrayList(10);
												fp_ArrayOfResultSets.add(ResultSet);
												ErrorString = new StringBuffer("");
												fp_ArrayOfErrorStrings.add(ErrorString);
												//
												// Look for XML child item <row-count></row-count>
												//
												String stRowCount = null;
												// The code stays 0 only if a row-count is found and
												// parsed. A missing tag or text gives a
												// NullPointerException, and a non-text child gives a
												// ClassCastException. Both are reported as -4 with a
												// message.
												nRetCode = 0;
												ErrorString.setLength(0);
												try {
													NodeList rowCountTagList = ((Element)OneSQLNode).getElementsByTagName("row-count");
													Element rowCountTag = (Element)rowCountTagList.item(0);
													NodeList rowCountTextList = rowCountTag.getChildNodes();
													Text rowCountText = (Text) rowCountTextList.item(0);
													stRowCount = rowCountText.getData().trim();
													nRetCode = Integer.parseInt(stRowCount);
												} catch (NumberFormatException e) {
													if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.printStackTrace(e);
													nRetCode = -4;
													ErrorString.append(RES.s("Invalid data format from TQServer - 'row-count' (" ) + stRowCount + RES.s(") must be an integer"));
												} catch (NullPointerException e) {
													if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.printStackTrace(e);
													nRetCode = -4;
													ErrorString.append(RES.s("Invalid data format from TQServer - ") + e.getMessage());
												} catch (ClassCastException e) {
													if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.printStackTrace(e);
													nRetCode = -4;
													ErrorString.append(RES.s("Invalid data format from TQServer - ") + e.getMessage());
												}
												retCodes.set(nNumResults++, new Integer(nRetCode));
												fp_ArrayOfErrorStrings.add(new StringBuffer(ErrorString.toString()));
											}
										}
										//
										// ... and we are done...!
										//
										return(retCodes);
									} else {
										//
										// NULL document returned
										//
										stErrorMessage = "Null document returned";
										if (true == TQDebug.bLogging) {
											if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe(stErrorMessage);
										}
										for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
											retCodes.set(i, new Integer(-4));
											fp_ArrayOfErrorStrings.add(new StringBuffer(RES.s(stErrorMessage)));
										}
										return(retCodes);
									}
								} else {
									//
									// RECEIVE NOT OK
									//
									if (true == TQDebug.bLogging) {
										if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("MultiSQLStatement(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage());
									}
									// Exception code 4002 is reported as -1 and every other code
									// as -2, for every statement.
									if (4002 == m_HttpForm.getExceptionCode()) {
										nRetCode = -1;
									} else {
										nRetCode = -2;
									}
									for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
										retCodes.set(i, new Integer(nRetCode));
										fp_ArrayOfErrorStrings.add(new StringBuffer(m_HttpForm.getExceptionMessage()));
									}
									return(retCodes);
								}
							} else {
								//
								// RECEIVE FAILED
								//
								if (true == TQDebug.bLogging) {
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("TQServer not responding: First & only receive attempt failed. Aborting this transaction - " + stErrorString);
								}
								nRetCode = -3;
								stErrorMessage = RES.s("TQServer is not responding");
								for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
									retCodes.set(i, new Integer(nRetCode));
									fp_ArrayOfErrorStrings.add(new StringBuffer(stErrorMessage));
								}
								return(retCodes);
							}
						} else {
							//
							// SEND NOT OK
							//
							if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts")) {
								if (true == TQDebug.bLogging) {
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("TQServer not responding: attempt " +
										nAttemptTX + " to send failed. Aborting this transaction - " + stErrorString);
								}
								nRetCode = -3;
								stErrorMessage = RES.s("TQServer is not responding");
								for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
									retCodes.set(i, new Integer(nRetCode));
									fp_ArrayOfErrorStrings.add(new StringBuffer(stErrorMessage));
								}
								return(retCodes);
							}
							if (true == TQDebug.bLogging) {
								if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to send failed - " + stErrorString);
								if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
							}
							// The failure codes and messages are set before reconnecting, so every
							// early return below reports -3. A successful retry clears the
							// messages again at the top of the loop.
							nRetCode = -3;
							stErrorMessage = RES.s("TQServer is not responding");
							for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
								retCodes.set(i, new Integer(nRetCode));
								fp_ArrayOfErrorStrings.add(new StringBuffer(stErrorMessage));
							}
							if (true != reConnect(getHost(), getPort(), stErrorString)) {
								if (true == TQDebug.bLogging) {
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + stErrorString);
								}
								return(retCodes);
							}
							// With no login ID the batch is resent on the new connection without
							// logging on.
							if (stMyLoginID != null) {
								if (AttemptLogon(stMyLoginID, stMyEncryptedUserName, stMyEncryptedUserPassword, stErrorString) == 0) {
									// A usage mode of -1 means no product was explicitly
									// requested, so none is requested again.
									if (-1 != nMyProductUsageMode) {
										int nRet = RequestUseOfProduct(stMyShortProductName, stMyShortCourseName, stErrorString);
										// A positive reply restores DEMO mode and 0 restores FULL
										// mode. Any result that differs from the saved mode aborts
										// the batch with -3, and the finally block then logs off.
										if ((nRet > 0) && (nMyProductUsageMode > 0)) {
											// DEMO mode restored
											if (true == TQDebug.bLogging) {
												if (TQDebug.TQLogger.isLoggable(Level.FINEST)) TQDebug.TQLogger.finest("Managed to restore client to DEMO mode usage of " +
													stMyShortProductName + "/" + stMyShortCourseName);
											}
										} else if ((nRet == 0) && (nMyProductUsageMode == 0)) {
											// FULL mode restored
											if (true == TQDebug.bLogging) {
												if (TQDebug.TQLogger.isLoggable(Level.FINEST)) TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of " +
													stMyShortProductName + "/" + stMyShortCourseName);
											}
										} else {
											// Not restored to original DEMO mode setting
											if (true == TQDebug.bLogging) {
												if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " +
 													stMyShortProductName + "/" + stMyShortCourseName + "(" + ((nMyProductUsageMode == 0) ? "FULL" : "DEMO") + ")");
											}
											return(retCodes);
										}
									}
								} else {
									if (true == TQDebug.bLogging) {
										if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - " + stErrorString);
									}
									return(retCodes);
								}
							}
						}
					}
				} else {
					// Only error strings are added here. The return codes keep -3, so the finally
					// block logs off.
					stErrorMessage = RES.s("TQServer not Located");
					for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
						fp_ArrayOfErrorStrings.add(new StringBuffer(stErrorMessage));
					}
				}
			} else {
				stErrorMessage = RES.s("TQServerConection not initialised");
				for (i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
					fp_ArrayOfErrorStrings.add(new StringBuffer(stErrorMessage));
				}
			}
		} catch (Exception e) {
			nRetCode = -4;
			stErrorMessage = "General Exception. Cannot process TQServer response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage+e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			// Error strings are cleared so that partial entries from parsing do not precede the
			// single message per statement. Result sets and column names are left as parsed.
			fp_ArrayOfErrorStrings.clear();
			for (int i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
				retCodes.set(i, new Integer(nRetCode));
				fp_ArrayOfErrorStrings.add(new StringBuffer(RES.s(stErrorMessage) + e.getMessage()));
			}
			return(retCodes);
		} catch (OutOfMemoryError e) {
			nRetCode = -4;
			stErrorMessage = "Out of memory. Cannot process TQServer response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage+e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_ArrayOfErrorStrings.clear();
			for (int i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
				retCodes.set(i, new Integer(nRetCode));
				fp_ArrayOfErrorStrings.add(new StringBuffer(RES.s(stErrorMessage) + e.getMessage()));
			}
			return(retCodes);
		} catch (VirtualMachineError e) {
			nRetCode = -4;
			stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage+e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_ArrayOfErrorStrings.clear();
			for (int i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
				retCodes.set(i, new Integer(nRetCode));
				fp_ArrayOfErrorStrings.add(new StringBuffer(RES.s(stErrorMessage) + e.getMessage()));
			}
			return(retCodes);
		} catch (Error e) {
			nRetCode = -4;
			stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
			if (true == TQDebug.bLogging) {
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					TQDebug.TQLogger.severe(stErrorMessage+e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_ArrayOfErrorStrings.clear();
			for (int i = 0; i < fp_ArrayOfSQLStrings.size(); i++) {
				retCodes.set(i, new Integer(nRetCode));
				fp_ArrayOfErrorStrings.add(new StringBuffer(RES.s(stErrorMessage) + e.getMessage()));
			}
			return(retCodes);
		} finally {
			//
			// Housekeeping...
			//
			if (nRetCode < 0) {
				if (true == TQDebug.bLogging) {
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) TQDebug.TQLogger.severe("User has become a zombie");
				}
				Logoff();
			}
		}
		// Only the not-located and not-initialised branches reach this line.
		return(retCodes);
	}
}
