/*
 * Shows a modal login dialog and checks the entered login against a TQServer connection. The
 * constructor must run off the event dispatch thread. It reads login settings through init, may
 * walk the user through licence entry and a first-student prompt, and then builds the Swing layout
 * in jbInit. Callers then use GetLogin, which shows the dialog again and again until ValidateLogin
 * accepts a login or the user cancels; getLoginID and getStudentName then expose the result.
 * Settings, product lists and level values live in fields shared by init, the two loaders and the
 * AddStudent prompts.
 */
package tq.TQServerConnection.Dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import tq.TQServerConnection.TQServerConnection;
import tq.TQServerConnection.util.AddStudent;
import tq.TQServerConnection.util.DoHelp;
import tq.TQServerConnection.util.LicenceDlg;
import tq.utils.EndDlg;
import tq.utils.Licence;
import tq.utils.ManagePassword;
import tq.utils.RES;
import tq.utils.StringConverter;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

/**
 * The dialog is its own listener: jbInit registers it for actions and keys on every button, and
 * the constructor registers it for keys on the text fields.
 */
public class LoginDialog extends JDialog implements ActionListener, KeyListener
{
	
	/**
	 * Folder path passed unchanged to each LicenceDlg that promptForLicence builds.
	 */
	private String			VolatileDataFolder;
	
	Frame					m_fParentFrame;
    /**
     * Alias for this dialog, so code inside the anonymous Runnable and Thread classes can reach
     * the dialog where "this" would mean the inner object.
     */
    JDialog 				m_LoginDialog = this;
    /**
     * Set true by the OK button and false by Cancel. GetLogin clears it before each showing, and
     * both getters return null while it is false.
     */
    private boolean			m_bSuccess = false;
    /**
     * A null value marks application use, which changes what cancel does after hiding the dialog.
     */
    private JApplet			m_ParentApplet;
    TQServerConnection		m_TQServer;
    
    /**
     * Count read from the NumberOfLicencedProducts property in init; checkForLicences only prompts
     * for licences when it is zero.
     */
    private int 			sm_nNumberOfLicencedProducts = 0;
    /**
     * Validated login name, stored by ValidateLogin only after a successful logon.
     */
    private String			m_stStudentName;
    
    /**
     * Set by init once the settings query succeeds. The loading and prompting methods do nothing
     * while it is false, and the constructor throws if it is still false.
     */
    private boolean			m_bInitOK = false;
    
    /**
     * Starts true, but init resets it to false before reading AllowCreate, so only an AllowCreate
     * value of "true" keeps the New Student button visible.
     */
    private boolean			m_bAllowUserCreate = true;
    boolean					m_bRequirePassword = false;
    /**
     * Cleared by the New Student worker when the user declines one of its confirmation prompts,
     * which skips building the AddStudent dialog.
     */
    boolean					m_bDoAddStudent = true;
    
    /**
     * Number of levels in use, read by init. getLevels asks for Level1Value only when this is at
     * least 1, Level2Value at 2 and Level3Value at 3.
     */
    int					m_nNumberOfLevels = 0;
    String				m_stLevel1Name;
    String []			m_Level1Values;
    String				m_stLevel2Name;
    String []			m_Level2Values;
    String				m_stLevel3Name;
    String []			m_Level3Values;

    /**
     * Filled by getProductsCoursesAndTitles. The three arrays are parallel, so index i of each
     * describes the same result row, and m_TabCount is their shared length.
     */
    int				m_TabCount = 0;
    String []		m_TabTitles;
    String []		m_ProductCodes;
    String []		m_CourseCodes;
    
    HelpBroker 	m_MainHB;
    HelpSet 	m_MainHS;
    
    /**
     * Message copied back to the caller of GetLogin; init clears it and the Cancel button fills
     * it.
     */
    private StringBuffer m_stErrorString = new StringBuffer(50);
    
    /**
     * Kept in a field rather than a local so the Runnable passed to invokeAndWait can reach it;
     * finally blocks reset it to null after each showing.
     */
    AddStudent m_AddStudentDialog = null;
    LicenceDlg m_LicenceDialog = null;
    
    String m_Companyname = "";
    
    private JPanel jPanelDialog = new JPanel();
    private GridBagLayout gridBagLayoutDialog = new GridBagLayout();
    private JPanel jPanelTop = new JPanel();
    private GridBagLayout gridBagLayoutTop = new GridBagLayout();
    private JPanel jPanelBottom = new JPanel();
    private GridBagLayout gridBagLayoutBottom = new GridBagLayout();
    private JPanel jPanelLeft = new JPanel();
    private JPanel jPanelOK = new JPanel();
    private JPanel jPanelCancel = new JPanel();
    private JPanel jPanelRight = new JPanel();
    JButton jButtonOK = new JButton(RES.s("OK"));
    private JButton jButtonCancel = new JButton(RES.s("Cancel"));
    private JPanel jPanelStudentName = new JPanel();
    private JPanel jPanelPassword = new JPanel();
    private GridBagLayout gridBagLayoutPassword = new GridBagLayout();
    JPasswordField jsPassword = new JPasswordField();
    private Border borderMain;
    private TitledBorder titledBorderName;
    private TitledBorder titledBorderPassword;
    private GridBagLayout gridBagLayoutName = new GridBagLayout();
    JTextField jsName = new JTextField();
    JPanel jPanelNewStudent = new JPanel();
    JPanel jPanelHelp = new JPanel();
    JButton jButtonNewStudent = new JButton();
    JButton jButtonHelp = new JButton();
    
    /**
     * Upper-cased in the constructor. The New Student checks build the summary table name and the
     * PBUMax/PBUCount property names from it.
     */
    String	m_ProductRequired;
    /**
     * Set from the IsTQUSB property. When true, the constructor skips the licence check and the
     * first-student prompt shows an extra information message first.
     */
    private boolean m_IsTQUSB = false;

    /**
     * fp_ProductRequired must be non-null, because it is upper-cased at once. When fp_IsClientApp
     * is true, a first-student form may appear before this dialog is ever shown.
     */
    public LoginDialog(Frame			frame,
    				   JApplet			ParentApplet, 
    				   HelpBroker		fp_mainHB,
    				   HelpSet			fp_mainHS,
    				   TQServerConnection fp_TQServer,
    				   String			fpVolatileDataFolder,
    				   String			fp_ProductRequired,
					   boolean			fp_IsClientApp
    				   )
    {
        // The dialog is modal and owned by the given frame, so setVisible(true) blocks until the
        // dialog is hidden.
        super(frame, RES.s("Please log in"), true );
        
        // The licence and student prompts reached from here call SwingUtilities.invokeAndWait,
        // which throws an Error when called on the event dispatch thread. That case is therefore
        // refused up front with a RuntimeException.
        if (SwingUtilities.isEventDispatchThread())
        {
        	if ((true == TQDebug.bLogging)&&(TQDebug.TQLogger.isLoggable(Level.SEVERE)))
	        {
	        	TQDebug.TQLogger.severe("Don't call the LoginDialog() with the event dispatch thread");
	        }
	    	throw new RuntimeException("Don't call the LoginDialog() with the event dispatch thread");
        }
        
        m_fParentFrame = frame;
        m_ParentApplet = ParentApplet;
        m_TQServer = fp_TQServer;
        
        m_MainHB = fp_mainHB;
        m_MainHS = fp_mainHS;
        
    	// Upper-casing here lets later name building rely on one case; for example, the PBU
    	// property names become "PBUMax" plus the upper-cased code.
    	m_ProductRequired = fp_ProductRequired.toUpperCase();
    	
    	VolatileDataFolder = fpVolatileDataFolder;
    	
    	// read the login settings from the database
    	
    	boolean bOK = init();
        
    	// The licence and first-student prompts need the settings init has just read, so they only
    	// run after init succeeded.
    	if (bOK)
    	{
		    //check for licences first
		    
		    if ( m_IsTQUSB == false )
		    	{
		    		checkForLicences();
		    	}
		    
		    //prompt for a first student if none has been added yet
	    	if(fp_IsClientApp)  autoPromptForNewStudentID();
	    	
        }
    	
    	// init leaves m_bInitOK false when the property query returned a negative count, and it
    	// has already shown an error by then. The dialog cannot work without its settings, so
    	// construction is aborted.
    	if ( false == m_bInitOK)
        {
        	if ((true == TQDebug.bLogging)&&(TQDebug.TQLogger.isLoggable(Level.SEVERE)))
	        {
	        	TQDebug.TQLogger.severe("Failed to initialise LoginDialog()");
	        }
	    	throw new RuntimeException("Failed to initialise LoginDialog()");
        }

        try
        {
            // The layout is built after the settings are known, so the visibility changes below
            // act on components that are already placed.
            jbInit();

            if (!m_bAllowUserCreate)
            {
                jButtonNewStudent.setVisible(false);
            }
            // Without a required password, the password panel and field are hidden and get no key
            // listener, so Enter in the name field submits directly through keyTyped.
            if (!m_bRequirePassword)
            {
                jPanelPassword.setVisible(false);
                jsPassword.setVisible(false);
            }
            else
            {
                jsPassword.addKeyListener(this);
            }
            jsName.addKeyListener(this);
        }
        catch(Exception ex)
        {
        	// Layout failures are only logged; the constructor still returns a dialog.
        	if ((true == TQDebug.bLogging)&&(TQDebug.TQLogger.isLoggable(Level.FINER)))
	        {
	        	TQDebug.TQLogger.throwing("LoginDialog", "LoginDialog", ex);
	        }
        }
    }

    /**
     * Reads all login settings in one GetTQServerProperties call and returns true once they are
     * loaded. A later call after a success returns true without querying again.
     */
    private boolean init()
    {
    	boolean bOK = false;
    	
    	if (false == m_bInitOK)
    	{
        	//set the cursor to waiting cursor
            m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            // The splash text and wait cursor show progress during the query; each outcome below
            // restores the default cursor.
            m_TQServer.setSplashScreenStatusText( RES.s("Checking Typequick database integrity") );

	    	// Every setting is reset to its default first, so a property missing from the result
	    	// leaves false, 0 or null rather than a value from an earlier read.
	    	m_stErrorString.setLength(0);
	    	
	    	m_TabCount = 0;
	    	m_ProductCodes = null;
	    	m_CourseCodes = null;
	    	m_TabTitles = null;
	
	        m_bAllowUserCreate = false;
	        m_bRequirePassword = false;
	        m_nNumberOfLevels = 0;
	
	        m_stLevel1Name = null;
	        m_stLevel2Name = null;
	        m_stLevel3Name = null;
	        
	        m_Level1Values = null;
	        m_Level2Values = null;
	        m_Level3Values = null;
	        
	        ArrayList propertyNames = new ArrayList(7);
	        ArrayList propertyValues = new ArrayList(7);
	        ArrayList propertyNamePatterns = new ArrayList(7);
	        StringBuffer stErrorMessage = new StringBuffer(50);
	        
	        propertyNamePatterns.add("AllowCreate");
	        propertyNamePatterns.add("RequirePassword");
	        propertyNamePatterns.add("NumberOfLevels");
	        propertyNamePatterns.add("Level1Name");
	        propertyNamePatterns.add("Level2Name");
	        propertyNamePatterns.add("Level3Name");
	        propertyNamePatterns.add("NumberOfLicencedProducts");
	        propertyNamePatterns.add("IsTQUSB");
	        
	        // All patterns go in one request. The code treats a negative return as a failed query,
	        // with the reason in stErrorMessage, and reads propertyNames and propertyValues as
	        // matching lists.
	        int nRows = m_TQServer.GetTQServerProperties(propertyNamePatterns,
			                                             propertyNames,
			                                             propertyValues,
			                                             stErrorMessage);
	
	    	// The default cursor is restored before the error box, so the wait cursor is not shown
	    	// while the user reads it.
	    	if (nRows < 0)
	    	{
	        	//set the cursor to default cursor
	            m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	
	    		TQOptionPane.showError(RES.s("Problems accessing the database. The program must terminate.\n") +
				      		 "(" + stErrorMessage.toString() + ")", 
				      		 RES.s("TQServerConnection") );
	    		m_bInitOK = false;
	    		bOK = false;
	    	}
	    	else
	    	{
	    		// The two lists are walked in lockstep, so each name must have its value at the
	    		// same position. Names are compared ignoring case, and a flag becomes true only
	    		// for the value "true" in any case, such as "TRUE"; any other value leaves it
	    		// false.
	    		Iterator itNames =	propertyNames.iterator();
	    		Iterator itValues = propertyValues.iterator();
	    		String	stPropertyName;
	    		String	stPropertyValue;
	    		
	    		while (itNames.hasNext())
	    		{
	    			stPropertyName = (String) itNames.next();
	    			stPropertyValue = (String) itValues.next();
	
	    			if (stPropertyName.equalsIgnoreCase("AllowCreate"))
	    			{
	    				if (stPropertyValue.equalsIgnoreCase("true"))
	    				{
	    					m_bAllowUserCreate = true;
	    				}
	    			}
	    			else if (stPropertyName.equalsIgnoreCase("RequirePassword"))
	    			{
	    				if (stPropertyValue.equalsIgnoreCase("true"))
	    				{
	    					m_bRequirePassword = true;
	    				}
	    			}
	    			else if (stPropertyName.equalsIgnoreCase("IsTQUSB"))
	    			{
	    				if (stPropertyValue.equalsIgnoreCase("true"))
	    				{
	    					m_IsTQUSB = true;
	    				}
	    			}
	    			else if (stPropertyName.equalsIgnoreCase("NumberOfLevels"))
	    			{
	    				// Integer.parseInt throws NumberFormatException on a non-numeric value,
	    				// and init does not catch it.
	    				m_nNumberOfLevels = Integer.parseInt(stPropertyValue);
	    			}
	    			else if (stPropertyName.equalsIgnoreCase("Level1Name"))
	    			{
	    				m_stLevel1Name = stPropertyValue;
	    			}
	    			else if (stPropertyName.equalsIgnoreCase("Level2Name"))
	    			{
	    				m_stLevel2Name = stPropertyValue;
	    			}
	    			else if (stPropertyName.equalsIgnoreCase("Level3Name"))
	    			{
	    				m_stLevel3Name = stPropertyValue;
	    			}
	    			else if (stPropertyName.equalsIgnoreCase("NumberOfLicencedProducts"))
	    			{
	    				sm_nNumberOfLicencedProducts = Integer.parseInt(stPropertyValue);
	    			}
	    		}
	    		// Success is recorded even when none of the properties came back; each setting
	    		// then keeps its reset default.
	    		m_bInitOK = true;
	    		bOK = true;	    		
	    		//set the cursor to default cursor
	            m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    	}
    	}
    	else
    	{
    		bOK = true;
    	}
    	
    	return bOK;
    }
    
    //this function is called only when and if it is actually required
    final int getProductsCoursesAndTitles()
    {
    	// Loads product, course and title for each row of TQProductsAndCourses into the parallel
    	// arrays and returns the row count. A zero or negative count leaves m_TabCount at 0 and
    	// the arrays null. Without a successful init it returns 0 and sends no query.
    	int nNumberOfProducts = 0;
    	
    	if ( true == m_bInitOK)
    	{
	
	    	m_TabCount = 0;
	    	m_ProductCodes = null;
	    	m_CourseCodes = null;
	    	m_TabTitles = null;
	    	m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    	ArrayList Results = new ArrayList(4);
	    	// Each result entry is a String[] whose columns follow the SELECT order: [0] product,
	    	// [1] course, [2] title. The returned count sets how many entries are copied.
	    	nNumberOfProducts = m_TQServer.SQLStatement("Select ShortProduct,ShortCourse,Title from TQProductsAndCourses",
	    									Results,
	    									new ArrayList(),
									   		new StringBuffer());
	    	if (nNumberOfProducts > 0)
	    	{
	    		m_TabCount = nNumberOfProducts;
				m_ProductCodes = new String[nNumberOfProducts];
				m_CourseCodes = new String[nNumberOfProducts];
				m_TabTitles = new String[nNumberOfProducts];
				
				for (int i=0;i<nNumberOfProducts;i++)
				{
					m_ProductCodes[i] = ((String[])Results.get(i))[0];
					m_CourseCodes[i] = ((String[])Results.get(i))[1];
					m_TabTitles[i] = ((String[])Results.get(i))[2];
				}
	    	}
            m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    	}

		return nNumberOfProducts;
    }

    //this function is called only when and if it is actually required
    final int getLevels()
    {
    	// Refreshes the value array for each level in use and returns m_nNumberOfLevels whatever
    	// the query yields. With no levels configured, no query is sent and all three arrays stay
    	// null.
    	if ( true == m_bInitOK)
    	{
	    	m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    	
	        m_Level1Values = null;
	        m_Level2Values = null;
	        m_Level3Values = null;
	        
	        ArrayList propertyNames = new ArrayList(15);
	        ArrayList propertyValues = new ArrayList(15);
	        ArrayList propertyNamePatterns = new ArrayList(3);
	        StringBuffer stErrorMessage = new StringBuffer(10);
	        
	        // Only levels in use are requested; for example, with m_nNumberOfLevels = 2 the
	        // request names Level1Value and Level2Value.
	        if (m_nNumberOfLevels > 0)
	        {
	        	propertyNamePatterns.add("Level1Value"); //get all values for Level 1
	        }
	        
	        if (m_nNumberOfLevels > 1)
	        {
	        	propertyNamePatterns.add("Level2Value"); //get all values for Level 2
	        }
	
	        if (m_nNumberOfLevels > 2)
	        {
	        	propertyNamePatterns.add("Level3Value"); //get all values for Level 3
	        }
	        
	        if (propertyNamePatterns.size() > 0 )
	        {
	        	int nRows = m_TQServer.GetTQServerProperties(propertyNamePatterns,
		                                             propertyNames,
		                                             propertyValues,
		                                             stErrorMessage);
		        if (nRows > 0)
		        {
				    Iterator itNames =	propertyNames.iterator();
				    Iterator itValues = propertyValues.iterator();
				    String	stPropertyName;
				    String	stPropertyValue;
				    // The first pass only counts rows per level, so each array can be sized
				    // exactly. For example, names [Level1Value, Level1Value, Level2Value] give i =
				    // 2, j = 1, k = 0, and m_Level3Values stays null.
				    int i = 0;
				    int j=0;
				    int k=0;
				    while (itNames.hasNext())
				    {
				      stPropertyName = (String) itNames.next();
				      stPropertyValue = (String) itValues.next();
				      if (stPropertyName.equalsIgnoreCase("Level1Value"))
				      {
				      	i++;
				      }
				      else if (stPropertyName.equalsIgnoreCase("Level2Value"))
				      {
				      	j++;
				      }
				      else if (stPropertyName.equalsIgnoreCase("Level3Value"))
				      {
				      	k++;
				      }
				    }
				    if (i > 0)
				    {
				      	m_Level1Values = new String[i];
				    }
				    if (j > 0)
				    {
				      	m_Level2Values = new String[j];
				    }
				    if (k > 0)
				    {
				      	m_Level3Values = new String[k];
				    }
				    // The second pass walks fresh iterators over the same lists and fills each
				    // array in result order, reusing i, j and k as write positions.
				    itNames =	propertyNames.iterator();
				    itValues = propertyValues.iterator();

				    i=0;
				    j=0;
				    k=0;
				    while (itNames.hasNext())
				    {
				      stPropertyName = (String) itNames.next();
				      stPropertyValue = (String) itValues.next();
				      if (stPropertyName.equalsIgnoreCase("Level1Value"))
				      {
				      	m_Level1Values[i++] = stPropertyValue;
				      }
				      else if (stPropertyName.equalsIgnoreCase("Level2Value"))
				      {
				      	m_Level2Values[j++] = stPropertyValue;
				      }
				      else if (stPropertyName.equalsIgnoreCase("Level3Value"))
				      {
				      	m_Level3Values[k++] = stPropertyValue;
				      }
				     }
		        }
	        }
            m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    	}
    	return m_nNumberOfLevels;
    }
    
    /**
     * Counts the non-empty LicenceKey, LicenceKey_2 and LicenceKey_3 properties. Then, for each
     * key that is set, in that order, it shows a modal LicenceDlg built with that key, one after
     * another. The last constructor argument tells each dialog whether more than one key is set.
     * The returned flag reflects only the last step taken.
     */
    private boolean promptForLicence()
    {
    	boolean bOK = false;
    	int licence_count=0;
    	
    	if ( true == m_bInitOK)
    	{
	    		// A key counts only when it is present and non-empty; for example, LicenceKey and
	    		// LicenceKey_3 set with LicenceKey_2 empty give licence_count = 2.
	    		if(TQServerConnection.sm_TQProperties.getString("LicenceKey") != null && TQServerConnection.sm_TQProperties.getString("LicenceKey").length() >0){
	    			licence_count++;
	    		}
	    		if(TQServerConnection.sm_TQProperties.getString("LicenceKey_2") != null && TQServerConnection.sm_TQProperties.getString("LicenceKey_2").length() >0){
	    			licence_count++;
	    		}
	    		if(TQServerConnection.sm_TQProperties.getString("LicenceKey_3") != null && TQServerConnection.sm_TQProperties.getString("LicenceKey_3").length() >0){
	    			licence_count++;
	    		}
	    	// The wait cursor covers building the dialog; the Runnable switches back to the
	    	// default cursor just before the dialog blocks.
	    	m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    	if(TQServerConnection.sm_TQProperties.getString("LicenceKey") != null && TQServerConnection.sm_TQProperties.getString("LicenceKey").length() >0){
		    	m_LicenceDialog = new LicenceDlg(m_fParentFrame,
					           true,
					           m_TQServer,
							    VolatileDataFolder,
							    true,
							    m_ProductRequired,
							    TQServerConnection.sm_TQProperties.getString("LicenceKey"),
							    m_ParentApplet,
							    licence_count > 1);
	    		// A newly constructed object is never null, so bOK here is true whenever the key
	    		// was set.
	    		bOK = (m_LicenceDialog != null);
	    	}
	    	else {
	    		bOK=false;
	    	}
	    	if ( bOK )
	    	{
	    		//show the dialog
	    		try
	    		{
			    	// invokeAndWait keeps this thread waiting while the dialog is packed, placed
			    	// and shown on the event dispatch thread. Because the dialog is modal,
			    	// setVisible(true) returns only when it closes, so the next key's dialog
			    	// cannot open until this one is dismissed.
			    	SwingUtilities.invokeAndWait(new Runnable ()
			    									{
						    									public void run() 
														        {
						    										m_LicenceDialog.pack();
						    										
						    										m_LicenceDialog.setLocationRelativeTo(m_fParentFrame);
						    										
							    									m_LicenceDialog.SizeColumns();
							    									
							    									m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							    									//Blocks until the Dialog is closed.
						    										m_LicenceDialog.setVisible(true);
						    									
														        }
						    								}
			    										);
	    		}
	            catch (InterruptedException ex)
	            {
	        		
	            }
	            catch (InvocationTargetException e)
	            {
	            	
	            }
	            catch (Error e)
	            {
	            	
	            }
	            finally
	            {
	            	//must clear the reference
			    	m_LicenceDialog = null;
	            }
	    		
	    	}
	         else {
	        	// No dialog is built for an unset key, so only the cursor is restored before the
	        	// next key.
	        	m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	         }
	    	 // The second and third keys repeat the same build-and-show steps, each with its own
	    	 // property value.
	    	 m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    	if(TQServerConnection.sm_TQProperties.getString("LicenceKey_2") != null && TQServerConnection.sm_TQProperties.getString("LicenceKey_2").length() >0){
		    	m_LicenceDialog = new LicenceDlg(m_fParentFrame,
					           true,
					           m_TQServer,
					           VolatileDataFolder,
					           true,
					           m_ProductRequired,
					           TQServerConnection.sm_TQProperties.getString("LicenceKey_2"),
					           m_ParentApplet,
					           licence_count > 1);
	    		bOK = (m_LicenceDialog != null);
	    	}
	    	else {
	    		bOK=false;
	    	}
	    	if ( bOK )
	    	{
	    		//show the dialog
	    		try
	    		{
			    	SwingUtilities.invokeAndWait(new Runnable ()
			    									{
						    									public void run() 
														        {
						    										m_LicenceDialog.pack();
						    										
						    										m_LicenceDialog.setLocationRelativeTo(m_fParentFrame);
						    										
							    									m_LicenceDialog.SizeColumns();
							    									
							    									m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							    									//Blocks until the Dialog is closed.
						    										m_LicenceDialog.setVisible(true);
						    									
														        }
						    								}
			    										);
	    		}
	            catch (InterruptedException ex)
	            {
	        		
	            }
	            catch (InvocationTargetException e)
	            {
	            	
	            }
	            catch (Error e)
	            {
	            	
	            }
	            finally
	            {
	            	//must clear the reference
			    	m_LicenceDialog = null;
	            }	    		
	    	}
	         else {
	        	m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	         }
	    	 m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    	if(TQServerConnection.sm_TQProperties.getString("LicenceKey_3") != null && TQServerConnection.sm_TQProperties.getString("LicenceKey_3").length() >0){
		    	m_LicenceDialog = new LicenceDlg(m_fParentFrame,
					           true,
					           m_TQServer,
					           VolatileDataFolder,
					           true,
					           m_ProductRequired,
					           TQServerConnection.sm_TQProperties.getString("LicenceKey_3"),
					           m_ParentApplet,
					           licence_count > 1);
	    		bOK = (m_LicenceDialog != null);
	    	}
	    	else {
	    		bOK=false;
	    	}
	    	if ( bOK )
	    	{
	    		//show the dialog
	    		try
	    		{
			    	SwingUtilities.invokeAndWait(new Runnable ()
			    									{
						    									public void run() 
														        {
						    										m_LicenceDialog.pack();
						    										
						    										m_LicenceDialog.setLocationRelativeTo(m_fParentFrame);
						    										
							    									m_LicenceDialog.SizeColumns();
							    									
							    									m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							    									//Blocks until the Dialog is closed.
						    										m_LicenceDialog.setVisible(true);
						    									
														        }
						    								}
			    										);
	    		}
	            catch (InterruptedException ex)
	            {
	        		
	            }
	            catch (InvocationTargetException e)
	            {
	            	
	            }
	            catch (Error e)
	            {
	            	
	            }
	            finally
	            {
	            	//must clear the reference
			    	m_LicenceDialog = null;
	            }
	    		
	    	}
	         else {
	        	m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	         }
    	}
	    	// This step sits outside the m_bInitOK check. When no key is set, one more LicenceDlg
	    	// is shown even though no key was found.
	    	if ( licence_count == 0 && bOK == false )
	    	{
		    	m_LicenceDialog = new LicenceDlg(m_fParentFrame,
					           true,
					           m_TQServer,
					           VolatileDataFolder,
					           true,
					           m_ProductRequired,
					           TQServerConnection.sm_TQProperties.getString("LicenceKey_3"),
							    m_ParentApplet,
							    licence_count > 1);
	    		bOK = (m_LicenceDialog != null);
	    		if ( bOK )
	    		{
	    			//show the dialog
	    			try
	    			{
			    		SwingUtilities.invokeAndWait(new Runnable ()
			    										{
						    										public void run() 
														 	        {
						    										    m_LicenceDialog.pack();
															    		
							    	    								m_LicenceDialog.setLocationRelativeTo(m_fParentFrame);
							    	    									
							    										m_LicenceDialog.SizeColumns();
							    										
							    										m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							    										//Blocks until the Dialog is closed.
							    										m_LicenceDialog.setVisible(true);
							    										
														                 }
														                }
			    															);
	    			}
	    			catch (InterruptedException ex)
			        {
	    				// An interrupted wait returns at once; the finally block still clears
	    				// m_LicenceDialog first.
	    				return bOK;
			        }
			        catch (InvocationTargetException e)
			        {
	    				
			        }
			        catch (Error e)
			        {
	    				
			        }
			        finally
			        {
			        	// must clear the reference
	    				m_LicenceDialog = null;
			        }
	    		}
			    else
			    {
			    	m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			    }
	    	}

		return bOK;
    }
    
    /**
     * Prompts for licences only when init reported zero licensed products. It returns true
     * whenever init succeeded, whatever the prompts did.
     */
    private boolean checkForLicences()
    {
    	boolean bOK = false;
    	
    	if ( true == m_bInitOK)
    	{
    		if ( sm_nNumberOfLicencedProducts == 0 )
    		{
    			// With no key stored in the local properties, the user is first asked whether a
    			// licence is at hand, and any answer but Yes skips the licence dialogs. With any
    			// key stored, promptForLicence runs straight away.
    			if  (TQServerConnection.sm_TQProperties.getString("LicenceKey").length() == 0 && 
    					TQServerConnection.sm_TQProperties.getString("LicenceKey_2").length() == 0 &&
    					TQServerConnection.sm_TQProperties.getString("LicenceKey_3").length() == 0)
    			{
			    	  String msg = RES.s("The database does not contain any licences.\n") +
					  				   RES.s("This application will stay in evaluation mode till a licence is added.\n") +
					  				   RES.s("Do you have a licence that can be added?");
			    	  if (TQOptionPane.confirmDialog(msg,
					  				 RES.s("TQLogin")) == JOptionPane.YES_OPTION)
			    	  {
		    				promptForLicence() ;
			    	  }
    			}
    			else {
    				promptForLicence() ;
    			}
    		}
   		 bOK = true;
    	}
    	
    	return bOK;
    }
    
    /**
     * Shows the AddStudent form when the query for a StudentAdded row in TQServerProperties
     * returns zero or a negative count. If a student is created, its login and password are copied
     * into this dialog's fields. Returns true when the AddStudent dialog was built.
     */
    private boolean autoPromptForNewStudentID()
    {
    	boolean bOK = false;
    	if ( true == m_bInitOK)
    	{
    		m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    		
        	// Only the returned count is used and the result lists are discarded, so an empty
        	// result and a failed query both lead to the prompt.
        	if (m_TQServer.SQLStatement("Select PropertyValue from TQServerProperties where PropertyName='StudentAdded'",
				  			 			new ArrayList(),
				  			 			new ArrayList(),
				  			 			new StringBuffer(500)) <= 0)
        	{
		    	//call this to pick up the courses and levels that have just been added
		    	getProductsCoursesAndTitles();
		    	// Both loaders refresh the shared product and level fields that the AddStudent
		    	// constructor below receives.
		    	getLevels();
		    	
			    	// The form is owned by the parent frame, because this dialog's layout is not
			    	// yet built here. The name and password fields it fills already exist as field
			    	// initialisers.
			    	m_AddStudentDialog = new AddStudent (m_fParentFrame,
			                                            true,
			                                            true,
			                                            m_bRequirePassword,
					                                    m_TabCount,
					                                    m_nNumberOfLevels,
					                                    m_ProductCodes,
					    			    					m_CourseCodes,
					    			    					m_TabTitles,
			                                            m_stLevel1Name,
			                                            m_stLevel2Name,
			                                            m_stLevel3Name,
			                                            m_Level1Values,
			                                            m_Level2Values,
			                                            m_Level3Values,
			                                            m_MainHB,
			                                            m_MainHS, 
			                                            m_TQServer,
			                                            m_Companyname);
			    	
	    		bOK = (m_AddStudentDialog != null);
	    		if ( bOK )
	    		{
	    				// When IsTQUSB is set, an extra information message comes before the form.
	    				if (m_IsTQUSB)
	    				{
	    					TQOptionPane.showInformation(RES.s("USBsafeprep"),
			      		 RES.s("TQServerConnection") );	
	    				}

	    			//show the dialog
		    			try
		    			{
				    		SwingUtilities.invokeAndWait(new Runnable ()
				    										{
							    										public void run() 
															 	        {
							    										    m_AddStudentDialog.pack();
								    		
								    	    								m_AddStudentDialog.setLocationRelativeTo(m_fParentFrame);
								    										
									    									m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
									    									//Blocks until the Dialog is closed.
									    									m_AddStudentDialog.setVisible(true);
									    									
							    										// has the user created a student
											    							if (m_AddStudentDialog.StudentAdded)
														    				{
														    					// The new login and password prefill this dialog's
														    					// fields, and the whole name is selected so typing
														    					// replaces it; an empty name is not selected.
														    					jsName.setText(m_AddStudentDialog.LoginID);
														    					jsPassword.setText(m_AddStudentDialog.Password);
														    					jsName.requestFocusInWindow();
														    		            int i = jsName.getText().length();
														    		            if (i > 0)
														    		            {
												    								jsName.setSelectionStart(0);
												    								jsName.setSelectionEnd(i);
											    									}
														    				}
									    									
																         }
																        }
				    															);
		    			}
				        catch (InterruptedException ex)
				        {
		    				// An interrupted wait returns at once, with bOK still true; the
		    				// finally block clears the reference.
		    				return bOK;
				        }
				        catch (InvocationTargetException e)
				        {
		    				
				        }
				        catch (Error e)
				        {
		    				
				        }
				        finally
				        {
				        	// must clear the reference
		    				m_AddStudentDialog = null;
				        }
			    }
			    else
			    {
			    	m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			    }
    		}
    	}
    	
    	return bOK;        	
    }
    
    /**
     * Handles New Student. It disables OK, Help and New Student, then runs the licence and
     * existing-login checks and the AddStudent form on a worker thread, which leaves the event
     * dispatch thread free to show the nested dialogs. Both the add and the no-add paths re-enable
     * the three buttons through invokeAndWait.
     */
    void jButtonNewStudent_actionPerformed(ActionEvent ee)
    {
    	// Reset on each click; the worker's confirmation prompts may clear it.
    	m_bDoAddStudent = true;
    	
		m_LoginDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    	
    	jButtonOK.setEnabled(false);
    	jButtonHelp.setEnabled(false);
    	jButtonNewStudent.setEnabled(false);
    	
    	Thread worker = new Thread()
							{
								public void run() 
	                            {
                            		// The licence-aware checks run only under the SingleMachine
                            		// property; otherwise the form opens straight away.
                            		if (m_TQServer.getTQProperties().getBoolean("SingleMachine", m_ProductRequired!=null))					        		
                            		{
                            			//using single machine licencing, so see if only PBU licences installed
					        			ArrayList Results = new ArrayList(4);
					        			// Each row holds one encoded licence string in column 0.
					        			// Any licences lead to the PBU checks; none lead to the
					        			// plain list of existing logins.
					        			int nNumberOfLicences = m_TQServer.SQLStatement("Select Licence from TQlicences",
											  							Results,
											  							new ArrayList(),
											  							new StringBuffer());
					        			if (nNumberOfLicences != 0)
					        			{
					        				boolean bAllPBU = true;
					        				int i;
					        				Licence l1;
					        				ArrayList parts;
					        				
					        				// check whether all the licences are PBU
					        				for (i=0;i<nNumberOfLicences;i++)
					        				{
					        					// Element 5 of the decoded licence is zero for a
					        					// licence that is not PBU, so one such licence ends
					        					// the scan with bAllPBU false.
					        					l1 = new Licence();
					        					parts = l1.Decode(((String[])Results.get(i))[0]);
					        					if (((Integer) parts.get(5)).intValue() == 0)
					        					{
					        						bAllPBU = false;
					        						break;
					        					}
					        				}
					        				if (bAllPBU)
					        				{
					        					ArrayList wantedProps = new ArrayList();
					        					ArrayList propNames = new ArrayList();
					        					ArrayList propValues = new ArrayList();
					        					StringBuffer e = new StringBuffer();
					        					// Property names are formed from the product code.
					        					// Matching below is a case-insensitive substring
					        					// test, so values for every returned name containing
					        					// pbumax or pbucount are summed.
					        					wantedProps.add("PBUMax" + m_ProductRequired);
					        					wantedProps.add("PBUCount" + m_ProductRequired);
					        					
					        					int numProps = m_TQServer.GetTQServerProperties(wantedProps,propNames,propValues,e);
					        					if (numProps >= 1)
					        					{
					        						int pbumax = 0;
					        						int pbucount = 0;
					        						for (i=0;i<propNames.size();i++)
					        						{
					        							if (((String)propNames.get(i)).toLowerCase().indexOf("pbumax") >= 0)
					        							{ 
								        					// For example, PBUMax 5 and PBUCount 3 give "There
								        					// are 2 licences left" in the messages below; equal
								        					// totals take the no-licences-left branch.
								        					pbumax  += Integer.parseInt((String) propValues.get(i));
					        							}
					        							else if (((String)propNames.get(i)).toLowerCase().indexOf("pbucount") >= 0)
						        						{
						        							pbucount += Integer.parseInt((String) propValues.get(i));
						        						}
						        					}
						        					
						        					l1 = new Licence();
						        					String s ="";
								        			Results = new ArrayList();
						        					int res;
								        			// The summary table name depends on the code's first
								        			// letter: a code starting with J reads
								        			// <code>KBDESummary, any other reads
								        			// <code>KBDSummary. s collects the PBU-flagged
								        			// logins as a comma-separated list, such as "ANN,
								        			// BOB".
								        			if (m_ProductRequired.toLowerCase().startsWith("j"))
								        			{
							        					res = m_TQServer.SQLStatement("Select LoginID from " +
								        							m_ProductRequired +
								        							"KBDESummary where PBUFlag='1'",
											        						Results,
											        						new ArrayList(),
											        						new StringBuffer());
								        			}
								        			else
								        			{
							        					res = m_TQServer.SQLStatement("Select LoginID from " +
								        							m_ProductRequired +
								        							"KBDSummary where PBUFlag='1'",
											        						Results,
											        						new ArrayList(),
						        					new StringBuffer());
								        			}
						        					if (res > 0)
						        					{
						        						for (i=0;i<Results.size();i++)
							        					{
						        							if (i!=0) s += ", ";
						        							s += ((String[])Results.get(i))[0];
							        					}
							        				}
						        					
								        			// sn lists the logins that are not flagged, joined
								        			// from result index 1 onward, and only when res
								        			// exceeds 1.
								        			String sn ="";
									    			Results = new ArrayList();
									    			if (m_ProductRequired.toLowerCase().startsWith("j"))
								        			{
							        					res = m_TQServer.SQLStatement("Select LoginID from " +
								        							m_ProductRequired +
								        							"KBDESummary where not PBUFlag='1'",
											        						Results,
											        						new ArrayList(),
											        						new StringBuffer());
								        			}
								        			else
								        			{
							        					res = m_TQServer.SQLStatement("Select LoginID from " +
								        							m_ProductRequired +
								        							"KBDSummary where not PBUFlag='1'",
											        						Results,
											        						new ArrayList(),
						        					new StringBuffer());
								        			}
							    					if (res > 1)
							    					{
							    						for (i=1;i<Results.size();i++)
							    						{
							    							if (i!=1) sn += ", ";
							    							sn += ((String[])Results.get(i))[0];
							    						}
							    					}
							    					
							    						// No licences left is checked first; otherwise the
							    						// message depends on which of s (flagged) and sn
							    						// (unflagged) is non-empty. With both empty, no
							    						// question is asked and the form opens. Any answer
							    						// other than Yes clears m_bDoAddStudent.
							    						if (pbumax == pbucount)
							    						{
							    							if (TQOptionPane.confirmDialog(RES.s("There are no more licences left for ") + l1.ShortStringToLongString(m_ProductRequired) + ".\n" + 
																	 RES.s("The following login names already have full access:\n") +
																	 "    " + s + ".\n" +
																	 RES.s("If you create a new student that login name will only have\n") +
																	 RES.s("evaluation mode access unless you get more licences.\n") + 
																	 RES.s("You only need to add a student if your name does not appear above.\n") +
																	 RES.s("Do you want to continue to create a new student?"),
																	 RES.s("TQClient") ) != JOptionPane.YES_OPTION)
					        								{
					        									m_bDoAddStudent = false;
					        								}
							    						}
							    						else if (s.compareTo("") != 0)
							    						{
							    							if (sn.compareTo("") == 0)
							    							{
							    								if (TQOptionPane.confirmDialog(RES.s("There are ") + Integer.toString(pbumax-pbucount) + RES.s(" licences left for ") + l1.ShortStringToLongString(m_ProductRequired) + ".\n" + 
																	 RES.s("The following login names already have full access:\n") +
																	 "    " + s + ".\n" +
																	 RES.s("If you create a new student and start the course with it\n") +
																	 RES.s("one more licence will be used up.\n") +
																	 RES.s("You only need to add a student if your name does not appear above.\n") +
																	 RES.s("Do you want to continue to create a new student?"),
																	 RES.s("TQClient") ) != JOptionPane.YES_OPTION)
								        						{
								        							m_bDoAddStudent = false;
								        						}
							    							}
							    							else
							    							{
								    							if (TQOptionPane.confirmDialog(RES.s("There are ") + Integer.toString(pbumax-pbucount) + RES.s(" licences left for ") + l1.ShortStringToLongString(m_ProductRequired) + ".\n" + 
									    												 RES.s("The following login names already have full access:\n") +
									    												 "    " + s + ".\n" +
									    												 RES.s("The following login names have not yet started the course:\n") +
									    												 "    " + sn + ".\n" +
									    												 RES.s("If any of these last login names start the course (or any new ones),\n") + 
									    												 RES.s("they will use up a licence when they start.\n") +
									    												 RES.s("You only need to add a student if your name does not appear above.\n") + 
																						 RES.s("Do you want to continue to create a new student?"),
									    												 RES.s("TQClient") ) != JOptionPane.YES_OPTION)
									    							{
								    									m_bDoAddStudent = false;
									    							}
							    							}
							    						}
							    						else if (sn.compareTo("") != 0)
								    					{
								    						if (TQOptionPane.confirmDialog(RES.s("There are ") + Integer.toString(pbumax-pbucount) + RES.s(" licences left for ") + l1.ShortStringToLongString(m_ProductRequired) + ".\n" + 
										    												 RES.s("The following login names have not yet started the course:\n") +
											    											 "    " + sn + ".\n" +
											    											 RES.s("If any of these last login names start the course (or any new ones),\n") + 
											    									 		 RES.s("they will use up a licence when they start.\n") +
											    									 		 RES.s("You only need to add a student if your name does not appear above.\n") + 
																						 RES.s("Do you want to continue to create a new student?"),
											    									 		 RES.s("TQClient") ) != JOptionPane.YES_OPTION)
								    						{
											    				m_bDoAddStudent = false;
											    			}
									    				}
						        				}
						        				else 
						        				{
						        					// When some licences are not PBU, only the unflagged
						        					// logins are listed, and the question is asked only
						        					// when res exceeds 1.
						        					String sn ="";
									    			Results = new ArrayList();
									    			int res;
									    			if (m_ProductRequired.toLowerCase().startsWith("j"))
								        			{
							        					res = m_TQServer.SQLStatement("Select LoginID from " +
								        							m_ProductRequired +
								        							"KBDESummary where not PBUFlag='1'",
											        						Results,
											        						new ArrayList(),
											        						new StringBuffer());
								        			}
								        			else
								        			{
							        					res = m_TQServer.SQLStatement("Select LoginID from " +
								        							m_ProductRequired +
								        							"KBDSummary where not PBUFlag='1'",
											        						Results,
											        						new ArrayList(),
						        					new StringBuffer());
								        			}
							    					if (res > 1)
							    					{
							    						for (i=1;i<Results.size();i++)
							    						{
							    							if (i!=1) sn += ", ";
							    							sn += ((String[])Results.get(i))[0];
							    						}
						    							if (TQOptionPane.confirmDialog(RES.s("The following login names have not yet started the course:\n") +
																 						 "    " + sn + ".\n" +
																 						 RES.s("If any of these last login names start the course (or any new ones),\n") + 
																 						 RES.s("they will use up a licence when they start.\n") +
																 						 RES.s("You only need to add a student if your name does not appear above.\n") + 
																						 RES.s("Do you want to continue to create a new student?"),
																 						 RES.s("TQClient") ) != JOptionPane.YES_OPTION)
						    							{
						    								m_bDoAddStudent = false;
						    							}
							    					}
						        				}
					        				}
					        			}
					        			else 
					        			{
							        		// existing students ?
					    					String s ="";
							    			// With no licences at all, every login except
							    			// ADMINISTRATOR is listed for confirmation. With no
							    			// such login, the form opens without a question.
							    			Results = new ArrayList();
					                    	int res = m_TQServer.SQLStatement("Select LoginID from TQAccounts where not LoginID='ADMINISTRATOR'",
											  			 					  Results,
											  			 					  new ArrayList(),
											  			 					  new StringBuffer());
					                    	if (res > 0)
					    					{
					    						for (int i=0;i<Results.size();i++)
					    						{
					    							if (i!=0) s += ", ";
					    							s += ((String[])Results.get(i))[0];
					    						}
					    						if (TQOptionPane.confirmDialog(RES.s("The following login names are already in the database:\n") +
																 				 "    " + s + ".\n" +
																 				 RES.s("You only need to add a student if your name does not appear above.\n") +
																 				 RES.s("Do you want to continue to create a new student?"),
																 				 RES.s("TQClient") ) != JOptionPane.YES_OPTION)
					    						{
					    							m_bDoAddStudent = false;
					    						}
					    					}
					        			}
                            		}
                            		if (m_bDoAddStudent)
                            		{
							    		//call this to pick up the courses and levels that have just been added
							    		getProductsCoursesAndTitles();
							    		getLevels();
					                	
								    	// This form is owned by the login dialog, which is on
								    	// screen at this point, instead of the frame.
								    	m_AddStudentDialog = new AddStudent (m_LoginDialog,
									                                            true,
									                                            true,
									                                            m_bRequirePassword,
											                                    m_TabCount,
											                                    m_nNumberOfLevels,
											                                    m_ProductCodes,
											    			    					m_CourseCodes,
											    			    					m_TabTitles,
									                                            m_stLevel1Name,
									                                            m_stLevel2Name,
									                                            m_stLevel3Name,
									                                            m_Level1Values,
									                                            m_Level2Values,
									                                            m_Level3Values,
									                                            m_MainHB,
									                                            m_MainHS,
									                                            m_TQServer,
									                                            m_Companyname);
                            		}
                            		else
                            		{
                            			m_AddStudentDialog = null;
                            		}
			            			// Both outcomes end in an invokeAndWait, so the button and
			            			// cursor updates happen on the event dispatch thread.
			            			if (m_AddStudentDialog != null)
			            			{
					    				//show the dialog
						    			try
						    			{
								    		SwingUtilities.invokeAndWait(new Runnable ()
								    										{
									    										public void run() 
																	 	        {
									    										    m_AddStudentDialog.pack();
										    		
										    	    								m_AddStudentDialog.setLocationRelativeTo(m_fParentFrame);
									    											
											    									// The default cursor returns just before the modal
											    									// form blocks.
											    									m_LoginDialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
											    									//Blocks until the Dialog is closed.
											    									m_AddStudentDialog.setVisible(true);
											    									
												    								//has the user created a student?
													    							if (m_AddStudentDialog.StudentAdded)
												    								{
												    									jsName.setText(m_AddStudentDialog.LoginID);
												    									jsPassword.setText(m_AddStudentDialog.Password);
												    									jsName.requestFocusInWindow();
											    			            					int i = jsName.getText().length();
											    			            					if (i > 0)
											    			            					{
													    									jsName.setSelectionStart(0);
													    									jsName.setSelectionEnd(i);
								    			            							}
												    								}
											    									
															                        jButtonOK.setEnabled(true);
															                    	jButtonHelp.setEnabled(true);
															                    	jButtonNewStudent.setEnabled(true);
									                                                }
											                                       }
								    										);
						    			}
						    			catch (InterruptedException ex)
								        {
						    				return;
								        }
								        catch (InvocationTargetException e)
								        {
						    				return;
								        }
								        catch (Error e)
								        {
						    				return;
								        }
								        finally
		            					{
								        	// must clear the reference
		            						m_AddStudentDialog = null;
		            					}
			            			}
			            			else
									{
						    			try
						    			{
								    		SwingUtilities.invokeAndWait(new Runnable ()
													                   	{
								    									public void run() 
							    										{
										                        			jButtonOK.setEnabled(true);
										                    				jButtonHelp.setEnabled(true);
										                    				jButtonNewStudent.setEnabled(true);
										                    				m_LoginDialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));								    									
							    										 }
						                                           	}
					   											);
						    			}
						    			catch (InterruptedException ex)
										{
						    				
										}
						    			catch (InvocationTargetException e)
										{
						    				
										}
						    			catch (Error e)
										{
						    				
										}
									}
		                    	}
						    };
		
    	// start returns at once, so the click handler finishes on the event dispatch thread while
    	// the worker runs.
    	worker.start(); //the run() method will be called asynchronously
    }
    
    /**
     * Builds a name panel, a password panel below it and a button row at the bottom. The row uses
     * grid columns 2 to 7: an empty panel, OK, Cancel, New Student, Help and another empty panel.
     * The panels with weightx 1.0 (both empty ones, OK and Cancel) share extra width, while New
     * Student and Help keep their preferred size.
     */
    private void jbInit() throws Exception
    {
        // The name and password borders share the raised etched style; the name border gets its
        // own instance.
        borderMain = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(165, 163, 151));
        titledBorderName = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(165, 163, 151)),RES.s("Login name"));
        titledBorderPassword = new TitledBorder(borderMain,RES.s("Password"));

        jPanelDialog.setLayout(gridBagLayoutDialog);
        jPanelTop.setLayout(gridBagLayoutTop);

        jPanelBottom.setLayout(gridBagLayoutBottom);

        // Key listeners on the buttons as well as the text fields let Enter and Escape work from
        // whichever of these components has focus.
        jButtonOK.addActionListener(this);
        jButtonOK.addKeyListener(this);
        jButtonCancel.addActionListener(this);
        jButtonCancel.addKeyListener(this);

        jPanelStudentName.setLayout(gridBagLayoutName);
        jPanelPassword.setLayout(gridBagLayoutPassword);
        jPanelStudentName.setBorder(titledBorderName);
        jPanelPassword.setBorder(titledBorderPassword);

        jButtonNewStudent.setText(RES.s("New Student..."));
        jButtonNewStudent.addKeyListener(this);
        jButtonNewStudent.addActionListener(this);
        jButtonHelp.setText(RES.s("Help"));
        jButtonHelp.addKeyListener(this);
        jButtonHelp.addActionListener(this);
        getContentPane().add(jPanelDialog, BorderLayout.CENTER);

        jPanelDialog.add(jPanelTop, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        jPanelTop.add(jPanelStudentName, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        jPanelStudentName.add(jsName, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // The password panel has zero weight, so only the name panel grows when the dialog is
        // resized.
        jPanelTop.add(jPanelPassword, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        jPanelPassword.add(jsPassword, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        jPanelDialog.add(jPanelBottom, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
          
        jPanelBottom.add(jPanelLeft, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanelBottom.add(jPanelOK, new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanelOK.add(jButtonOK, null);
        jPanelBottom.add(jPanelCancel, new GridBagConstraints(4, 0, 1, 1, 1.0, 0.01
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanelCancel.add(jButtonCancel, null);
        jPanelBottom.add(jPanelRight, new GridBagConstraints(7, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        jPanelBottom.add(jPanelNewStudent, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanelBottom.add(jPanelHelp, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jPanelNewStudent.add(jButtonNewStudent, null);
        jPanelHelp.add(jButtonHelp, null);
    }

    /**
     * Tries to log on with the trimmed, upper-cased name and the password, reconnecting when the
     * server does not respond, and returns true on success. On failure it returns false, usually
     * after an error box that explains the likely cause. GetLogin then shows the dialog again.
     */
    private boolean ValidateLogin()
    {
    	int i;
    	ArrayList productNames = new ArrayList();
    	ArrayList levelNames = new ArrayList();
    	StringBuffer stErrorMessage = new StringBuffer(100);
        
        // For example, "  ann smith " becomes "ANN SMITH"; this form is stored as UserName and
        // sent to the server.
        String stMyUser =	jsName.getText().trim().toUpperCase();

        //store the user name for use by the application
        m_TQServer.getTQProperties().setProperty("UserName", stMyUser);

        int j=0;
 
    	try
    	{
    		m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    		
	       	ManagePassword managePassword = new ManagePassword();
	    	
	       	// The name and password are converted to ASCII and passed through
	       	// ManagePassword.Encode; the plain name is sent alongside the encoded pair.
	       	String stEncryptedUserName = managePassword.Encode(StringConverter.unicodeToAscii(stMyUser).toString());
	       	String stEncryptedUserPassword = managePassword.Encode(StringConverter.unicodeToAscii(new String(jsPassword.getPassword())).toString());

	       	// The counter is shared by all retries and never reset, so at most two reconnects
	       	// happen and AttemptLogon runs at most three times. For example, -3 followed by two
	       	// failed reconnects ends with j = -3, while -3 followed by a good reconnect logs on
	       	// again.
	       	int nConnectionAttempts = 1; //because we have just used the first one
	       	boolean bReconnected;
	    	do
	    	{
	    		j = m_TQServer.AttemptLogon(stMyUser, stEncryptedUserName, stEncryptedUserPassword, stErrorMessage);
	    		// Any result other than -3 ends the retry loop, whether it is success or another
	    		// failure.
	    		if (-3 != j)
	    		{
	    			break;
	    		}
	    		// the server is not responding, so try to reconnect and then log on again
	    		bReconnected = false;
	    		// A failed reconnect is retried at once while attempts remain; a successful one
	    		// sets bReconnected, so the outer loop logs on again.
	    		while (!bReconnected && (nConnectionAttempts < 3))
		    	{
	    			if ((true == TQDebug.bLogging)&&(TQDebug.TQLogger.isLoggable(Level.SEVERE)))
		        	{
	    				TQDebug.TQLogger.severe("TQServer is not responding while attempting Logon; Re-attempt to connect");
		        	}
	    			nConnectionAttempts++;

					if (true == m_TQServer.reConnect(m_TQServer.getHost(), m_TQServer.getPort(), stErrorMessage))
					{
						if ((true == TQDebug.bLogging)&&(TQDebug.TQLogger.isLoggable(Level.SEVERE)))
			        	{
							TQDebug.TQLogger.severe("Reconnection to TQServer succeeded");
			        	}
						bReconnected = true;
					}
		    	}
	    	}while (bReconnected);	    	
    	}
    	catch (Exception theException)
    	{
    		if ((true == TQDebug.bLogging)&&(TQDebug.TQLogger.isLoggable(Level.FINER)))
        	{
        		TQDebug.TQLogger.throwing("LoginDialog", "ValidateLogin", theException);
            }
    		// Any exception is treated as an ordinary failure (-1), not as a server that does not
    		// respond.
    		j = -1;
    	}
		finally
		{
			// setCursor(null) makes the frame inherit its parent's cursor again.
			m_fParentFrame.setCursor(null);
		}
        
    	// j still being -3 here means every reconnect attempt failed.
    	if (j == -3)
    	{
	        m_TQServer.setSplashScreenStatusText( RES.s("TQServer is not responding") );
	        
	    	if ((true == TQDebug.bLogging)&&(TQDebug.TQLogger.isLoggable(Level.SEVERE)))
	        {
	        	TQDebug.TQLogger.severe("Logon failed!! TQServer is not responding");
	        }
	    	TQOptionPane.showError(RES.s("TQServer is not responding"),
					   		   	   RES.s("TQServerConnection") );
	    	return false;
    	}
    	else if (j < 0)
    	{
	    	// Other negative results are explained by checking licences and accounts. Whether the
	    	// name exists in TQAccounts chooses between a wrong-password message and a not-found
	    	// message.
	    	if ((true == TQDebug.bLogging)&&(TQDebug.TQLogger.isLoggable(Level.SEVERE)))
	        {
	        	TQDebug.TQLogger.severe("Logon failed!! Student \"" +
	        							stMyUser + "\" was not found");
	        }
    		ArrayList Results = new ArrayList(4);
    		int nNumberOfLicences = m_TQServer.SQLStatement("Select Licence from TQlicences",
		       					     Results,
		  							new ArrayList(),
		  							new StringBuffer());
    		
    		String s = "";

    		// With licences present, the message depends on whether all of them are PBU, using the
    		// same element-5 test as the New Student checks.
    		if (nNumberOfLicences > 0)
    		{
    			boolean bAllPBU = true;
    			Licence l1;
    			ArrayList parts;
 
    			//check whether all the licences are PBU
    			for (i=0;i<nNumberOfLicences;i++)
    			{
    				l1 = new Licence();
	    			parts = l1.Decode(((String[])Results.get(i))[0]);
    				if (((Integer) parts.get(5)).intValue() == 0)
    				{
    					bAllPBU = false;
    					break;
    				}
    			}
    			if (bAllPBU)
    			{
	    			Results = new ArrayList();
			    	int res;
			    	if (m_bRequirePassword)
			    	{
				    	// Single quotes in the name are doubled so it stays inside the SQL string
				    	// literal; for example, O'NEIL becomes O''NEIL.
				    	res = m_TQServer.SQLStatement("Select LoginID from TQAccounts where LoginID='" + stMyUser.replace("'", "''") + "'",
														Results,
														new ArrayList(),
														new StringBuffer());
						
				    	// An existing account means the password was wrong; otherwise this branch
				    	// returns false without a message.
				    	if (res > 0)
				    	{
				    		TQOptionPane.showError(RES.s("The password was incorrect."),
				    							   RES.s("TQServerConnection") );
				    	}
				    	return false;
			    	}
			    	else
			    	{
				    	res = m_TQServer.SQLStatement("Select LoginID from TQAccounts where LoginID='" + stMyUser.replace("'", "''") + "'",
														Results,
														new ArrayList(),
														new StringBuffer());
						
				    	if (res <= 0)
				    	{
					    		// Under SingleMachine, the logins other than ADMINISTRATOR are
					    		// listed. Otherwise a general not-found message also mentions
					    		// asking an administrator.
					    		if (m_TQServer.getTQProperties().getBoolean("SingleMachine", m_ProductRequired!=null))
	                            {
					        		Results = new ArrayList();
			    					res = m_TQServer.SQLStatement("Select LoginID from TQAccounts where not LoginID='ADMINISTRATOR'",
													  			  Results,
													  			  new ArrayList(),
													  			  new StringBuffer());
			    					if (res > 0)
			    					{
			    						s = "";
			    						for (i=0;i<Results.size();i++)
			    						{
			    							if (i!=0) s += ", ";
			    							s += ((String[])Results.get(i))[0];
			    						}
					    				TQOptionPane.showError(RES.s("The student login ") + jsName.getText().toUpperCase() + RES.s(" was not found.\n") +
					    									   RES.s("But, the following login IDs already exist:\n") + s + "\n" +
					    									   RES.s("If your login is not in the list,\n") +
					    									   RES.s("click on the 'New Student' button to create a login.\n"), 
					    									   RES.s("TQServerConnection") );
			    					}
				    				else
				    				{
	                            		TQOptionPane.showError(RES.s("The student login ") + jsName.getText().toUpperCase() + RES.s(" was not found.\n") +
												   			   RES.s("Click on the 'New Student' button to create a login."), 
												   			   RES.s("TQServerConnection") );
				    				}
	                            }
					    		else
					    		{
			                    	TQOptionPane.showError(RES.s("The student login ") + jsName.getText().toUpperCase() + RES.s(" was not found.\n") +
														   RES.s("If you don't have a login, click on the 'New Student' button to create a login.\n") +
														   RES.s("If the 'New Student' button is not visible, please ask your Administrator to create a login."), 
														   RES.s("TQServerConnection") );
					    		}
				    	}
			    	}
    			}
    			else
    			{
    				//not all PBU licences, so generate an error
			    	int res = m_TQServer.SQLStatement("Select LoginID from TQAccounts where LoginID='" + stMyUser.replace("'", "''") + "'",
						Results,
						new ArrayList(),
						new StringBuffer());
					
			    	// The wrong-password message needs both a required password and an existing
			    	// account; every other case shows not-found.
			    	if (m_bRequirePassword && res > 0)
			    	{
			    		TQOptionPane.showError(RES.s("The password was incorrect."),
			    							   RES.s("TQServerConnection") );
			    	}
			    	else
			    	{
		        		TQOptionPane.showError(RES.s("The student login ") + jsName.getText().toUpperCase() + RES.s(" was not found.\n") +
		   				   			   RES.s("If you don't have a login, click on the 'New Student' button to create a login.\n") +
		   				   			   RES.s("If the 'New Student' button is not visible, please ask your Administrator to create a login."), 
		   				   			   RES.s("TQServerConnection") );
			    	}
    			}
    			
    		}
	    	else
	    	{
				// With no licences, a required password plus an existing account means a wrong
				// password. Otherwise the not-found message lists the existing logins when there
				// are any.
				int res = 0;
		    	if (m_bRequirePassword)
		    	{
			    	res = m_TQServer.SQLStatement("Select LoginID from TQAccounts where LoginID='" + stMyUser.replace("'", "''") + "'",
							Results,
							new ArrayList(),
							new StringBuffer());
					
			    	if (res > 0)
			    	{
			    		TQOptionPane.showError(RES.s("The password was incorrect."),
			    							   RES.s("TQServerConnection") );
			    	}
		    	}
		    	if (res <= 0)
		    	{
					Results = new ArrayList();
					res = m_TQServer.SQLStatement("Select LoginID from TQAccounts where not LoginID='ADMINISTRATOR'",
													Results,
													new ArrayList(),
													new StringBuffer());
					if (res > 0)
					{
						s = "";
						for (i=0;i<Results.size();i++)
						{
							if (i!=0) s += ", ";
							s += ((String[])Results.get(i))[0];
						}
				    	TQOptionPane.showError(RES.s("The student login ") + jsName.getText().toUpperCase() + RES.s(" was not found.\n") +
								   			   RES.s("But, the following login IDs already exist:\n") + s + "\n" +
								   			   RES.s("If your login is not in the list,\n") +
								   			   RES.s("click on the 'New Student' button to create a login.\n"), 
								   			   RES.s("TQServerConnection") );
					}
					else
					{
	                		TQOptionPane.showError(RES.s("The student login ") + jsName.getText().toUpperCase() + RES.s(" was not found.\n") +
							   					   RES.s("Click on the 'New Student' button to create a login."), 
							   					   RES.s("TQServerConnection") );
					}
		    	}
	    	}
	    	return false;
    	}
    	// logged in OK
    	m_stStudentName = stMyUser;
    	
    	if ((true == TQDebug.bLogging)&&(TQDebug.TQLogger.isLoggable(Level.FINEST)))
        {
        	TQDebug.TQLogger.finest("Student \"" +
        							jsName.getText().toUpperCase() + "\" has logged on");
        }
    	return true;
    }

    /**
     * Returns null until a login has succeeded. It reads the text field again, upper-cased but not
     * trimmed, unlike getStudentName.
     */
    public String getLoginID()
    {
        return ( m_bSuccess ? jsName.getText().toUpperCase() : null );
    }

    public String getStudentName()
    {
        return ( m_bSuccess ? m_stStudentName : null );
    }

    /**
     * Shows the dialog and blocks until a login validates or the user cancels, returning true only
     * for a validated login. It must run off the event dispatch thread because it uses
     * invokeAndWait. Without a successful init nothing is shown and it returns false. A non-null
     * fp_stErrorString receives m_stErrorString, such as "Logon cancelled by user" after Cancel.
     */
    public boolean GetLogin(StringBuffer fp_stErrorString)
    {
    	if ( true == m_bInitOK)
    	{
	    	m_bSuccess = false;
	    	
	    	m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	
	    	//centre the dialog over the parent frame
	        try
	        {
		    		// Centres the dialog. setLocationRelativeTo is tried first; then, when the
		    		// frame's screen position is positive on both axes, an explicit centre is
		    		// computed from the frame size. For example, an 800x600 frame at (100, 50) and
		    		// a 300x200 dialog give (350, 250).
		    		SwingUtilities.invokeAndWait(new Runnable ()
		    										{
								    						public void run() 
		    												{
		    													Dimension frmSize;
		    													Point loc;
												                LoginDialog.this.pack();
												                
											                    LoginDialog.this.setLocationRelativeTo(m_fParentFrame);
											                    									                    
											                    frmSize = m_fParentFrame.getSize();
											                    loc = m_fParentFrame.getLocationOnScreen();
											                    if ((loc.x > 0) && (loc.y > 0))
											                    {
											        				Dimension dlgSize = LoginDialog.this.getPreferredSize();
											                    	
											                    	LoginDialog.this.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
											                    }
		    													
		    												}
		    											}
		    								);
			}
	        catch (InterruptedException ex)
	        {
	
	        }
	        catch (InvocationTargetException e)
	        {
	
	        }
	        catch (Error e)
	        {
	
	        }
	
	        m_fParentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    	
	    	
			// Each pass clears m_bSuccess, shows the modal dialog and waits for it to be hidden.
			// OK leaves m_bSuccess true, so a failed ValidateLogin repeats the loop; Cancel,
			// Escape or the close box leave it false and end the loop.
			do
			{
		    	m_bSuccess = false;

		    	//select the login name and show the dialog
				try
				{
					SwingUtilities.invokeAndWait(new Runnable ()
							   						{
														public void run() 
											  			{
				                									// The name gets focus with its full text selected,
				                									// so a returning user can log in or overwrite it
				                									// right away.
				                									jsName.requestFocusInWindow();
		
											  				int i = jsName.getText().length();
				
											  				if (i > 0)
											  				{
											  					jsName.setSelectionStart(0);
				    											jsName.setSelectionEnd(i);
										  					}
											                setVisible(true); //Blocks until the Dialog is closed.
		                                              	}
											  		}
				);
				}
				catch (InterruptedException ex)
				{
					
				}
				catch (InvocationTargetException e)
				{
					
				}
				catch (Error e)
				{
					
				}
				if ( m_bSuccess )
				{
					// Validation runs on the calling thread after the dialog is hidden, so its
					// database calls and reconnect retries do not hold the event dispatch thread.
					if (ValidateLogin()) 
					{
						break;
					}
				}
			}while (m_bSuccess);   
	    	
    	}
    	if (fp_stErrorString != null)
    	{
    		fp_stErrorString.setLength(0);
    		fp_stErrorString.append(m_stErrorString);
    	}
        return m_bSuccess;
    }

    /**
     * Hides the dialog, which ends the blocking setVisible(true) in GetLogin; OK uses it as well
     * as Cancel. Without a parent applet, it also starts an EndDlg thread with this dialog.
     */
    private void cancel()
    {
    	if (m_ParentApplet != null) // applet
        {
    		setVisible(false);
        }
        else //application
        {
        	setVisible(false);

            Thread t = new EndDlg(this);
            t.start();
        }
    }

    // This gets called when user closes dialog via control box(cross) instead of exit button.
    protected void processWindowEvent(WindowEvent e)
    {
        // Closing through the window control goes through cancel without touching m_bSuccess.
        // GetLogin has already reset that flag to false, so closing counts as a cancel.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            cancel();
        }
        super.processWindowEvent(e);
    }

    /**
     * The button is identified by the event source. keyTyped and keyReleased also reach here, with
     * built events whose source is OK or Cancel.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == jButtonOK)
        {
            // The flag must be set before cancel hides the dialog, because GetLogin reads it as
            // soon as setVisible returns.
            m_bSuccess = true;
            cancel();
        }
        else if (e.getSource() == jButtonCancel)
        {
        	m_stErrorString.setLength(0);
        	m_stErrorString.append(RES.s("Logon cancelled by user"));
            m_bSuccess = false;
            cancel();
        }
        else if (e.getSource() == jButtonNewStudent)
        {
        	jButtonNewStudent_actionPerformed(e);
        }
        else if (e.getSource() == jButtonHelp)
        {
        	jButtonHelp_actionPerformed(e);
        }
    }
    
    void jButtonHelp_actionPerformed(ActionEvent e)
    {
    	// Help runs through a DoHelp started as its own object, given this dialog and "logon".
    	DoHelp dh = new DoHelp(LoginDialog.this, "logon");
        dh.start();
    }

    public void keyTyped(KeyEvent e)
    {
        // Enter submits only while OK is enabled and the name is non-empty; the New Student worker
        // disables OK while it runs. When a password is required but empty, focus moves to the
        // password field instead.
        char c = e.getKeyChar();
        if (
        	(c == KeyEvent.VK_ENTER)
        	&&
        	(jButtonOK.isEnabled())
        	&&
        	(jsName.getText().compareTo("") != 0)
        	)
        {
        	if (m_bRequirePassword)
        	{
	    		if (new String(jsPassword.getPassword()).compareTo("") != 0)
		    	{
				    actionPerformed(new ActionEvent(jButtonOK, 0, ""));
		    	}
		    	else
		    	{
		    		jsPassword.requestFocusInWindow();
		    	}
        	}
        	else
        	{
		    	actionPerformed(new ActionEvent(jButtonOK, 0, ""));
        	}
            return;
        }
    }

    public void keyPressed(KeyEvent e)
    {
    }


    public void keyReleased(KeyEvent e)
    {
        // Escape acts as the Cancel button when the key is released.
        char c = e.getKeyChar();
        if (KeyEvent.VK_ESCAPE == c)
        {
			actionPerformed(new ActionEvent(jButtonCancel, 0, ""));
        }
    }
}
