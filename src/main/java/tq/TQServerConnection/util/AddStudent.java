/*
 * Runs a Swing dialog that creates one user account, either for a student adding themselves or for
 * an administrator adding students one after another. Both constructors hand their arguments to
 * init. init stores the caller's arrays, reads server state, calls jbInit to lay out every widget,
 * removes widgets the mode and level count don't need, and loads each course's default visibility
 * flag. Add, or Enter in a field, runs AddButton_actionPerformed. It validates the input and sends
 * an accounts insert, per-course inserts and optional extra inserts in one MultiSQLStatement call.
 * Results are left in the public LoginID, Password and StudentAdded fields.
 */
package tq.TQServerConnection.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventPostProcessor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import tq.TQServerConnection.TQServerConnection;
import tq.utils.CheckUnicode;
import tq.utils.DateUtility;
import tq.utils.EndDlg;
import tq.utils.ManagePassword;
import tq.utils.RES;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;
import tq.utils.VFlowLayout;

/**
 * Acts as its own KeyListener for Enter and Escape in every input widget, and as a global
 * KeyEventPostProcessor so that Tab can leave the course table.
 */
public class AddStudent extends JDialog implements ActionListener, KeyListener, KeyEventPostProcessor
{
  GridBagLayout       gridBagLayout1  = new GridBagLayout();
  JPanel              jPanel1         = new JPanel();
  JPanel              jPanel12        = new JPanel();
  JPanel              jPanel2         = new JPanel();
  JButton             HelpButton      = new JButton();
  JPanel              jPanel14        = new JPanel();
  GridBagLayout       gridBagLayout2  = new GridBagLayout();
  JButton             AddButton       = new JButton();
  JButton             ExitButton      = new JButton();
  JPanel              jPanel16        = new JPanel();
  GridBagLayout       gridBagLayout3  = new GridBagLayout();
  JPanel              jPanel18        = new JPanel();
  JPanel              jPanel19        = new JPanel();
  JLabel              jLabel2         = new JLabel();
  GridBagLayout       gridBagLayout4  = new GridBagLayout();
  JLabel              jLabel3         = new JLabel();
  JLabel              jLabel4         = new JLabel();
  JLabel              ShowLevel1      = new JLabel();
  JLabel              ShowLevel2      = new JLabel();
  JLabel              ShowLevel3      = new JLabel();
  JLabel              jLabel8         = new JLabel(" ");
  JLabel              jLabel9         = new JLabel();
  GridBagLayout       gridBagLayout5  = new GridBagLayout();
  JTextField          ShowLoginID     = new JTextField();
  JPasswordField          ShowPassword    = new JPasswordField ();
  JTextField          ShowFullname    = new JTextField();
  JComboBox ShowLevel1Values  = new JComboBox();
  JComboBox ShowLevel2Values  = new JComboBox();
  JComboBox ShowLevel3Values  = new JComboBox();
  JCheckBox           ShowAdminRights = new JCheckBox();
  JScrollPane         jScrollPane1    = new JScrollPane();
  /**
   * Created in init before jbInit runs, because jbInit adds a key listener to it and places it in
   * the scroll pane.
   */
  JTable         ShowCourses;
  private Component m_ParentComponent;
  /**
   * Upper-cased login ID of the last account added successfully, for the caller to read after the
   * dialog closes.
   */
  public String LoginID   = "";
  /**
   * Plain password of the last account added, before encoding. When no password is required, it is
   * the lower-cased login ID.
   */
  public String Password  = "";
  /**
   * Set true only after every statement of an add succeeds. In administrator mode it is reset to
   * false at the start of each attempt.
   */
  public boolean StudentAdded = false;
  /**
   * True when a student adds their own account. The dialog then hides the admin and course widgets
   * and closes after one successful add.
   */
  boolean isStudent;
  boolean requirePassword;
  /**
   * Set in init only when no StudentAdded server property row was found and the dialog is in
   * student mode. jbInit reads it to add the explanatory panel, and a successful add then writes
   * the property row.
   */
  boolean showHelpText = false;
  /**
   * Number of courses. It sizes the visibility arrays, the table's row count and the per-course
   * insert loops, and ProductCode, CourseCode and TabTitles must have at least this many entries.
   */
  int TabCount;
  /**
   * How many level selectors are shown: values above 2, 1 and 0 enable the third, second and first
   * level. The insert builder handles only 0 to 3.
   */
  int NumberOfLevels;
  String Level1Name;
  String Level2Name;
  String Level3Name;
  String[] Level1Values;
  String[] Level2Values;
  String[] Level3Values;
  /**
   * Per-course visibility the administrator has ticked for the new account. The table model reads
   * and writes it directly.
   */
  Boolean[] CourseVisibilityData;
  /**
   * Per-course visibility held by the 'default' login, loaded once in init. A course gets its own
   * visibility row only where the ticked value differs from this.
   */
  Boolean[] DefaultVisibilityData;
  String[] ProductCode;
  String[] CourseCode;
  TQServerConnection TQServer;
  HelpBroker mainHB;
  HelpSet mainHS;
  String[] TabTitles;
  JPanel HelpText = new JPanel();
  JLabel jLabel6 = new JLabel();
  VFlowLayout verticalFlowLayout1 = new VFlowLayout();
  JLabel jLabel7 = new JLabel();
  JLabel jLabel10 = new JLabel();
  JLabel jLabel11 = new JLabel();
  JLabel jLabel12 = new JLabel();

  /**
   * Enter typed in any widget this dialog listens to starts an add. Enter on the Exit or Help
   * button is ignored here. It is also ignored while the Add button owns keyboard focus, so the
   * add runs only through the button's own action listener in that case.
   */
  public void keyTyped(KeyEvent e)
  {
    char c = e.getKeyChar();

    if(c == KeyEvent.VK_ENTER)
    {
      Object x = e.getSource();
      // The null argument is harmless because AddButton_actionPerformed never reads its event.
      if(!x.equals(ExitButton) && !x.equals(HelpButton) && !FocusManager.getCurrentKeyboardFocusManager().getFocusOwner().equals(AddButton))
      {
        AddButton_actionPerformed(null);
      }
    }
  }

  public void keyPressed(KeyEvent e)
  {
  }

  /**
   * Escape is acted on when released rather than typed, and closes the dialog the same way the
   * Exit button does.
   */
  public void keyReleased(KeyEvent e)
  {
    char c = e.getKeyChar();

    if(KeyEvent.VK_ESCAPE == c)
    {
      ExitButton_actionPerformed(null);
    }
  }

  /**
   * Two-column model behind the course table: column 0 is the editable visibility tick box taken
   * from CourseVisibilityData, and column 1 is the read-only course title from TabTitles. Row i is
   * course i, so both arrays must hold TabCount entries. In student mode every cell reads as an
   * empty string, but the table is removed from the panel in that mode anyway.
   */
  class OurATM extends AbstractTableModel
  {
  public int getColumnCount()
  {
    return 2;
  }

  public int getRowCount()
  {
    // The row count is read live, so the table follows TabCount as init sets it.
    return TabCount;
  }

  public String getColumnName(int col)
  {
    // Column names are blank because init removes the table header.
    return "";
  }

  public Object getValueAt(int row, int col)
  {
    if(isStudent)
      return "";
    else
      if(col == 0)
        return CourseVisibilityData[row];
      else
        return TabTitles[row];
  }

  /**
   * The class comes from the value in row 0. This makes column 0 report Boolean, so JTable draws
   * tick boxes, and column 1 report String. It relies on at least one course row whose visibility
   * value has been filled in.
   */
  public Class getColumnClass(int c)
  {
    if(isStudent)
      return String.class;
    else
    {
      return getValueAt(0, c).getClass();
    }
  }

  public boolean isCellEditable(int row, int col)
  {
    if(col == 0)
    {
      return true;
    }
    else
      return false;
  }

  public void setValueAt(Object value, int row, int col)
  {
    // Only column 0 is editable, so every edit that reaches here is a tick box change and lands in
    // CourseVisibilityData for that course.
    CourseVisibilityData[row] = (Boolean)value;
  }

  }

  /**
   * Registered with the current keyboard focus manager in init, so it sees key events from every
   * window. The component and focus-owner checks limit it to this dialog's course table and Add
   * button. Only a typed Tab character is handled. Returning true tells the focus manager that
   * post-processing of the event is finished.
   */
  public boolean postProcessKeyEvent(KeyEvent e)
  {
    if(e.getKeyCode() == KeyEvent.VK_UNDEFINED && e.getKeyChar() == '\t')
    {
      if(e.getComponent().equals(ShowCourses))
      {
        if( FocusManager.getCurrentKeyboardFocusManager().getFocusOwner().equals(ShowCourses))
        {
          // The modifiers must equal Shift exactly. Shift+Tab moves back to the administrator
          // check box, while Tab with any other modifier set moves on to the Add button.
          if(e.getModifiers() == InputEvent.SHIFT_MASK)
            ShowAdminRights.requestFocusInWindow();
          else
            AddButton.requestFocusInWindow();
          // The selection is cleared so no row stays highlighted once focus leaves the table.
          ShowCourses.clearSelection();
          return true;
        }
      }
      else
      if(e.getComponent().equals(AddButton))
      {
        if( FocusManager.getCurrentKeyboardFocusManager().getFocusOwner().equals(AddButton))
        {
          // Shift+Tab from the Add button jumps back into the course table. A plain Tab is also
          // reported as handled, but no focus is moved here.
          if(e.getModifiers() == InputEvent.SHIFT_MASK)
            ShowCourses.requestFocusInWindow();
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Does all construction for both parent types. The b flag is only used by the constructors.
   * Order matters: the visibility arrays and the table must exist before jbInit, which wires and
   * places the table. isStudent and showHelpText must also be set first, because jbInit reads them
   * for the button text and the help panel. Any exception is printed and the dialog is left partly
   * set up.
   */
  private void init(Component fp_ParentComponent,
                    boolean b,
                    boolean fp_isStudent,
                    boolean fp_RequirePassword,
                    int fp_TabCount, int fp_NumberOfLevels,
                    String[] fp_ProductCode, String[] fp_CourseCode, String[] fp_TabTitles,
                    String fp_Level1Name, String fp_Level2Name, String fp_Level3Name,
                    String[] fp_Level1Values, String[] fp_Level2Values, String[] fp_Level3Values,
                    HelpBroker fp_mainHB, HelpSet fp_mainHS,
                    TQServerConnection fp_TQServer,
                    String fp_Companyname)
  {
    m_ParentComponent = fp_ParentComponent;
    ArrayList ColumnResults = new ArrayList();
    ArrayList ReturnedColumnNames = new ArrayList();
    StringBuffer e = new StringBuffer (500);
    int k;

    TabCount = fp_TabCount;
    isStudent = fp_isStudent;
    requirePassword = fp_RequirePassword;
    NumberOfLevels = fp_NumberOfLevels;
    ProductCode = fp_ProductCode;
    CourseCode = fp_CourseCode;
    TabTitles = fp_TabTitles;
    Level1Name = fp_Level1Name;
    Level2Name = fp_Level2Name;
    Level3Name = fp_Level3Name;
    Level1Values = fp_Level1Values;
    Level2Values = fp_Level2Values;
    Level3Values = fp_Level3Values;
    mainHB = fp_mainHB;
    mainHS = fp_mainHS;
    TQServer = fp_TQServer;

    try
    {
       // Both arrays start with null entries. In administrator mode the loop at the end of init
       // fills every entry unless a query fails.
       CourseVisibilityData = new Boolean [TabCount];
       DefaultVisibilityData = new Boolean [TabCount];
       // The table gets no header, and only whole rows can be selected.
       ShowCourses = new JTable(new OurATM());
       ShowCourses.setTableHeader(null);

       ShowCourses.setCellSelectionEnabled(false);
       ShowCourses.setColumnSelectionAllowed(false);
       ShowCourses.setRowSelectionAllowed(true);
       // if no students have yet to be added then we show a little information panel at the top of the JDialog
       // which briefly explains this panel
       String s = "Select PropertyValue from TQServerProperties where PropertyName='StudentAdded'";
       // The returned row count decides whether the first-use help panel is shown. Zero rows, or a
       // failed query (negative), both count as no student added yet.
       int res = TQServer.SQLStatement(s, ColumnResults, ReturnedColumnNames, e);
       if(res <= 0 && isStudent)
       {
         showHelpText = true;
       }

       jbInit(); // this does everything except the things below and in over loaded routines

       FocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(this);

       // jbInit always adds every widget, so the ones that don't apply are removed afterwards.
       // Student mode drops the administrator box, the course table and its scroll pane, the
       // Courses label and the spacer label that lines up with the check box.
       if (isStudent)
       {
         jPanel19.remove(ShowAdminRights);
         jPanel19.remove(ShowCourses);
         jPanel18.remove(jLabel8);
         jPanel18.remove(jLabel9);
         jPanel19.remove(jScrollPane1);
       }
       else
       {
         // Column 0 is held to 12 pixels for the tick box and column 1 to 280 for the title.
         // Auto-resize is turned off so the table can't stretch either column past these maxima.
         TableColumnModel tcm = ShowCourses.getColumnModel();
         TableColumn tc = tcm.getColumn(0);
         tc.setPreferredWidth(12);
         tc.setWidth(12);
         tc.setMaxWidth(12);

         tc = tcm.getColumn(1);
         tc.setPreferredWidth(280);
         tc.setWidth(280);
         tc.setMaxWidth(280);
         ShowCourses.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
       }

       // Without a required password, both the label and the field are removed.
       // AddButton_actionPerformed then uses the lower-cased login ID as the password.
       if (requirePassword == false)
       {
         jPanel18.remove(jLabel3);
         jPanel19.remove(ShowPassword);
       }

       if (NumberOfLevels > 2)
       {
         ShowLevel3.setText(Level3Name);

         // Null entries in the value arrays are skipped. Each list ends with the localized
         // "(none)" item, which the insert builder treats as no selection at this level.
         for (int i = 0; i < Level3Values.length; i++)
         {
           if (Level3Values[i] != null)
             ShowLevel3Values.addItem(Level3Values[i]);
         }

         ShowLevel3Values.addItem(RES.s("(none)"));
       }
       else
       {
         jPanel18.remove(ShowLevel3);
         jPanel19.remove(ShowLevel3Values);
       }

       if (NumberOfLevels > 1)
       {
         ShowLevel2Values.setVisible(true);
         ShowLevel2.setText(Level2Name);

         for (int i = 0; i < Level2Values.length; i++)
         {
           if (Level2Values[i] != null)
             ShowLevel2Values.addItem(Level2Values[i]);
         }

         ShowLevel2Values.addItem(RES.s("(none)"));
       }
       else
       {
         jPanel18.remove(ShowLevel2);
         jPanel19.remove(ShowLevel2Values);
       }

       if (NumberOfLevels > 0)
       {
        ShowLevel1Values.setVisible(true);
        ShowLevel1.setText(Level1Name);
        // With the Webtraining property set and a company name given, the first level is locked to
        // that single name. No "(none)" item is added in that case, so the first level always has
        // a value. An empty company name falls back to the full list.
        if(TQServerConnection.sm_TQProperties.getBoolean("Webtraining"))
        {
          if(!fp_Companyname.equals(""))
          {
            ShowLevel1Values.addItem(fp_Companyname);
            ShowLevel1Values.setEnabled(false);
          }
          else
          {
           for (int i = 0; i < Level1Values.length; i++)
           {
             if (Level1Values[i] != null)
               ShowLevel1Values.addItem(Level1Values[i]);
           }
           ShowLevel1Values.addItem(RES.s("(none)"));
          }
        }
        else
        {
         for (int i = 0; i < Level1Values.length; i++)
         {
           if (Level1Values[i] != null)
             ShowLevel1Values.addItem(Level1Values[i]);
         }
         ShowLevel1Values.addItem(RES.s("(none)"));
        }
       }
       else
       {
        jPanel18.remove(ShowLevel1);
        jPanel19.remove(ShowLevel1Values);
       }

       // The two column panels get a preferred height that matches the rows actually kept. The
       // base is 60, plus 28 for a password row, 127 for the administrator box and course table,
       // and 28 for each level shown. For example, an administrator with a password and two levels
       // gets 60+28+127+28+28 = 271, and the outer panel gets 271+37 = 308.
       int y18 = 60;
       if (requirePassword == true)
         y18 += 28;
       if (isStudent == false)
         y18 += 127;
       if (NumberOfLevels > 2)
         y18 += 28;
       if (NumberOfLevels > 1)
         y18 += 28;
       if (NumberOfLevels > 0)
         y18 += 28;
       jPanel18.setPreferredSize(new Dimension(100,y18));

       jPanel19.setPreferredSize(new Dimension(400,y18));

       jPanel1.setPreferredSize(new Dimension(500,y18+37));

       if (isStudent == false)
       {
        // Loads each course's visibility for the 'default' login. The table name joins the product
        // and course codes: product "AB" with course "CD" reads ABCDCourseVisibility.
        for (int i = 0; i < TabCount; i++)
        {
          ColumnResults = new ArrayList();
          ReturnedColumnNames = new ArrayList();
          s = new StringBuffer("Select Flag from ").append(ProductCode[i]).append(CourseCode[i]).toString();
          s += "CourseVisibility";
          s += " WHERE LoginID='default'";

          k = TQServer.SQLStatement(s, ColumnResults, ReturnedColumnNames, e);
          // A failed query shows the error and returns at once. Later courses keep null flags, and
          // the initial focus request below is skipped.
          if(k < 0)
          {
           // unable to get visibility flag
           TQOptionPane.showError(
              RES.s("Unable to access ") + ProductCode[i] + CourseCode[i] + RES.s("CourseVisibility table.\n") +
              "(" + e.toString() + ")",
              RES.s("TQAdmin"));
           return;
          }
          if(k > 0)
          {
            // set visible flag for this course
            if(((String [])ColumnResults.get(0))[0].compareTo("0") != 0)
            {
              DefaultVisibilityData[i] = CourseVisibilityData[i] = new Boolean(true);
            }
            else
            {
             DefaultVisibilityData[i] = CourseVisibilityData[i] = new Boolean(false);
            }
          }
          else
          {
            // With no 'default' row, the course starts hidden for both the default and the new
            // account, so no override row is written unless the box is ticked.
            DefaultVisibilityData[i] = CourseVisibilityData[i] = new Boolean(false);
          }
      }
    }

    // Starts the cursor in the login field.
    ShowLoginID.requestFocusInWindow();

      }
    catch(Exception ee) { ee.printStackTrace(); }
  }

  public AddStudent(JDialog d,
                    boolean b,
                    boolean fp_isStudent,
                    boolean fp_RequirePassword,
                    int fp_TabCount, int fp_NumberOfLevels,
                    String[] fp_ProductCode, String[] fp_CourseCode, String[] fp_TabTitles,
                    String fp_Level1Name, String fp_Level2Name, String fp_Level3Name,
                    String[] fp_Level1Values, String[] fp_Level2Values, String[] fp_Level3Values,
                    HelpBroker fp_mainHB, HelpSet fp_mainHS,
                    TQServerConnection fp_TQServer,
                    String fp_Companyname)
  {
    // The b flag becomes the dialog's modality, and the dialog parent is also stored as
    // m_ParentComponent by init.
    super(d, b);
    init(d, b,
         fp_isStudent, fp_RequirePassword,
         fp_TabCount, fp_NumberOfLevels,
         fp_ProductCode, fp_CourseCode, fp_TabTitles,
         fp_Level1Name, fp_Level2Name, fp_Level3Name,
         fp_Level1Values, fp_Level2Values, fp_Level3Values,
         fp_mainHB, fp_mainHS, fp_TQServer,fp_Companyname);
  }

  public AddStudent(Frame f,
                    boolean b,
                    boolean fp_isStudent,
                    boolean fp_RequirePassword,
                    int fp_TabCount, int fp_NumberOfLevels,
                    String[] fp_ProductCode, String[] fp_CourseCode, String[] fp_TabTitles,
                    String fp_Level1Name, String fp_Level2Name, String fp_Level3Name,
                    String[] fp_Level1Values, String[] fp_Level2Values, String[] fp_Level3Values,
                    HelpBroker fp_mainHB, HelpSet fp_mainHS,
                    TQServerConnection fp_TQServer,
                    String fp_Companyname)
  {
    // Same as the dialog-parent constructor, but owned by a Frame.
    super(f, b);
    init(f, b,
         fp_isStudent, fp_RequirePassword,
         fp_TabCount, fp_NumberOfLevels,
         fp_ProductCode, fp_CourseCode, fp_TabTitles,
         fp_Level1Name, fp_Level2Name, fp_Level3Name,
         fp_Level1Values, fp_Level2Values, fp_Level3Values,
         fp_mainHB, fp_mainHS, fp_TQServer,fp_Companyname);
  }

  /**
   * Runs only the layout with default field values. No server queries or mode-specific removals
   * take place.
   */
  public AddStudent()
  {
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Creates the full layout for every mode. init removes the parts that aren't needed afterwards.
   * Labels sit in jPanel18 and their fields in jPanel19 at matching grid rows, 1 through 8, so
   * each label lines up with its field. The outer panel goes in content row 1 below the optional
   * help panel at row 0, and the button bar goes in row 10.
   */
  private void jbInit()
  {
    getContentPane().setLayout(gridBagLayout1);
    jPanel2.setLayout(gridBagLayout2);
    HelpButton.setMnemonic('H');
    HelpButton.setText(RES.s("Help"));
    HelpButton.addKeyListener(this);
    HelpButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        HelpButton_actionPerformed(e);
      }
    });
    // isStudent must already be set, so the button reads OK for a student and "Add a Student" for
    // an administrator, each with its own mnemonic.
    if (isStudent)
    {
      AddButton.setMnemonic('O');
      AddButton.setText(RES.s("OK"));
    }
    else
    {
      AddButton.setMnemonic('A');
      AddButton.setText(RES.s("Add a Student"));
    }

    AddButton.addKeyListener(this);
    AddButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        AddButton_actionPerformed(e);
      }

    });
    ExitButton.addKeyListener(this);
    ExitButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ExitButton_actionPerformed(e);
      }
    });
    ExitButton.setMnemonic('E');
    ExitButton.setText(RES.s("Exit"));
    // Closing with the window's close box disposes the dialog directly, without going through
    // ExitButton_actionPerformed.
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this.setTitle(RES.s("Add a Student"));
    jPanel1.setLayout(gridBagLayout3);
    jLabel2.setMaximumSize(new Dimension(120, 88));
    jLabel2.setMinimumSize(new Dimension(46, 21));
    jLabel2.setPreferredSize(new Dimension(120, 21));
    jLabel2.setRequestFocusEnabled(false);
    jLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel2.setText(RES.s("Login Name"));
    jLabel2.setDisplayedMnemonic('L');
    jLabel2.setLabelFor(ShowLoginID);
    jPanel18.setLayout(gridBagLayout4);
    jLabel3.setMaximumSize(new Dimension(120, 88));
    jLabel3.setMinimumSize(new Dimension(56, 21));
    jLabel3.setPreferredSize(new Dimension(120, 21));
    jLabel3.setRequestFocusEnabled(false);
    jLabel3.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel3.setText(RES.s("Password"));
    jLabel3.setDisplayedMnemonic('P');
    jLabel3.setLabelFor(ShowPassword);
    jLabel4.setMaximumSize(new Dimension(120, 88));
    jLabel4.setMinimumSize(new Dimension(55, 21));
    jLabel4.setPreferredSize(new Dimension(120, 21));
    jLabel4.setRequestFocusEnabled(false);
    jLabel4.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel4.setText(RES.s("Full name"));
    jLabel4.setDisplayedMnemonic('F');
    jLabel4.setLabelFor(ShowFullname);
    ShowLevel1.setMaximumSize(new Dimension(120, 88));
    ShowLevel1.setMinimumSize(new Dimension(36, 21));
    ShowLevel1.setPreferredSize(new Dimension(120, 21));
    ShowLevel1.setRequestFocusEnabled(false);
    ShowLevel1.setHorizontalAlignment(SwingConstants.TRAILING);
    ShowLevel1.setText(RES.s("Level1"));
    ShowLevel1.setDisplayedMnemonic('1');
    ShowLevel1.setLabelFor(ShowLevel1Values);
    ShowLevel2.setMaximumSize(new Dimension(120, 88));
    ShowLevel2.setMinimumSize(new Dimension(36, 21));
    ShowLevel2.setPreferredSize(new Dimension(120, 21));
    ShowLevel2.setRequestFocusEnabled(false);
    ShowLevel2.setHorizontalAlignment(SwingConstants.TRAILING);
    ShowLevel2.setText(RES.s("Level2"));
    ShowLevel2.setDisplayedMnemonic('2');
    ShowLevel2.setLabelFor(ShowLevel2Values);
    ShowLevel3.setMaximumSize(new Dimension(120, 88));
    ShowLevel3.setMinimumSize(new Dimension(36, 21));
    ShowLevel3.setPreferredSize(new Dimension(120, 21));
    ShowLevel3.setRequestFocusEnabled(false);
    ShowLevel3.setHorizontalAlignment(SwingConstants.TRAILING);
    ShowLevel3.setText(RES.s("Level3"));
    ShowLevel3.setDisplayedMnemonic('3');
    ShowLevel3.setLabelFor(ShowLevel3Values);
    ShowAdminRights.setText(RES.s("Administrator"));
    ShowAdminRights.setMnemonic('M');
    jLabel9.setMaximumSize(new Dimension(120, 90));
    jLabel9.setMinimumSize(new Dimension(48, 90));
    jLabel9.setPreferredSize(new Dimension(100, 90));
    jLabel9.setRequestFocusEnabled(false);
    jLabel9.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel9.setText(RES.s("Courses"));
    jLabel9.setDisplayedMnemonic('C');
    jLabel9.setLabelFor(ShowCourses);
    jPanel19.setLayout(gridBagLayout5);
    jScrollPane1.setMinimumSize(new Dimension(300, 90));
    jScrollPane1.setPreferredSize(new Dimension(300, 90));
    jScrollPane1.setRequestFocusEnabled(false);
    jScrollPane1.setToolTipText("");
    jPanel19.setMinimumSize(new Dimension(250, 55));
    jPanel19.setPreferredSize(new Dimension(310, 0));
    jPanel19.setToolTipText("");
    jPanel18.setMinimumSize(new Dimension(100, 55));
    jPanel18.setPreferredSize(new Dimension(100, 293));
    jPanel18.setRequestFocusEnabled(false);
    jPanel18.setToolTipText("");
    jPanel1.setMinimumSize(new Dimension(400, 55));
    jPanel1.setPreferredSize(new Dimension(400, 0));
    jPanel1.setToolTipText("");
    ShowLoginID.setMinimumSize(new Dimension(250, 21));
    ShowLoginID.setPreferredSize(new Dimension(250, 21));
    ShowLoginID.addKeyListener(this);
    ShowPassword.setMinimumSize(new Dimension(250, 21));
    ShowPassword.setPreferredSize(new Dimension(250, 21));
    ShowPassword.addKeyListener(this);
    ShowFullname.setMinimumSize(new Dimension(250, 21));
    ShowFullname.setPreferredSize(new Dimension(250, 21));
    ShowFullname.addKeyListener(this);
    ShowLevel1Values.addKeyListener(this);
    ShowLevel2Values.addKeyListener(this);
    ShowLevel3Values.addKeyListener(this);
    ShowAdminRights.addKeyListener(this);
    // Adding the key listener here needs ShowCourses to exist already. Only init creates it before
    // calling jbInit.
    ShowCourses.addKeyListener(this);
    // A 3-pixel-wide empty label placed in label row 7 keeps the label column lined up with the
    // administrator check box.
    jLabel8.setMaximumSize(new Dimension(3, 25));
    jLabel8.setMinimumSize(new Dimension(3, 25));
    jLabel8.setPreferredSize(new Dimension(3, 25));
    this.getContentPane().add(jPanel1,
                              new GridBagConstraints(0, 1, 1, 8, 1.0, 1.0
                                                     ,GridBagConstraints.CENTER,
                                                     GridBagConstraints.BOTH,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));
    jPanel1.add(jPanel18, new GridBagConstraints(0, 0, 1, 8, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    jPanel18.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel18.add(jLabel3, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel18.add(jLabel4, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel18.add(ShowLevel1, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel18.add(ShowLevel2, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel18.add(ShowLevel3, new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel18.add(jLabel8, new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 5), 0, 0));
    // The button bar holds Add in grid column 0, Exit in column 1 and Help in column 2. Only Add's
    // cell takes extra width, so all three sit to the right.
    jPanel12.add(AddButton, null);
    jPanel2.add(jPanel12,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                       ,GridBagConstraints.EAST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    jPanel2.add(jPanel14,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                                       ,GridBagConstraints.EAST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    jPanel14.add(HelpButton, null);
    this.getContentPane().add(jPanel2,
                              new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 5, 0), 0, 0));
    jPanel2.add(jPanel16,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                       ,GridBagConstraints.EAST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    jPanel16.add(ExitButton, null);
    // The Courses label is given a 90-pixel height so that it matches the 90-pixel course scroll
    // pane in row 8.
    jPanel18.add(jLabel9, new GridBagConstraints(0, 8, 1, 1, 1.0, 1.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel1.add(jPanel19, new GridBagConstraints(1, 0, 1, 8, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    jPanel19.add(ShowLoginID, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel19.add(ShowPassword, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0
    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
    new Insets(3, 5, 3, 5), 0, 0));
    jPanel19.add(ShowFullname, new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel19.add(ShowLevel1Values, new GridBagConstraints(0, 4, 1, 1, 0.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel19.add(ShowLevel2Values, new GridBagConstraints(0, 5, 1, 1, 0.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel19.add(ShowLevel3Values, new GridBagConstraints(0, 6, 1, 1, 0.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel19.add(ShowAdminRights, new GridBagConstraints(0, 7, 1, 1, 0.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(3, 5, 3, 5), 0, 0));
    jPanel19.add(jScrollPane1, new GridBagConstraints(0, 8, 1, 1, 0.0, 1.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 5), 0, 0));
    jScrollPane1.getViewport().add(ShowCourses, null);
    // The five help lines are added in reading order (jLabel12, 11, 10, 7, 6) to a vertical flow
    // panel above the form.
    if(showHelpText)
    {
      jLabel6.setToolTipText("");
      jLabel6.setText(RES.s("        of this panel to obtain more information."));
      jLabel7.setText(RES.s("    You can press the 'Help' button in the bottom right corner"));
      jLabel10.setText(RES.s("    You need to create a login name that you can easily remember."));
      jLabel11.setText(RES.s("        enter a login name."));
      jLabel12.setText(RES.s("    Every time you start the Typequick program it will want you to"));
      HelpText.setLayout(verticalFlowLayout1);
      HelpText.add(jLabel12, null);
      HelpText.add(jLabel11, null);
      HelpText.add(jLabel10, null);
      HelpText.add(jLabel7, null);
      HelpText.add(jLabel6, null);
      this.getContentPane().add(HelpText,
                                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
              ,GridBagConstraints.WEST, GridBagConstraints.BOTH,
              new Insets(0, 0, 0, 0), 0, 0));
    }
  }

  /**
   * Hides the dialog first, then passes it to an EndDlg thread. StudentAdded and LoginID keep
   * whatever the last add left in them.
   */
  void ExitButton_actionPerformed(ActionEvent e)
  {
    setVisible(false);
    Thread t = new EndDlg(this);
    t.start();
  }

    /**
     * Validates the form, then builds every insert for the new account and sends them in one
     * batch. On any failure it shows an error and returns, leaving the dialog open and the fields
     * as typed. The checks run in order: Unicode, empty fields, the reserved name, apostrophes,
     * then an existing login.
     */
    void AddButton_actionPerformed(ActionEvent ee)
  {
    boolean unicodeOK=false;
    String sPassword;
    String sFullUserName;
    String sLoginID = ShowLoginID.getText().trim();
    sPassword = new String(ShowPassword.getPassword());
    sPassword = sPassword.trim();
    sFullUserName = ShowFullname.getText().trim();
    // Only the login ID and full name are checked. The password isn't passed to CheckUnicode.
    unicodeOK = CheckUnicode.CheckString(sLoginID);
    unicodeOK &= CheckUnicode.CheckString(sFullUserName);
    if(unicodeOK == false)
    {
      TQOptionPane.showError(RES.s("Unicode Characters are not valid."), RES.s("TQAdmin"));
      return;
    }
    // In administrator mode the flag tracks only the latest attempt, so a failed add after an
    // earlier success reads false. A student's flag is not reset.
    if (!isStudent)
      StudentAdded = false;
    if (sLoginID.length() == 0 ||
       ((requirePassword?sPassword.length() == 0:false) == true) ||
        sFullUserName.length() == 0)
    {
      TQOptionPane.showError(RES.s("All edit fields must contain text."), RES.s("TQAdmin"));
      return;
    }
    // 'default' is the login whose CourseVisibility rows hold the default flags read in init, so
    // no account may take that name. The check ignores case because login IDs are stored
    // upper-cased.
    if (sLoginID.compareToIgnoreCase("default") == 0)
    {
      TQOptionPane.showError(RES.s("This name is reserved and can't be used as a login name."), RES.s("TQAdmin"));
      return;
    }
    // The login ID is placed into SQL string literals without going through addQuotes, so
    // apostrophes are rejected instead.
    if (sLoginID.indexOf('\'') >= 0)
    {
      TQOptionPane.showError(RES.s("Single quote characters (apostrophes) are not allowed in login names."), RES.s("TQAdmin"));
      return;
    }
    // we need to ensure that the sLoginID is not already being used
    // if it is we show an error and return to the edit box
    ArrayList Results      = new ArrayList(5);
    ArrayList ColumnNames   = new ArrayList(5);
    ArrayList ErrorStrings = new ArrayList ();
    ArrayList SQLStrings = new ArrayList();       // a list of strings that will be set to sql server
    ArrayList RetCodes;                           // the results of those statements
    StringBuffer e = new StringBuffer (500);       // error buffer
    String dateOut; // final formatted date string
    long res;
    int i;

    // Login IDs are stored upper-cased, so the lookup upper-cases the input too. "ann" and "Ann"
    // both look up "ANN".
    String s = new StringBuffer("Select LoginID from TQAccounts where LoginID='").append(sLoginID.toUpperCase()).append("'").toString();
    res = TQServer.SQLStatement(s, Results, ColumnNames, e);
    if (res > 0)
    {
      // the sLoginID entered is already being used
      TQOptionPane.showError(RES.s("Login name '") + sLoginID + RES.s("' is already in use.\nPlease use a different name.\n"), RES.s("TQAdmin"));
      return;
    }

    DateUtility du = new DateUtility();
    dateOut = DateUtility.Format(du.Today());

    ManagePassword PasswordInstance = new ManagePassword();
    // With no password required, the password becomes the lower-cased login ID: login "Ann" is
    // stored as ID "ANN" with password "ann". The encoded form then has its apostrophes doubled
    // for the SQL literal.
    sPassword = requirePassword ? sPassword : sLoginID.toLowerCase();
    String sEncodedPassword = addQuotes(PasswordInstance.Encode(sPassword));

    // we use this to create a list of strings to be passed to multisqlstatement
    // the first of these strings is for adding an entry to the accounts table.
    // (assuming it is available)
      switch (NumberOfLevels)
      {
        case 0:
          s = new StringBuffer("Insert into TQAccounts (LoginID,Password,FullName,StartDate,AdminFlag,LastProductUsed) values ('").append(sLoginID.toUpperCase()).
                  append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).
                  append("', '").append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").
                  append("', '").append("NONE')").toString();
          break;
        case 1:
          if(((String)ShowLevel1Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
          {
            s = new StringBuffer("Insert into TQAccounts (LoginID,Password,FullName,Level1,StartDate,AdminFlag,LastProductUsed) values ('").append(sLoginID.toUpperCase()).
                  append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).
                  append("', '").append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").
                  append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").
                  append("', '").append("NONE')").toString();
          }
          else
          {
            s = new StringBuffer("Insert into TQAccounts (LoginID,Password,FullName,StartDate,AdminFlag,LastProductUsed) values ('").append(sLoginID.toUpperCase()).
                  append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).
                  append("', '").append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").
                  append("', '").append("NONE')").toString();
          }
          break;
        case 2:
          if(((String)ShowLevel2Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
          {
            s = new StringBuffer("Insert into TQAccounts (LoginID,Password,FullName,Level1,Level2,StartDate,AdminFlag,LastProductUsed) values ('").append(sLoginID.toUpperCase()).
                  append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).
                  append("', '").append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").
                  append(addQuotes((String)ShowLevel2Values.getSelectedItem())).append("', '").
                  append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").
                  append("', '").append("NONE')").toString();
          }
          else if(((String)ShowLevel1Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
          {
            s = new StringBuffer("Insert into TQAccounts (LoginID,Password,FullName,Level1,StartDate,AdminFlag,LastProductUsed) values ('").append(sLoginID.toUpperCase()).
                  append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).
                  append("', '").append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").
                  append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").
                  append("', '").append("NONE')").toString();
          }
          else
          {
            s = new StringBuffer("Insert into TQAccounts (LoginID,Password,FullName,StartDate,AdminFlag,LastProductUsed) values ('").append(sLoginID.toUpperCase()).
                  append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).
                  append("', '").append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").
                  append("', '").append("NONE')").toString();
          }
          break;
        case 3:
          if(((String)ShowLevel3Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
          {
            s = new StringBuffer("Insert into TQAccounts (LoginID,Password,FullName,Level1,Level2,Level3,StartDate,AdminFlag,LastProductUsed) values ('").append(sLoginID.toUpperCase()).
                  append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).
                  append("', '").append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").
                  append(addQuotes((String)ShowLevel2Values.getSelectedItem())).append("', '").
                  append(addQuotes((String)ShowLevel3Values.getSelectedItem())).append("', '").
                  append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").
                  append("', '").append("NONE')").toString();
          }
          else if(((String)ShowLevel2Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
          {
            s = new StringBuffer("Insert into TQAccounts (LoginID,Password,FullName,Level1,Level2,StartDate,AdminFlag,LastProductUsed) values ('").append(sLoginID.toUpperCase()).
                  append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).
                  append("', '").append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").
                  append(addQuotes((String)ShowLevel2Values.getSelectedItem())).append("', '").
                  append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").
                  append("', '").append("NONE')").toString();
          }
          else if(((String)ShowLevel1Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
          {
            s = new StringBuffer("Insert into TQAccounts (LoginID,Password,FullName,Level1,StartDate,AdminFlag,LastProductUsed) values ('").append(sLoginID.toUpperCase()).
                  append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).
                  append("', '").append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").
                  append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").
                  append("', '").append("NONE')").toString();
          }
          else
          {
            s = new StringBuffer("Insert into TQAccounts (LoginID,Password,FullName,StartDate,AdminFlag,LastProductUsed) values ('").append(sLoginID.toUpperCase()).
                  append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).
                  append("', '").append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").
                  append("', '").append("NONE')").toString();
          }
          break;
      }

      // The accounts insert goes first in the batch, so it is always the first return code checked
      // below.
      SQLStrings.add(s);

      // Adds one summary row per course, in a table named from the product and course codes with a
      // "Summary" suffix. The level-column choice is the same as for the accounts row, but there
      // is no LastProductUsed column.
      for(i = 0; i < TabCount; i++)
      {
        switch (NumberOfLevels)
        {
          case 0:
            s = new StringBuffer("Insert into ").append(ProductCode[i]).append(CourseCode[i]).append("Summary ").
                    append("(LoginID,Password,FullName,StartDate,AdminFlag) ").
                    append("values ('").append(sLoginID.toUpperCase()).
                    append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).append("', '").
                    append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").append("')").toString();
            break;
          case 1:
            if (((String) ShowLevel1Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
            {
              s = new StringBuffer("Insert into ").append(ProductCode[i]).append(CourseCode[i]).
                      append("Summary ").
                      append("(LoginID,Password,FullName,Level1,StartDate,AdminFlag) ").append("values ('").append(sLoginID.toUpperCase()).append("', '").
                      append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).append("', '").
                      append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").
                      append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").append("')").toString();
            }
            else
            {
              s = new StringBuffer("Insert into ").append(ProductCode[i]).append(CourseCode[i]).
                      append("Summary ").
                      append("(LoginID,Password,FullName,StartDate,AdminFlag) ").
                      append("values ('").append(sLoginID.toUpperCase()).
                      append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).append("', '").
                      append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").append("')").toString();
            }
            break;
          case 2:
            if (((String) ShowLevel2Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
            {
              s = new StringBuffer("Insert into ").append(ProductCode[i]).append(CourseCode[i]).
                      append("Summary ").
                      append("(LoginID,Password,FullName,Level1,Level2,StartDate,AdminFlag) ").
                      append("values ('").append(sLoginID.toUpperCase()).
                      append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).append("', '").
                      append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").append(addQuotes((String)ShowLevel2Values.getSelectedItem())).append("', '").
                      append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").append("')").toString();
            }
            else  if (((String) ShowLevel1Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
            {
              s = new StringBuffer("Insert into ").append(ProductCode[i]).append(CourseCode[i]).
                      append("Summary ").
                      append("(LoginID,Password,FullName,Level1,StartDate,AdminFlag) ").
                      append("values ('").append(sLoginID.toUpperCase()).
                      append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).append("', '").
                      append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").append("')").toString();
            }
            else
            {
              s = new StringBuffer("Insert into ").append(ProductCode[i]).append(CourseCode[i]).
                      append("Summary ").
                      append("(LoginID,Password,FullName,StartDate,AdminFlag) ").
                      append("values ('").append(sLoginID.toUpperCase()).
                      append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).append("', '").
                      append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").append("')").toString();
            }
            break;
          case 3:
            if (((String) ShowLevel3Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
            {
              s = new StringBuffer("Insert into ").append(ProductCode[i]).append(CourseCode[i]).
                      append("Summary ").
                      append("(LoginID,Password,FullName,Level1,Level2,Level3,StartDate,AdminFlag) ").
                      append("values ('").append(sLoginID.toUpperCase()).
                      append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).append("', '").
                      append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").append(addQuotes((String)ShowLevel2Values.getSelectedItem())).append("', '").
                      append(addQuotes((String)ShowLevel3Values.getSelectedItem())).append("', '").append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").append("')").toString();
            }
            else if (((String) ShowLevel2Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
            {
              s = new StringBuffer("Insert into ").append(ProductCode[i]).append(CourseCode[i]).
                      append("Summary ").
                      append("(LoginID,Password,FullName,Level1,Level2,StartDate,AdminFlag) ").
                      append("values ('").append(sLoginID.toUpperCase()).
                      append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).append("', '").
                      append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").append(addQuotes((String)ShowLevel2Values.getSelectedItem())).append("', '").
                      append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").append("')").toString();
            }
            else if (((String) ShowLevel1Values.getSelectedItem()).compareTo(RES.s("(none)")) != 0)
            {
              s = new StringBuffer("Insert into ").append(ProductCode[i]).append(CourseCode[i]).
                      append("Summary ").
                      append("(LoginID,Password,FullName,Level1,StartDate,AdminFlag) ").
                      append("values ('").append(sLoginID.toUpperCase()).
                      append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).append("', '").
                      append(addQuotes((String)ShowLevel1Values.getSelectedItem())).append("', '").append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").append("')").toString();
            }
            else
            {
              s = new StringBuffer("Insert into ").append(ProductCode[i]).append(CourseCode[i]).
                      append("Summary ").
                      append("(LoginID,Password,FullName,StartDate,AdminFlag) ").
                      append("values ('").append(sLoginID.toUpperCase()).
                      append("', '").append(sEncodedPassword).append("', '").append(addQuotes(sFullUserName)).append("', '").
                      append(dateOut).append("', '").append(ShowAdminRights.isSelected()?"1":"0").append("')").toString();
            }
            break;
        }

        SQLStrings.add(s);
      }

      // A visibility row is written only for courses where the ticked value differs from the
      // 'default' login's flag. For example, a course visible by default that the administrator
      // unticks gets a row with Flag '0'. Courses left at their default get no row.
      if (!isStudent)
      {
        for (i = 0; i < TabCount; i++)
        {
          if (DefaultVisibilityData[i].booleanValue() != CourseVisibilityData[i].booleanValue())
          {
            s = new StringBuffer("Insert into ").append(ProductCode[i]).append(CourseCode[i]).append("CourseVisibility").toString();
            s += " (LoginID, Flag) values ('";
            s += sLoginID.toUpperCase();
            s += "', '";
            s += (CourseVisibilityData[i].booleanValue()) ? "1" : "0";
            s += "')";
            SQLStrings.add(s);
          }
        }
      }

      // Records that a student has now been added. From then on the query in init finds a row, and
      // the help panel is no longer shown.
      if(showHelpText)
      {
        s = "Insert into TQServerProperties (PropertyName, PropertyValue) values ('StudentAdded', 'true')";
        SQLStrings.add(s);
      }

      // Runs the whole list in order and returns one Integer code per statement. Results and
      // ColumnNames are reused from the duplicate check as output holders.
      RetCodes = TQServer.MultiSQLStatement(SQLStrings, Results, ColumnNames, ErrorStrings);
      for(i = 0; i < RetCodes.size(); i++)
      {
        // Only the first negative code is reported and logged. The method then returns without
        // setting the result fields, and the form keeps its contents so the user can retry.
        if(((Integer)RetCodes.get(i)).intValue() < 0)
        {
          // report the first failed statement and stop
          TQOptionPane.showError(RES.s("Unable to update tables:\n") + SQLStrings.get(i) + "\n(" + ErrorStrings.get(i).toString() + ")", RES.s("TQAdmin"));
          TQDebug.TQLogger.severe((String)SQLStrings.get(i));
          TQDebug.TQLogger.severe(ErrorStrings.get(i).toString());
          return;
        }
      }

      // if we get here then all SQLStatement passed so we can set the LoginID to the one just entered
      StudentAdded = true;
      // The stored login is upper-cased to match the inserted row. The password is kept in plain
      // form, not encoded.
      LoginID = sLoginID.toUpperCase(); // set login name in this class
      Password = sPassword;
      // An administrator stays in the dialog to add another student, so only the text fields and
      // the administrator box are cleared. Level selections and course ticks carry over to the
      // next add. A student's dialog closes the same way the Exit button closes it.
      if (!isStudent)
      {
        ShowLoginID.setText("");
        ShowPassword.setText("");
        ShowFullname.setText("");
        ShowAdminRights.setSelected(false);
      }
      else
      {
        setVisible(false);
        Thread t = new EndDlg(this);
        t.start();
      }
  }

  void HelpButton_actionPerformed(ActionEvent e)
  {
    // Opens help on a separate DoHelp thread, passing this dialog and that help id.
    DoHelp dh = new DoHelp(this, "addsinglestudent1");
    dh.start();
  }

  public void actionPerformed(ActionEvent e)
  {

  }

  /*
     Function: addQuotes
     Input: String text
     Output: String quote.toString()
     Explanation: addQuotes adds 2 single quotes instead of single quotes
  */
  public static String addQuotes(String text)
  {
    // Doubles every single quote so the text can sit inside an SQL string literal. After an insert
    // at i, the index is stepped past the new quote, and the loop's own increment then skips the
    // original one. For example, "O'Neil" becomes "O''Neil", and "''" becomes "''''".
    StringBuffer quote = new StringBuffer(text);

    for(int i=0;i<quote.length();i++)
      if(String.valueOf(quote.charAt(i)).equals("'"))
      {
        quote.insert(i,"'");
        if(i<quote.length())
          i++;
      }

    return quote.toString();
  }

}
