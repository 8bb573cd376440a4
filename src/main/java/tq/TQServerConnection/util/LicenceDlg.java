package tq.TQServerConnection.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventPostProcessor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.DateUtility;
import tq.utils.EndDlg;
import tq.utils.Licence;
import tq.utils.RES;
import tq.utils.TQOptionPane;

//===============================
// Licence dialog

// Form to show the installed licences
public class LicenceDlg extends JDialog implements KeyListener,KeyEventPostProcessor {

	public String [] TotalPBUName={""};
	public int [] TotalPBUCount={0};
	public int [] TotalPBUMax={0};
	public int TotalPBUUsed=0;
	

	private Font NewFont;
	private int FontForeColour;
	private int FontBackColour;
	private boolean FontOpaque;

	// Volatile data folder
	private String VolatileDataFolder;

	// String containing the information to pre-load the Add Licence dialog with
	private String m_stAutoLicenceString;

	// Product that we want a licence for
	private String m_ProductRequired;

	// Server connectivity object
	private TQServerConnection TQServer;

	// Parent frame of this form
	private Frame ParentFrame;
	
	// In the case of the dictionary, if it's true different dictionaries can be used.
	private boolean ManyLicences;

	// Attributes of the table columns
    private int [] ColumnWidth={  240, 200,       100,      70,        350};
    final String [] ColumnHeadings={RES.s("Licence"), RES.s("Product"), RES.s("Model"),
									RES.s("# Users"), RES.s("Comment")};
    private final int LICENCE=0;
    private final int PRODUCT=1;
    private final int MODEL=2;
    private final int NUMUSERS=3;
    private final int COMMENT=4;
    /**
     * INSERTIONDATE lies past NumDisplayedColumns, so the table model never shows it; it only
     * carries the date for rebuilding rows.
     */
    private final int INSERTIONDATE=5;
    private final int LAST=6;

    // The data to be displayed in the table
	int NumDisplayedRows=10;
	int NumDisplayedColumns=5;
	String [][] LicenceData;

    // The table
    private JTable LicenceTable;

	private boolean IsJustAdd;
	private JApplet ParentApplet;

	//===============================
    // Constructor
	public LicenceDlg(Frame f,
					boolean m,
					TQServerConnection fpTQServer,
					String fpVolatileDataFolder,
					boolean add,
					String fp_ProductRequired,
					String fp_stAutoLicenceString,
					JApplet fpParentApplet,
					boolean fp_ManyLicences) {

		super(f,m);

		ParentFrame=f;
		VolatileDataFolder=fpVolatileDataFolder;
		TQServer=fpTQServer;
		IsJustAdd=add;
		m_ProductRequired=fp_ProductRequired;
		m_stAutoLicenceString=fp_stAutoLicenceString;
		ParentApplet=fpParentApplet;
		ManyLicences=fp_ManyLicences;

		try  {
			jbInit();

			// Add a process to work out what button has the focus
    		FocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(this);

			// Get the licencing information for this product
	        ArrayList Results=new ArrayList(),
	                ColumnNames=new ArrayList();
	        StringBuffer e=new StringBuffer("");
			new Licence();
			DateUtility du=new DateUtility();

	        String s="Select * FROM TQLicences";

		    int res = TQServer.SQLStatement(s, Results, ColumnNames, e);
		    if (res<0) {
		    	// No records returned
		    	TQOptionPane.showError(
		    		RES.s("Unable to get the Licence information.\n")+
	    			"("+e.toString()+")",
	    			RES.s("TQAdmin"));
		    }
		    else {

		    	// With 0 rows, LicenceData stays null. The model then reports no rows, so
		    	// getValueAt is never reached.
		    	NumDisplayedRows=res;
		    	if (NumDisplayedRows!=0) {

		    		// Rows are LAST wide, one more than the displayed columns, so that
		    		// INSERTIONDATE is kept beside each row but never shown. It is parsed back
		    		// when the rows are rebuilt after an add.
		    		LicenceData=new String [NumDisplayedRows][LAST];
					// Fill the licencedata array so the form will then display nicely
					for(int i=0;i<NumDisplayedRows;i++) {
						// Go thru one row at a time because the DB does not return
						//the columns in the order in which we want them.

						// Get the Licence
						s=(String)((String[])Results.get(i))[0];
						// Column 0 is the licence string and column 1 is its insertion date text,
						// parsed back into a Date.
						FillTableRow(i, s, du.Parse(((String[])Results.get(i))[1]));
					}
		    	}
		    }

			// If this form is used to add a licence as well, click on the Add button
			if (IsJustAdd) {
				// Click on "Add licence" button
				AddButton_actionPerformed(null);
			}

		} catch(Exception e) {e.printStackTrace(); }

	}


	//===============================
    // set the column widths correctly
    public void SizeColumns() {

		// Set the column sizes
	    TableColumnModel tcm = LicenceTable.getTableHeader().getColumnModel();
	    // Only the displayed columns up to COMMENT are sized. ColumnWidth has exactly one entry
	    // for each of them.
	    for (int i=0;i<=COMMENT;i++) {
		    TableColumn tc=tcm.getColumn(i);
			// The maximum width is raised first, because a preferred width above it would be
			// clamped.
			if (tc.getMaxWidth()<ColumnWidth[i])
				tc.setMaxWidth(ColumnWidth[i]);
			tc.setPreferredWidth(ColumnWidth[i]);
			tc.setWidth(ColumnWidth[i]);
	    }

	    LicenceTable.doLayout();
	}

	//===============================
    // Structural stuff
	private JPanel jPanel1 = new JPanel();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	private GridBagLayout gridBagLayout3 = new GridBagLayout();
	private JPanel jPanel2 = new JPanel();
	private GridBagLayout gridBagLayout4 = new GridBagLayout();
	private JButton ExitButton = new JButton();
	private JScrollPane ScrollPane = new JScrollPane();
	private Border border1;

	// Create the buttons as class objects
	JButton AddButton=new JButton();
	JButton HelpButton=new JButton();
	JButton ReplaceButton=new JButton();

	//===============================
	// Checking which button has the focus
    public void keyTyped(KeyEvent e) {}

    public void keyPressed(KeyEvent e)
    {}

    public void keyReleased(KeyEvent e)
    {
		char c = e.getKeyChar();
        //to check if user pressed esc key
        if( c == (char) KeyEvent.VK_ESCAPE )
        	ExitButton_actionPerformed(null);
    }


	//===============================
    // Interface routines between the logic and the display
  	private AbstractTableModel atmDisplay = new AbstractTableModel(){
	public String getColumnName(int col) { return ColumnHeadings[col]; }
	public int getRowCount() { return NumDisplayedRows; }
    public int getColumnCount() { return NumDisplayedColumns; }
    public Object getValueAt(int row, int col) {
	    return LicenceData[row][col];
    }

	 public boolean isCellEditable(int row, int col) { return false; }
	};


	// Override the show() method when only Add is to be done to avoid showing something
	// for a tiny fraction of a second.
	public void show() {
		// In add-only mode, the Add dialog has already run from the constructor, so this dialog is
		// kept hidden rather than shown.
		if(IsJustAdd) {
			setVisible(false);
			// Now activate the window again
			Thread t = new EndDlg(this);
			t.start();
		}
		else {
			super.show();
		}
	}

	//===============================
	// Needed so that we know what button has the focus
	public boolean postProcessKeyEvent(java.awt.event.KeyEvent e) {

		// Only interested in tabs
		if(e.getKeyCode()==0 && e.getKeyChar()=='\t') {
			if(e.getComponent().equals(LicenceTable)) {
				if(FocusManager.getCurrentKeyboardFocusManager().getFocusOwner().equals(LicenceTable)) {
					// Shift-tab goes back to help
					if(e.getModifiers()==1)
						HelpButton.requestFocusInWindow();
					// Else exit
					else
						ExitButton.requestFocusInWindow();
					return true;
				}
			}
			else if(e.getComponent().equals(HelpButton)) {
				if(FocusManager.getCurrentKeyboardFocusManager().getFocusOwner().equals(HelpButton)) {
					// If we have gone forwards, table
					if(e.getModifiers()==0)
						LicenceTable.requestFocusInWindow();
					return true;
				}
			}
			else if(e.getComponent().equals(ExitButton)) {
				if(FocusManager.getCurrentKeyboardFocusManager().getFocusOwner().equals(ExitButton)) {
					// Shift-tab goes back to the table
					if(e.getModifiers()==1)
						LicenceTable.requestFocusInWindow();
					return true;
				}
			}
		}
		return false;
	}

	//===============================
	// Double the quotes in a value placed inside an SQL string literal
	private static String SqlEscape(String value) {
		// Doubles single quotes so that a value such as it's becomes it''s inside a quoted SQL
		// literal. Null passes through unchanged.
		return value==null ? null : value.replace("'", "''");
	}

	//===============================
	// Insert a row into the table
	void FillTableRow(int i, String s, Date InsertionDate) {
		// Work out the licence details
		Licence l1=new Licence();
		new DateUtility();
		// The licence cell is filled before anything else so that the pay-by-user pass below can
		// read this row back through the table.
		LicenceData[i][LICENCE]=l1.AddOrnaments(l1.RemoveOrnaments(s));
		LicenceData[i][INSERTIONDATE]=DateUtility.Format(InsertionDate);
		// Decode returns null for an unreadable string. The row then keeps only its licence, date
		// and comment, and the other cells stay null.
		ArrayList r1=l1.Decode(s);
		if(r1==null) {
			LicenceData[i][COMMENT]=RES.s("Invalid Licence string");
			return;
		}
		else {
			// Product
			LicenceData[i][NUMUSERS]=((Integer)r1.get(0)).toString();
			LicenceData[i][PRODUCT]=l1.ProductCodeToLongString((Integer)r1.get(4));
			if(((Integer)r1.get(5)).intValue()==0)
				// Concurrent
				LicenceData[i][MODEL]=RES.s("Concurrent");
			else {
				// Pay-by-user
				LicenceData[i][MODEL]=RES.s("Pay by user");

				//***********************************
				// Reload the pay-by-user totals from the server properties
				TotalPBUUsed=0;
				if(TotalPBUUsed==0) {

					// Go thru the server properties and see if there are any records for "PBUMAX[SHORTPRODUCTNAME]"
					ArrayList Results=new ArrayList(),
							ColumnNames=new ArrayList();
					StringBuffer e1=new StringBuffer("");
					String ss="SELECT PropertyName, PropertyValue FROM TQServerProperties"+
								" WHERE PropertyName like 'PBUMax"+l1.ProductCodeToShortString(((Integer)r1.get(4)).intValue())+"'";
					int res = TQServer.SQLStatement(ss, Results, ColumnNames, e1);
					int j;

					if(res>0) {
						// If there are several then sum up the ones that apply to this pbu product
						// THE ASSUMPTION AT THE MOMENT IS THAT IN THIS CASE THERE IS ONLY THE TOTAL!!!!!!!!
						//
						TotalPBUName=new String[res];
						TotalPBUMax=new int[res];
						TotalPBUCount=new int[res];
						TotalPBUUsed=1;

						for(j=0;j<res;j++) {
							String Name=((String[])Results.get(j))[0];
							int PBUMax=Integer.parseInt(((String[])Results.get(j))[1]);
								// Every matching row is summed into slot 0, and TotalPBUUsed is
								// set to 1, so later lookups only search slot 0. For example, rows
								// of 30 and 20 give TotalPBUMax[0]=50.
								TotalPBUName[0]=Name;
								TotalPBUMax[0]+=PBUMax;
						}

						// Now look for the counts
						ss="SELECT PropertyName, PropertyValue FROM TQServerProperties"+
							" WHERE PropertyName like 'PBUCount"+l1.ProductCodeToShortString(((Integer)r1.get(4)).intValue())+"'";
						res = TQServer.SQLStatement(ss, Results, ColumnNames, e1);
						if(res>0) {
							for(j=0;j<res;j++) {
								String Name=((String[])Results.get(j))[0];
								// Removes the 8-character "PBUCount" prefix, leaving the short
								// product name to match against the end of "PBUMax<name>".
								Name = Name.substring(8);
								int k;
								for(k=0; k<TotalPBUUsed; k++) {
									if(TotalPBUName[k].endsWith(Name)) {
										break;
									}
								}
								int PBUCount=Integer.parseInt(((String[])Results.get(j))[1]);
								TotalPBUCount[k]+=PBUCount;
							}
						}
					}
				}

			}

			// Check it hasn't expired yet
			Calendar expiry=Calendar.getInstance();
			expiry.setTime((Date)r1.get(1));
			// Expiry is the start date plus the days valid. For example, a start of 1 March plus
			// 30 days gives 31 March. A licence inserted after that is marked expired.
			expiry.add(Calendar.DAY_OF_YEAR, (Integer)r1.get(2));
			if(InsertionDate.after(expiry.getTime()))
				LicenceData[i][COMMENT]=RES.s("Licence expired before use");
			else {
				if(((Integer)r1.get(5)).intValue()!=0) {
					int j;

					// PBU student
					// Get the PBUProduct short name
					String PBUProductName=l1.ProductCodeToShortString((Integer)r1.get(4));

					// Which index of PBUName does this product apply to?
					for(j=0;j<TotalPBUUsed;j++) {
						if(TotalPBUName[j].endsWith(PBUProductName))
							break;
					}

					// Go thru the table up to this row and find the total PBU Max entitlement of this product
					int PBUMaxAccountedFor=0;
					// Remaining seats are shared out cumulatively in table order. For example,
					// with licences of 50 and 30 students and a used count of 60, the first row's
					// running total of 50 is within 60, so it shows 0 left. The second row's
					// running total of 80 leaves 80-60=20, which is under its 30, so it shows 20.
					// This reads rows 0..i back through the table, so earlier rows and this row's
					// LICENCE cell must already be filled.
					for(int k=0;k<=i;k++) {
						ArrayList a1=l1.Decode((String)LicenceTable.getValueAt(k, LICENCE));
						String ProductName=l1.ProductCodeToShortString((Integer)a1.get(4));
						if(((Integer)a1.get(5)).intValue()!=0
							&& PBUProductName.compareTo(ProductName)==0)
							PBUMaxAccountedFor+=(Integer)a1.get(0);
					}

					// Display remaining usage
					int TotalPBUInThisLicence;
					// The remaining count is clamped at 0, and at line 416 to this licence's own
					// user count.
					if(TotalPBUUsed==0)
						// 0
						TotalPBUInThisLicence=0;
					else if(PBUMaxAccountedFor<=TotalPBUCount[j])
						// 0
						TotalPBUInThisLicence=0;
					else
						TotalPBUInThisLicence=PBUMaxAccountedFor-TotalPBUCount[j];

					// Never show more than this licence allows
					if(TotalPBUInThisLicence>(Integer)r1.get(0))
						TotalPBUInThisLicence=(Integer)r1.get(0);

					// Write the number remaining
					LicenceData[i][COMMENT]=Integer.toString(TotalPBUInThisLicence)+RES.s(" students left in this licence");

				}
				else if(((Integer)r1.get(3)).intValue()==1)
					LicenceData[i][COMMENT]=RES.s("Maintenance Licence");
				else
					LicenceData[i][COMMENT]=" ";
			}
		}
	}

	//===============================
	// Replace a licence
	void ReplaceLicenceInDB(String OldLicence, String NewLicence){
		// Has the licence been entered in the DB yet?
        ArrayList Results=new ArrayList(),
                ColumnNames=new ArrayList();
        StringBuffer e=new StringBuffer("");
        String s;
		Calendar.getInstance();
		DateUtility du=new DateUtility();

		// See if the licence is in there already
		s="Select * FROM TQLicences where Licence='"+SqlEscape(OldLicence)+"'";

        int res = TQServer.SQLStatement(s, Results, ColumnNames, e);
        if(res<0)
        	// No records returned
        	TQOptionPane.showError(
        		RES.s("Unable to get the Licence information\n")+
        		RES.s("to replace ")+OldLicence+".\n"+
        		RES.s("The licence cannot be replaced locally.\n")+
        		RES.s("Please notify Typequick of problem details.\n")+
    			"("+e.toString()+")",
    			RES.s("TQAdmin"));
        else {
        	// Got good information
        	// 	Step 1: Reset the date to today

			String NewDate=DateUtility.Format(du.Today());

			// The date is changed first, while the old licence string still identifies the row.
			// Step 2 then renames the key.
			s="Update TQLicences set DateInserted='"+NewDate+"' where Licence='"+SqlEscape(OldLicence)+"'";

			// Put it in the DB
		    res = TQServer.SQLStatement(s, Results, ColumnNames, e);
		    if(res<0)
		    	// Some error occurred while updating the record
		    	TQOptionPane.showError(
		    		RES.s("Unable to update the Licence information\n")+
		    		RES.s("to replace ")+OldLicence+".\n"+
		    		RES.s("The licence cannot be replaced locally.\n")+
		    		RES.s("Please notify Typequick of problem details.\n")+
	    			"("+e.toString()+")",
	    			RES.s("TQAdmin"));
		    else {
	        	// Step 2: Save the new licence string in the DB
				s="Update TQLicences set Licence='"+SqlEscape(NewLicence)+"' where Licence='"+SqlEscape(OldLicence)+"'";

				// Put it in the DB
			    res = TQServer.SQLStatement(s, Results, ColumnNames, e);
			    if(res<0)
			    	// Some error occurred while updating the record
			    	TQOptionPane.showError(
			    		RES.s("Unable to update the Licence information\n")+
			    		RES.s("to replace ")+OldLicence+".\n"+
			    		RES.s("The licence cannot be replaced locally.\n")+
			    		RES.s("Please notify Typequick of problem details.\n")+
		    			"("+e.toString()+")",
		    			RES.s("TQAdmin"));
		    }

		}  // if(res ...
	}

	//===============================
	// Replace the expired licences
	void ReplaceButton_actionPerformed(ActionEvent e) {
		boolean ChangeMade=false;

		Licence l1=new Licence();
		int i;
		int NumExpired=0;

		// Find the number of expired licences
		for(i=0;i<NumDisplayedRows;i++)
			if(LicenceData[i][COMMENT].indexOf("expired")>0)
				NumExpired++;

		// If there a none..?
		if(NumExpired==0) {
			TQOptionPane.showInformation(RES.s("There are no expired Licences."), RES.s("TQAdmin"));
			return;
		}

		// Produce an array with just the expired licences
		String [] LicenceList=new String [NumExpired];
		String [] NewList=new String [NumExpired];
		i=NumExpired=0;
		while(i<NumDisplayedRows) {
			if(LicenceData[i][COMMENT].indexOf("expired")>0)
				LicenceList[NumExpired++]=LicenceData[i][LICENCE];
			i++;
		}

		// Show the replacement dialog window
		Locale currLocale=Locale.getDefault();
		// The replace dialog is skipped in a Japan locale. This matches jbInit, which leaves the
		// Replace button out there.
		if(currLocale.getISO3Country().toLowerCase().indexOf("jpn")<0) {
				ReplaceLicence rlw = new ReplaceLicence(this, true, LicenceList, NewList, VolatileDataFolder);
				rlw.pack();
	  	   		rlw.setLocationRelativeTo(ParentFrame);
	   			rlw.show();
		}


		// Go thru the list of expired licences
		i=NumExpired=0;
		int j=0;
		while(i<NumDisplayedRows) {
			// The == check holds because LicenceList was filled with the same String objects taken
			// from LicenceData. j advances in the same row order used to build that list.
			if(j<LicenceList.length && LicenceData[i][LICENCE]==LicenceList[j]) {
				// This licence was found in the list
				// Did they replace it?
				if(NewList[j]!="") {
					// Yes: replace it
					String s = NewList[j];
					ReplaceLicenceInDB(l1.RemoveOrnaments(LicenceList[j]),
										l1.RemoveOrnaments(s));
					// Reset the values displayed in the table
					FillTableRow(i, s, new Date());
					ChangeMade=true;

				}
				// Move to find the next expired licence
				j++;
			}
			i++;
		}

		// Re-show the table if there was a change made to a licence
		if(ChangeMade) {
			// A whole-table event is used because rows may have changed anywhere in the table.
			LicenceTable.tableChanged(new TableModelEvent(atmDisplay));

		    LicenceTable.doLayout();
		    LicenceTable.repaint();
		}

	}


	//===============================
	// Add a licence
	void AddButton_actionPerformed(ActionEvent ee) {
		// Show the original entry dialog window
		String [] NewLicence=new String [1];
		// Get the licencing information for this product
		Licence l1=new Licence();
		String s;
		int i=0;
		DateUtility du=new DateUtility();
		ArrayList r1=null;

		// The dialog is modal, so show() blocks until it closes. NewLicence[0] is filled by it as
		// an out-parameter.
		AddLicence al = new AddLicence(ParentFrame, true,
							m_ProductRequired, NewLicence, VolatileDataFolder,
							m_stAutoLicenceString, ParentApplet);
		al.pack();
	  	al.setLocationRelativeTo(ParentFrame);
	  	al.show();

		// Did they enter anything?
	    if (NewLicence[0] !="") {

			// Has the licence been entered in the DB yet?
	        ArrayList Results=new ArrayList(),
	                ColumnNames=new ArrayList();
	        StringBuffer e=new StringBuffer("");
	        String prods="", lastprod="";

	        // Get the list of available products
	        s="Select Shortproduct, LongProduct FROM TQProductsAndCourses";

		    int res = TQServer.SQLStatement(s, Results, ColumnNames, e);
		    if(res<=0) {
	    		TQOptionPane.showError(
	    			RES.s("There are no products available to TQServer.")+"\n"+
	    			RES.s("Licences can only be added for products known to the server."),
	    			RES.s("TQAdmin"));
	    		return;
		    }
	    	r1=l1.Decode(NewLicence[0]);
		    for(i=0;i<res;i++) {
		    	// Product long names are added to the list only when the short name changes, so
		    	// repeated short names appear once only if they are adjacent. The loop stops at
		    	// the licence's product, and i reaching res means no match was found.
		    	if(lastprod.compareTo(((String[])Results.get(i))[0])!=0) {
		    		// A new product
		    		lastprod=((String[])Results.get(i))[0];
		    		prods=prods.concat(String.valueOf(((String[])Results.get(i))[1]).concat("\n"));
		    	}
				if(l1.ProductCodeToShortString((Integer)r1.get(4)).compareTo(((String[])Results.get(i))[0])==0)
					break;
		    }
			if(i>=res){
	    		TQOptionPane.showError(
	    			RES.s("The licence entered is for ")+
	    			l1.ProductCodeToLongString((Integer)r1.get(4))+
	    			RES.s(", but this product is not available to TQServer.")+
	    			prods+"\n"+
	    			RES.s("Licences can only be added for products known to the server."),
	    			RES.s("TQAdmin"));
	    		return;
			}
			else {
				// Product exists in DB, but does it correspond to this installation?
				if(m_ProductRequired.compareTo("")!=0 &&
				   l1.ProductCodeToShortString((Integer)r1.get(4)).toLowerCase().compareTo(
				   	m_ProductRequired.toLowerCase())!=0 &&
				   !ManyLicences) {
		    		TQOptionPane.showError(
		    			RES.s("The licence entered is for ")+
		    			l1.ProductCodeToLongString((Integer)r1.get(4))+",\n"+
		    			RES.s("but this does not correspond to the Typequick icon you are running.")+
		    			"\n"+
		    			RES.s("To properly use this licence you should start Typequick from the other icon."),
		    			RES.s("TQAdmin"));
				}
			}
	    	// See if the licence is in there already
	    	s="Select Licence from TQLicences where Licence='"+SqlEscape(l1.RemoveOrnaments(NewLicence[0]))+"'";

		    res = TQServer.SQLStatement(s, Results, ColumnNames, e);
		    if(res>0) {
		    	// Already in the database
	    		TQOptionPane.showInformation(
	    			RES.s("The licence ")+NewLicence[0]+RES.s(" is already in the database."),
	    			RES.s("TQAdmin"));
	    		return;
		    }

	        // Good to go, but need to check the day this is being installed against
	        // the licence expiry date
			Calendar expiry=Calendar.getInstance();
			Date today=(new DateUtility()).Today();
			expiry.setTime((java.util.Date)r1.get(1));
			expiry.add(Calendar.DAY_OF_YEAR, (Integer)r1.get(2));
			if(today.after(expiry.getTime())) {
	    		TQOptionPane.showInformation(
	    			RES.s("The licence has expired. You can get a new one from Typequick."),
	    			RES.s("TQAdmin"));
	    		return;
			}

			// Now add it to the table
		    NumDisplayedRows++;

			// Create and fill the licencedata array
			String [][] OldData=LicenceData;
			// Every row is refilled, not only the new one, because the pay-by-user remaining
			// counts depend on row order and on the server totals.
			LicenceData=new String [NumDisplayedRows] [LAST+1];

			for(i=0; i<NumDisplayedRows-1; i++) {
				FillTableRow(i, OldData[i][LICENCE], du.Parse(OldData[i][INSERTIONDATE]));
			}

			FillTableRow(NumDisplayedRows-1, NewLicence[0], du.Today());

			LicenceTable.tableChanged(new TableModelEvent(atmDisplay));

		    LicenceTable.doLayout();
		    LicenceTable.repaint();

			// Put it in the DB
			expiry=Calendar.getInstance();
			String NewDate=DateUtility.Format(du.Today());
			s="Insert into TQLicences (Licence, DateInserted) Values ('"+
			SqlEscape(l1.RemoveOrnaments(NewLicence[0]))+"', '"+NewDate+"')";

			// Put it in the DB
		    res = TQServer.SQLStatement(s, Results, ColumnNames, e);
		    if(res<0) {
		    	// Some error occurred while inserting new record
		    	TQOptionPane.showError(
		    		RES.s("Unable to add the Licence information.\n")+
		    		RES.s("Please notify Typequick of problem details.\n")+
	    			"("+e.toString()+")",
	    			RES.s("TQAdmin"));
	    		return;
			}

			// If it's a Pay by User licence, modify the max amount of PBU allowed
			if(((Integer)r1.get(5)).intValue()==1) {
				int NumberOfLicences;
				// Put it in the DB
				s="Select PropertyValue from TQServerProperties where PropertyName='PBUMax"+
					l1.ProductCodeToShortString(((Integer)r1.get(4)).intValue())+"'";
			    res = TQServer.SQLStatement(s, Results, ColumnNames, e);
			    if(res<=0) {
			    	// This is the first PBU licence of this type
					s="Insert into TQServerProperties (PropertyName, PropertyValue) Values ('PBUMax"+
						l1.ProductCodeToShortString(((Integer)r1.get(4)).intValue()) +
						"', '"+((Integer)r1.get(0)).toString() +"')";
			    }
			    else {
			    	// PBU of this type exists
			    	NumberOfLicences=Integer.parseInt(((String [])Results.get(0)) [0]);
					s="Update TQServerProperties set PropertyValue='"+
							Integer.toString(NumberOfLicences+((Integer)r1.get(0)).intValue())+ "' "+
						"where PropertyName='PBUMax"+
							l1.ProductCodeToShortString(((Integer)r1.get(4)).intValue()) +"'";
			    }

			    // Put the new values in the DB
			    res = TQServer.SQLStatement(s, Results, ColumnNames, e);
			    // Here a result of 0 or less counts as failure, so the statement must report at
			    // least one affected row.
			    if(res<=0) {
			    	// Some error occurred while inserting new record
			    	TQOptionPane.showError(
			    		RES.s("Unable to add the Licence information.\n")+
			    		RES.s("Please notify Typequick of problem details.\n")+
		    			"("+e.toString()+")",
		    			RES.s("TQAdmin"));
		    		return;
				}
			}

			// Let the server re-read the licence
			TQServer.SystemRefresh(e);
	    } // if (NewLicence[0] ...

		// After adding a licence, get rid of the form
		if(IsJustAdd) {
			setVisible(false);
			// Now activate the window again
			Thread t = new EndDlg(this);
			t.start();
		}

	}



	//===============================
	// Close the form
	void ExitButton_actionPerformed(ActionEvent e) {
		setVisible(false);
		// Now activate the window again
		Thread t = new EndDlg(this);
		t.start();
	}

	//===============================
	// Internal routine to initialise this class
	private void jbInit() {

		border1 = BorderFactory.createEtchedBorder(new Color(255,
				255, 235), new Color(135, 133, 115));
		jPanel1.setLayout(gridBagLayout2);
		getContentPane().setLayout(gridBagLayout3);
		jPanel2.setLayout(gridBagLayout4);
		ExitButton.setMnemonic('C');
		ExitButton.requestFocusInWindow();
		ExitButton.setText(RES.s("Close"));
		ExitButton.addKeyListener(this);
		ExitButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				ExitButton_actionPerformed(e);
			}
		});
		ScrollPane.setBorder(border1);
		// A zero preferred size lets the GridBag weights, not the table's contents, decide the
		// scroll pane's size inside jPanel1.
		ScrollPane.setPreferredSize(new Dimension(0, 0));
		ScrollPane.addKeyListener(this);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setTitle(RES.s("Licence List"));
		jPanel1.setPreferredSize(new Dimension(600, 170));
		AddButton.setMnemonic('A');
		AddButton.setText(RES.s("Add a Licence"));
		AddButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				AddButton_actionPerformed(e);
			}
		});
		HelpButton.setMnemonic('H');
		HelpButton.setText(RES.s("Help"));
		HelpButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				HelpButton_actionPerformed(e);
			}
		});
		ReplaceButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ReplaceButton_actionPerformed(e);
			}
		});
		ReplaceButton.setMnemonic('R');
		ReplaceButton.setText(RES.s("Replace Licence"));
		// The list panel spans rows 0 to 5, leaving row 6 for the button panel below it.
		getContentPane().add(jPanel1, new GridBagConstraints(0, 0, 1, 6, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 3, 0, 0), 0, 0));

		getContentPane().add(jPanel2, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		jPanel2.add(ExitButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
			,GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(0, 5, 0, 5), 0, 0));

		jPanel2.add(AddButton,  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			  GridBagConstraints.EAST, GridBagConstraints.NONE,
			  new Insets(0, 5, 0, 5), 0, 0));

		jPanel2.add(HelpButton,  new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 5), 0, 0));
		Locale currLocale=Locale.getDefault();
		// The Replace button sits at gridx 2, between Add and Help, and is left out in a Japan
		// locale.
		if(currLocale.getISO3Country().toLowerCase().indexOf("jpn")<0)
			jPanel2.add(ReplaceButton,  new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
					,GridBagConstraints.EAST, GridBagConstraints.NONE,
					new Insets(0, 5, 0, 5), 0, 0));
		jPanel1.add(ScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// Build the table model
  		LicenceTable=new JTable(atmDisplay);
	    TableColumnModel tcm = LicenceTable.getTableHeader().getColumnModel();
	    tcm.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    LicenceTable.setColumnSelectionAllowed(false);
	    LicenceTable.setCellSelectionEnabled(false);
	    LicenceTable.setRowSelectionAllowed(true);
		// Auto-resize is off so that SizeColumns' fixed widths hold and a horizontal scroll bar
		// appears instead.
		LicenceTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	    LicenceTable.setAutoscrolls(false);

		// Apply the custom font if one has been set
		if(NewFont!=null) {
			LicenceTable.setFont(NewFont);
		    LicenceTable.getTableHeader().setFont(NewFont);
			LicenceTable.setForeground(new Color(FontForeColour));
			LicenceTable.setBackground(new Color(FontBackColour));
			LicenceTable.setOpaque(FontOpaque);
	    	// The row height is the font's line height plus 6 pixels of padding. For example, 16
	    	// gives 22.
	    	LicenceTable.setRowHeight(new Float(NewFont.getLineMetrics("A",
	    		new FontRenderContext(NewFont.getTransform(),true,false)).getHeight()).intValue()+6
	    		);


		}


		LicenceTable.addKeyListener(this);

		ScrollPane.getViewport().add(LicenceTable, null);

	    // KeyListeneing of the containers as well
	    jPanel1.addKeyListener(this);
	    AddButton.addKeyListener(this);
    	HelpButton.addKeyListener(this);
	    ReplaceButton.addKeyListener(this);
	}

	//===============================
	//  "Help" button
	void HelpButton_actionPerformed(ActionEvent e) {
		DoHelp dh=new DoHelp(this, "licence_list");
		dh.start();
	}

}
