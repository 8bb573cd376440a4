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

public class TQServerConnection                          
{
	/**
	*	UserID.
	*/	
	private String m_stLoginID			= null;
	
	/**
	*	Session wide properties configuration.
	*/	
	public  static TQProperties	sm_TQProperties		= null;
	
	/**
	 * The object that handles the IP specifics.
	 */
	private HttpForm m_HttpForm										= null;
	
	/**
	*	Flag to indicate if the connection has been initialised successfully.
	*/
	private boolean m_bIsInitialised = false;

	/**
	 * The encrypted user name.
	 */
	private String m_stEncryptedUserName							= null;
	
	/**
	 * The encrypted user password.
	 */
	private String m_stEncryptedUserPassword						= null;

	
	/**
	 * The name of the Product that we're authorised to use.
	 */
	private String m_stShortProductName								= null;
	
	/**
	 * The name of the Course that we're authorised to use.
	 */
	private String m_stShortCourseName								= null;
	
	/**
	 * Whether we got to use the Product in FULL or DEMO mode.
	 */
	private int m_stProductUsageMode								= -1;
	
	/**
	*	SQL access to TQserver. The server replies either with a row set or with an update row count.
	*	@param fp_stSQLString The SQL statement, eg. "SELECT <List of Columns> FROM <Table> WHERE <SearchString>"
	*	@param fp_ResultSet An ArrayList that is cleared on entry - will contain the complete result set (0 to n rows from the SQL request).
	*	@param fp_ColumnNames An ArrayList that is cleared on entry - will contain a list of Unicode Strings containing the column names.
	*	@param fp_stErrorString A Unicode String describing errors.
	*	@return The number of rows returned (or the update row count) or less than zero in the event of an error. The error value will be as follows:
	*	<OL>
	*		<LI>If the TQServer response was not OK because it could not be connected to, returns <code>-1</code>.</LI>
	*		<LI>If the TQServer response was not OK for any other reason, returns <code>-2</code>.</LI>
	*		<LI>If sending to or receiving from the TQServer failed - returns <code>-3</code>.</LI>
	*		<LI>If processing the TQServer's response has failed (back ends, bad DTDs, etc.) - returns <code>-4</code>.</LI>
	*	</OL>
	* <p> Getting the output into the arrays:
	*	<P>
	*	The first array will contain a list of column names.
	*	</P>
	*	<P>
	*	The second arraylist will contain a list of rows (arrays of strings). 
	*	</P>
	*	<P>
	*	Visually:
	*	</P>
	*	<PRE>			
	*	Col1 Col2 :<column names>
	*	==========
	*	 a    b   : <array of strings 0>
	*	 '    '   :
	*	 x    y   : <array of strings n>
	*	</PRE>
	*/
	public synchronized int SQLStatement(String fp_stSQLString,
										 ArrayList fp_ResultSet,
										 ArrayList fp_ColumnNames,
										 StringBuffer fp_stErrorString)
	{
		int nRetCode		  = -3; 
		int nColumns		  = -1; 
		try
		{
			// Ensure we're starting from a clean slate.
			fp_ColumnNames.clear();
			fp_ResultSet.clear();
			fp_stErrorString.setLength(0);

			if (true == m_bIsInitialised)
			{
				if (m_HttpForm != null)
				{																									
					int nAttemptTX							= 0; 
					String stMyEncryptedUserName			= m_stEncryptedUserName;
					String stMyEncryptedUserPassword		= m_stEncryptedUserPassword;
					String stMyLoginID						= m_stLoginID;
					String stMyShortProductName				= m_stShortProductName;
					String stMyShortCourseName				= m_stShortCourseName;
					int	   nMyProductUsageMode				= m_stProductUsageMode;

					while (true)
					{
						nAttemptTX++;
						
						m_HttpForm.clearForm();

						// Base URL entry
						m_HttpForm.setPath("/class-bin/tq.TQServer.Extensions.SQLStatement");
						
						// SQL String
						m_HttpForm.addRequestArgument("SQL String",StringConverter.unicodeToAscii(fp_stSQLString).toString());

						fp_stErrorString.setLength(0);
						
						// Actually Send it out.
						if (true == m_HttpForm.send(fp_stErrorString))
						{		
							if (true == m_HttpForm.receive(fp_stErrorString))
							{
								// Did we receive OK
								if (m_HttpForm.getResponseMessage().equalsIgnoreCase("OK"))
								{ 
									if (true == TQDebug.bLogging)
										if (TQDebug.TQLogger.isLoggable(Level.FINE))
											TQDebug.TQLogger.fine("SQLStatement(): RECEIVE OK ");

									Document doc = (Document)m_HttpForm.getContent(fp_stErrorString);
									if (doc != null)
									{																	
										// Get the root tag type
										String stRoot = doc.getDocumentElement().getTagName();
										
										// SELECT, or UPDATE reply?
										if(stRoot.equalsIgnoreCase("RowSet"))
										{
											/*======================================================
											1/ Process column names
											======================================================*/		
											NodeList columnNameTagList = doc.getElementsByTagName("column-name");
											int noColumns = columnNameTagList.getLength();

											
											// Process each column name
											for (int i = 0; i < noColumns; i++)
											{
												// Get a single column tag - <column-name>
												Element columnNameTag = (Element)columnNameTagList.item(i);
				
												// Get the column text
												NodeList columnNameTextList = columnNameTag.getChildNodes();
												if (columnNameTextList.getLength() > 0)
												{									
													// grab a TEXT element
													Text columnNameText = (Text)columnNameTextList.item(0);
													
													// get the column name
													// and store it in the arraylist
													fp_ColumnNames.add(StringConverter.asciiToUnicode(columnNameText.getData()));
												}	
											}
											
											// there were no problems (yet) in processing the fields..
											nColumns = 	noColumns;
											
											/*======================================================
											2/ Process all the rows -	e.g.:
																		<RowSet>
																		<column-name>column_a</column-name>
																		<column-name>column_b</column-name>
																		<row>
																			<col><![CDATA[value a]]></col>
																			<col><![CDATA[value b]]></col>
																		</row>
																		</RowSet>				
											======================================================*/
							
											NodeList rowTagList = doc.getElementsByTagName("row");
											
											int noRows = rowTagList.getLength();
						

											nRetCode = noRows; 
											
											// Process each row
											for (int i = 0; i < noRows; i++) // Add a new row 
											{
												// Get a single row tag - e.g. <row>
							
												Element rowTag = (Element)rowTagList.item(i);
							
												// Process each column, and store in the arraylist ...
												
												// extract the result elements from the root element	
												NodeList columnTagList = rowTag.getChildNodes();
												
												// pre-initialise the output array to suit the # of columns
												fp_ResultSet.add(new String[nColumns]);
												
												int m = 0;

												for (int j = 0; j < columnTagList.getLength(); j++)
												{
													// Only process the relevant <col> tags
													if (columnTagList.item(j).getLocalName() != null)														
													if (columnTagList.item(j).getLocalName().compareToIgnoreCase("col") == 0)
													{													
														// Get a single column tag - <col>
														Element columnTag = (Element)columnTagList.item(j);
						
														// Get the column text
														NodeList columnTextList = columnTag.getChildNodes();
														
														String stColumnText = null;
														
														// Get the TEXT leaf node.... go thru list till we get a TEXT Node
														for (int k = 0; k < columnTextList.getLength(); k++)
														{	
															// Look for CDATA in the node list - ignore the rest
															if (columnTextList.item(k).getNodeType() == Node.CDATA_SECTION_NODE)
															{															
																// This is the TEXT node, so process it...
																	
																// grab a TEXT element
																Text columnText = (Text)columnTextList.item(k);
																	
																stColumnText = StringConverter.asciiToUnicode(columnText.getData());
																break;
															}
														}
														
														// Store the column text form the node
														if (stColumnText != null)
														{		
															// trim removes whitespace before and after
															String stData = new String(stColumnText.trim());
															
															// If we've called trim() its preferable to return a single space, than nothing at all
															if (stData.compareTo("") == 0)
																stData = " ";

															((String [])fp_ResultSet.get(i))[m++] = stData;
														}
														else
														{
															((String [])fp_ResultSet.get(i))[m++] = new String("");
														}
													} 
												}	
											}
											
											return nRetCode;
										}
										else if (stRoot.equalsIgnoreCase("Update"))
										{
											String stRowCount = "";
											String stErrorMessage = "";
											
											// Treat as an update (does not return rowset, returns row count)
					
											try
											{												
												// Read the row count tag
												NodeList rowCountTagList = doc.getElementsByTagName("row-count");
											
												// There is only one row count for an update operation - get that value
												Element rowCountTag = (Element)rowCountTagList.item(0);
												NodeList rowCountTextList = rowCountTag.getChildNodes();

												// grab a TEXT element
												Text rowCountText = (Text)rowCountTextList.item(0);
												
												// Parse the String into an integer
												stRowCount = rowCountText.getData().trim();
												nRetCode = Integer.parseInt(stRowCount);										
												
												return nRetCode;
											}
											catch (NumberFormatException e)
											{
												nRetCode = -4;

												stErrorMessage = RES.s("Invalid data format from TQServer - 'ReturnCode' (") + stRowCount + RES.s(") must be an integer");

												if (true == TQDebug.bLogging)
													if (TQDebug.TQLogger.isLoggable(Level.SEVERE))													
														TQDebug.printStackTrace(e);
													
												fp_stErrorString.append(stErrorMessage);
					
												return nRetCode; 
											}
											catch (NullPointerException e)
											{
												nRetCode = -4;
												
												stErrorMessage = "Invalid data format from TQServer - ";

												if (true == TQDebug.bLogging)
													if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
														TQDebug.printStackTrace(e);
												
												fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
					
												return nRetCode; 
											}
											catch (ClassCastException e)
											{
												nRetCode = -4;
												
												stErrorMessage = "Invalid data format from TQServer - ";

												if (true == TQDebug.bLogging)
													if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
														TQDebug.printStackTrace(e);
												
												fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
					
												return nRetCode; 
											}											
										}
										else
										{
											// Unexpected stRoot type.
																				
											nRetCode = -4;

											String stErrorMessage = "Unexpected Document root tag from TQServer - ";

											if (true == TQDebug.bLogging)
												if(TQDebug.TQLogger.isLoggable(Level.SEVERE))													
													TQDebug.TQLogger.severe(stErrorMessage + stRoot);
												
											fp_stErrorString.append(RES.s(stErrorMessage) + stRoot);
					
											return nRetCode; 
										}
									}
									else
									{
										String stErrorMessage = "Null document returned";

										if (true == TQDebug.bLogging)
											if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
												TQDebug.TQLogger.severe(stErrorMessage);
												
										nRetCode = -4;
										
										fp_stErrorString.append(RES.s(stErrorMessage));
					
										return nRetCode; 
									}
								}
								else
								{
									if (true == TQDebug.bLogging)
										if (TQDebug.TQLogger.isLoggable(Level.SEVERE))										
											TQDebug.TQLogger.severe("SQLStatement(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage());
									
									// 4002: the TQServer could not be connected to
									if (4002 == m_HttpForm.getExceptionCode())
										nRetCode = -1;
									else
										nRetCode = -2;

									fp_stErrorString.append(m_HttpForm.getExceptionMessage());
									
									return nRetCode;
								}
							}
							else
							{
								if (true == TQDebug.bLogging)
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE))									
										TQDebug.TQLogger.severe("TQServer not responding: First & only receive attempt failed. Aborting this transaction - " + fp_stErrorString);

								fp_stErrorString.setLength(0);

								fp_stErrorString.append(RES.s("TQServer is not responding"));
					
								return nRetCode;
							}
						}
						else
						{
							// Re-attempt to send it out?
							if (nAttemptTX < sm_TQProperties.getInt("MaxTransactionAttempts"))
							{ 
								if (true == TQDebug.bLogging)
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE))												
										TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);

								/* 
								*	We want to re-attempt to make a connection.
								*/
								if (true == TQDebug.bLogging)
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE))									
										TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
	
								if (true == reConnect(getHost(),getPort(),fp_stErrorString))
								{
									// w00t! We can continue
									
									// Do we have an account to reinstate? 
									if (stMyLoginID != null)									
									{
										/*
										*	Re-logon.
										*/
										if (AttemptLogon(stMyLoginID,stMyEncryptedUserName,stMyEncryptedUserPassword,fp_stErrorString) == 0)
										{
											/*
											*	Reacquisition of Product/Course -
											*	have we failed originally to RequestUseOfProduct()?
											*/
											if (-1 != nMyProductUsageMode)
											{
												/*
												*	Try and reacquire usage of a Product (and Course).
												*/
												int nRet = RequestUseOfProduct(stMyShortProductName,stMyShortCourseName,fp_stErrorString);
												if (nRet > 0)
												{
													/*
													*	Original request was for DEMO usage of the Product.
													*/
													if (nMyProductUsageMode > 0)
													{
														if (true == TQDebug.bLogging)
															if (TQDebug.TQLogger.isLoggable(Level.FINEST))
																TQDebug.TQLogger.finest("Managed to restore client to DEMO mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);
													
														// YAY!
														continue;
													}
													/*
													*	Originally gained FULL access to the Product.
													*/
													else
													{
														/*
														*	DEMO mode is currently fine, but FULL access is not granted.
														*/
														if (true == TQDebug.bLogging)
															if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
																TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + (nMyProductUsageMode == 0 ? "FULL" : "DEMO") + ")");
													}
												}
												else if (nRet == 0)
												{
													/*
													*	Original request was for FULL usage of the Product.
													*/
													if (nMyProductUsageMode == 0)
													{
														if (true == TQDebug.bLogging)
															if (TQDebug.TQLogger.isLoggable(Level.FINEST))												
																TQDebug.TQLogger.finest("Managed to restore client to FULL mode usage of " + stMyShortProductName + "/" + stMyShortCourseName);												
														
														// YAY!
														continue;
													}
													/*
													*	Originally gained DEMO access to the Product.
													*/
													else
													{
														/*
														*	FULL mode is currently fine, but the original DEMO usage was not restored.
														*/
														if (true == TQDebug.bLogging)
															if (TQDebug.TQLogger.isLoggable(Level.SEVERE))																											
																TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + (nMyProductUsageMode == 0 ? "FULL" : "DEMO") + ")");
													}
												}
												else
												{
													/*
													*	Neither DEMO or FULL access is currently available
													*	for client.
													*/
													if (true == TQDebug.bLogging)
														if (TQDebug.TQLogger.isLoggable(Level.SEVERE))																											
															TQDebug.TQLogger.severe("Could NOT restore client to original usage mode of " + stMyShortProductName + "/" + stMyShortCourseName + "(" + (nMyProductUsageMode == 0 ? "FULL" : "DEMO") + ")");
												}

												// Original usage mode could not be restored - give up.
												fp_stErrorString.setLength(0);
				
												fp_stErrorString.append(RES.s("TQServer is not responding"));
								
												return nRetCode;
											}
											else
											{
												/*
												*	Didn't actually request usage of a Product/Course, so just carry on regardless.
												*/
												continue;
											}

										}
										else
										{
											/*
											*	Re-Logon failure.
											*/
											if (true == TQDebug.bLogging)
												if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
													TQDebug.TQLogger.severe("TQServer not responding: Re-Logon attempt failed - " + fp_stErrorString);
				
											fp_stErrorString.setLength(0);
				
											fp_stErrorString.append(RES.s("TQServer is not responding"));
								
											return nRetCode;
										}
									}
									else
									{
										/*
										*	If no account to reinstate, then do nothing, which will continue attempting the SQLStatement()
										*	on the server.
										*/
										continue;
									}
								}
								else
								{
									/*
									*	Re-connect failed.
									*/
									if (true == TQDebug.bLogging)
										if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
											TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);

									fp_stErrorString.setLength(0);

									fp_stErrorString.append(RES.s("TQServer is not responding"));

									return nRetCode;
								}	
							}
							else
							{
								// Give up. 
								
								if (true == TQDebug.bLogging)
									if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) 
										TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to send failed. Aborting this transaction - " + fp_stErrorString);

								fp_stErrorString.setLength(0);
																	
								fp_stErrorString.append(RES.s("TQServer is not responding"));

								return nRetCode;
							}
						}
					}
				}
				else
				{
					String stErrorMessage = "TQServer not Located";
					
					if (TQDebug.bLogging)
						if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
							TQDebug.TQLogger.severe(stErrorMessage);

					fp_stErrorString.append(RES.s(stErrorMessage));
				}				
			}
			else
			{
				String stErrorMessage = "TQServerConnection not initialised";

				if (TQDebug.bLogging)
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE))
						TQDebug.TQLogger.severe(stErrorMessage);

				fp_stErrorString.append(RES.s(stErrorMessage));
			}	
		}
		catch(Exception e)
		{
			nRetCode = -4; 
			
			String stErrorMessage = "General Exception. Cannot process TQServer response - ";
			
			if (true == TQDebug.bLogging)
			{
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) 
				{
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}

			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
								
			return nRetCode;
		}			
		catch(OutOfMemoryError e) 
		{
			nRetCode = -4; 

			String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
			
			if (true == TQDebug.bLogging) 
			{
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) 
				{
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}

			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
								
			return nRetCode;		
		}
		catch(VirtualMachineError e) 
		{
			nRetCode = -4; 

			String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
			
			if (true == TQDebug.bLogging) 
			{
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) 
				{
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}

			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
								
			return nRetCode;		
		}
		catch(Error e) 
		{
			nRetCode = -4; 

			String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
			
			if (true == TQDebug.bLogging) 
			{
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) 
				{
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}

			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
								
			return nRetCode;		
		}
		finally
		{
			if (nRetCode < 0)
			{							
				if (true == TQDebug.bLogging)
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE))					
						TQDebug.TQLogger.severe("User has become a zombie");
					
				// Log off on any error
				Logoff();
			}
		}
		
		return nRetCode;
	}
}
