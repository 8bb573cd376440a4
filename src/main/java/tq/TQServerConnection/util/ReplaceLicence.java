/*
 * Runs a three-page licence replacement wizard on a CardLayout: Wiz1 picks automatic or manual
 * mode, Wiz2 lets the user type replacements into a table, and Wiz3 starts a DoUpdate thread that
 * queries a web address read from tq.properties and parses the reply. Both paths write results
 * into the caller's OutputList, index for index with InputList, after init blanks it. CurrPanel
 * tracks the visible page so Enter runs that page's main action, and SelectedAction holds the mode
 * used by Next. Each exit path hides the dialog and starts an EndDlg thread.
 */
package tq.TQServerConnection.util;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.font.FontRenderContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import tq.TQServerConnection.Dialogs.HTTPProxyDialog;
import tq.utils.EndDlg;
import tq.utils.Licence;
import tq.utils.RES;
import tq.utils.TQOptionPane;

/**
 * Wizard dialog allowing the user to replace old Licences, either automatically
 * through a web site or by entering the replacements by hand.
 * 
 */

public class ReplaceLicence extends JDialog implements KeyListener {
  
  private Font NewFont;
  private int FontForeColour,FontBackColour;
  private boolean FontOpaque;
  
  private String VolatileDataFolder; 		// Repertoire (ou URL) des fichiers modifiables

  private Component m_ParentComponent;

  /**
   * Set by DoCleanUp when an automatic run ends through it, successful or not; once true, pressing
   * UpdateButton3 closes the wizard instead of starting another query.
   */
  boolean update_done = false;

  ReplaceLicence Me = this;
  /**
   * Name of the card on show; keyTyped compares it against the card names given in jbInit, so the
   * strings must match exactly.
   */
  String CurrPanel = "";
  /**
   * Starts at 3 in init to agree with DoAuto being preselected; any value other than 2 or 3 makes
   * Next do nothing.
   */
  int SelectedAction = 0;		// 2 = manual - 3 = auto
  
  InputStreamReader inp;

  /**
   * Both arrays belong to the caller; OutputList must be at least as long as InputList, since init
   * blanks OutputList over InputList's length.
   */
  String InputList[],OutputList[];        // Listes d'entrees et des sorties
  
  /**
   * Order matters: LicenceTableModel treats column 0 as the old licence and column 1 as the
   * editable replacement.
   */
  String ListColumnNames[] = 
    {RES.s("Old Licence"),
     RES.s("Replacement")};
  
  /**
   * Created with the field initialisers, before init assigns the arrays; the model reads them
   * through the dialog at call time, so it sees whatever arrays init stores.
   */
  AbstractTableModel atmList = 
    new LicenceTableModel(this);

  JPanel MainPanel = new JPanel();
  CardLayout OverlaysLM = new CardLayout();

  JPanel Wiz1 = new JPanel();
  JPanel Content1 = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JPanel Buttons1 = new JPanel();
  JButton PrevButton1 = new JButton();
  JButton NextButton1 = new JButton();
  JButton CancelButton1 = new JButton();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  JPanel jPanel1 = new JPanel();
  JTextArea jTextArea1 = new JTextArea();
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  JPanel jPanel7 = new JPanel();
  JPanel jPanel4 = new JPanel();
  JPanel jPanel3 = new JPanel();
  JTextArea ManualText = new JTextArea();
  JTextArea AutoText = new JTextArea();
  GridBagLayout gridBagLayout4 = new GridBagLayout();
  JPanel jPanel6 = new JPanel();
  JPanel jPanel2 = new JPanel();
  GridBagLayout gridBagLayout5 = new GridBagLayout();
  Border border1, border2, border3;
  JPanel Wiz3 = new JPanel();
  JPanel jPanel5 = new JPanel();
  JPanel jPanel10 = new JPanel();
  JRadioButton DoAuto = new JRadioButton();
  JRadioButton DoManual = new JRadioButton();
  GridBagLayout gridBagLayout8 = new GridBagLayout();
  Border border4;
  JPanel jPanel11 = new JPanel();
  JPanel jPanel12 = new JPanel();
  JButton CancelButton3 = new JButton();
  GridBagLayout gridBagLayout9 = new GridBagLayout();
  JButton PrevButton3 = new JButton();
  JPanel Buttons3 = new JPanel();
  JButton UpdateButton3 = new JButton();
  GridBagLayout gridBagLayout10 = new GridBagLayout();
  JTextArea jTextArea2 = new JTextArea();
  JScrollPane jScrollPane2 = new JScrollPane();
  Border border5;
  TitledBorder titledBorder1;
  Border border6;
  TitledBorder titledBorder2;
  JTextPane ProgressReport = new JTextPane();
  GridBagLayout gridBagLayout7 = new GridBagLayout();
  GridBagLayout gridBagLayout6 = new GridBagLayout();
  JButton UpdateButton2 = new JButton();
  JPanel Wiz2 = new JPanel();
  JButton PrevButton2 = new JButton();
  JPanel jPanel9 = new JPanel();
  JPanel jPanel8 = new JPanel();
  JButton CancelButton2 = new JButton();
  JPanel Buttons2 = new JPanel();
  JTextArea jTextArea4 = new JTextArea();
  JScrollPane jScrollPane1 = new JScrollPane();
  JTable LicenceTable;
  JButton HelpButton1 = new JButton();
  JButton HelpButton2 = new JButton();
  JButton HelpButton3 = new JButton();

  /**
   * Enter on any component that registered this listener runs the primary action of the visible
   * page: Next on Wiz1, Update on Wiz2, Get Replacements on Wiz3. The call goes straight to the
   * handler, whether or not the matching button is enabled.
   */
  public void keyTyped(KeyEvent e) {
    char c = e.getKeyChar();
    if (c == '\n') {
      if (CurrPanel.compareTo("Wiz1") == 0) {
	this.NextButton1_actionPerformed(new ActionEvent(NextButton1, 0, ""));
      } else {
	if (CurrPanel.compareTo("Wiz2") == 0) {
	  this.UpdateButton2_actionPerformed(new ActionEvent(UpdateButton2, 0, ""));
	} else {
	  if (CurrPanel.compareTo("Wiz3") == 0) {
	    this.UpdateButton3_actionPerformed(new ActionEvent(UpdateButton3, 0, ""));
	  }
	}
      }
    }
  }

  public void keyPressed(KeyEvent e) {
  }

  /**
   * Esc is checked on release and always routes to the first page's cancel handler; every cancel
   * handler runs the same hide-and-EndDlg sequence, so this ends the wizard from any page.
   */
  public void keyReleased(KeyEvent e) {
    char c = e.getKeyChar();
    if (27 == c) { // Appui sur 'Esc' : annuler l'assistant.
      this.CancelButton1_actionPerformed(new ActionEvent(CancelButton1, 0, ""));
    }
  }

  /**
   * Switches the card and CurrPanel together; keyTyped relies on both agreeing.
   */
  private void AutomaticReplacement() {
    OverlaysLM.show(MainPanel, "Wiz3");
    CurrPanel = "Wiz3";
  }

  private void ManualReplacement() {
    OverlaysLM.show(MainPanel, "Wiz2");
    CurrPanel = "Wiz2";
  }

  /**
   * Stores the caller's arrays, blanks every OutputList slot up to InputList.length, creates the
   * table on the shared model, runs jbInit, then shows Wiz1. Exceptions from jbInit are only
   * printed, so a layout failure still leads on to showing Wiz1.
   */
  private void init(Component fp_ParentComponent, boolean b, String InList[], String OutList[], String fpVolatileDataFolder) {
    this.m_ParentComponent = fp_ParentComponent;
    this.VolatileDataFolder = fpVolatileDataFolder;
    this.InputList = InList;
    this.OutputList = OutList;
    // OutList must have at least as many slots as InList, otherwise this loop throws
    // ArrayIndexOutOfBoundsException before anything is shown.
    for (int i=0; i<this.InputList.length; i++) {
      this.OutputList[i] = "";
    }
    this.LicenceTable = new JTable(this.atmList);
    
    // Styling happens only when NewFont is non-null; the header takes the same font as the cells.
    if (NewFont != null) {
      this.LicenceTable.setFont(NewFont);
      this.LicenceTable.getTableHeader().setFont(NewFont);
      
      this.LicenceTable.setForeground(new Color(FontForeColour));
      this.LicenceTable.setBackground(new Color(FontBackColour));
      this.LicenceTable.setOpaque(FontOpaque);
      
      // Row height is the font's line height truncated to an int plus 6 pixels, for example a
      // 15.6-pixel line gives 15 + 6 = 21.
      this.LicenceTable.setRowHeight(new Float(NewFont.getLineMetrics("A", new FontRenderContext(NewFont.getTransform(), true, false)).getHeight()).intValue() + 6);
    }
    
    this.jScrollPane1.getViewport().add(LicenceTable, null);
    try {
      jbInit();
    } catch(Exception e) {
      e.printStackTrace();
    }
    // Showing Wiz1 needs the cards that jbInit adds, so it must come after jbInit; Previous stays
    // disabled because Wiz1 is the first page.
    OverlaysLM.show(MainPanel, "Wiz1");
    CurrPanel = "Wiz1";
    PrevButton1.setEnabled(false);
    SelectedAction = 3;
  }

  /**
   * b is the modality handed to JDialog; the owner frame is also kept as m_ParentComponent.
   */
  public ReplaceLicence(Frame f, boolean b, String InList[], String OutList[], String fpVolatileDataFolder) {
    super(f,b);
    init(f,b,InList,OutList,fpVolatileDataFolder);
  }

  public ReplaceLicence(JDialog d, boolean b, String InList[],String OutList[], String fpVolatileDataFolder) {
    super(d,b);
    init(d,b,InList,OutList,fpVolatileDataFolder);
  }

  /**
   * Opens the wizard modally with two sample licences and the current directory as the data
   * folder, so the automatic path reads ./tq.properties.
   */
  public static void main(String[] args) {
    String TestList[] = {"112233445566", "334455667788"};
    String NewList[] = {"", ""};
    Frame f = new Frame();
    ReplaceLicence ReplaceLicenceApplication = new ReplaceLicence(f,true,TestList,NewList,".");
    ReplaceLicenceApplication.pack();
    ReplaceLicenceApplication.show();    
  }

  /**
   * Configures every component and assembles the three cards; the names given to MainPanel.add
   * ('Wiz1', 'Wiz2', 'Wiz3') are the keys later passed to OverlaysLM.show and stored in CurrPanel.
   */
  private void jbInit() throws Exception {
    border1 = BorderFactory.createEtchedBorder(new Color(255, 255, 235),new Color(135, 133, 115));
    border2 = BorderFactory.createEtchedBorder(new Color(255, 255, 235),new Color(135, 133, 115));
    border3 = BorderFactory.createEtchedBorder(new Color(255, 255, 235),new Color(135, 133, 115));
    border4 = BorderFactory.createEmptyBorder();
    border5 = BorderFactory.createEtchedBorder(new Color(255, 255, 235),new Color(135, 133, 115));
    titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(new Color(255, 255, 235),new Color(135, 133, 115)),"");
    border6 = BorderFactory.createEtchedBorder(new Color(255, 255, 235),new Color(135, 133, 115));
    titledBorder2 = new TitledBorder(border6,RES.s("Progress Report"));
    jTextArea1.setBackground(SystemColor.control);
    jTextArea1.setMinimumSize(new Dimension(350, 17));
    jTextArea1.setPreferredSize(new Dimension(350, 48));
    jTextArea1.setEditable(false);
    jTextArea1.setSelectedTextColor(Color.black);
    jTextArea1.setText(RES.s("Choose the method you want to use to replace the Licence(s) in the ") +
                       RES.s("current database :"));
    jTextArea1.setLineWrap(true);
    jTextArea1.setRows(2);
    jTextArea1.setWrapStyleWord(true);
    MainPanel.setLayout(OverlaysLM);
    Wiz1.setLayout(gridBagLayout1);
    PrevButton1.setPreferredSize(new Dimension(70, 27));
    PrevButton1.setText("< " + RES.s("Previous"));
    // Each focusable control registers this dialog as its key listener so Enter and Esc work
    // wherever focus sits.
    PrevButton1.addKeyListener(this);
    PrevButton1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
	PrevButton1_actionPerformed(e);
      }
    });
    NextButton1.setPreferredSize(new Dimension(70, 27));
    NextButton1.setText(RES.s("Next") + " >");
    NextButton1.addKeyListener(this);
    NextButton1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        NextButton1_actionPerformed(e);
      }
    });
    CancelButton1.setPreferredSize(new Dimension(70, 27));
    CancelButton1.setText(RES.s("Cancel"));
    CancelButton1.addKeyListener(this);
    CancelButton1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        CancelButton1_actionPerformed(e);
      }
    });
    Buttons1.setLayout(gridBagLayout2);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setTitle(RES.s("Licence Replacement Wizard"));
    Content1.setLayout(gridBagLayout3);
    jPanel3.setLayout(gridBagLayout4);
    ManualText.setBackground(SystemColor.control);
    ManualText.setBorder(border2);
    ManualText.setMinimumSize(new Dimension(100, 17));
    ManualText.setPreferredSize(new Dimension(300, 178));
    ManualText.setVerifyInputWhenFocusTarget(false);
    ManualText.setEditable(false);
    ManualText.setMargin(new Insets(2, 2, 2, 2));
    ManualText.setText(RES.s("Enter the replacement Licences by hand after getting them via browser ") +
                       RES.s("or phone."));
    ManualText.setLineWrap(true);
    ManualText.setRows(2);
    ManualText.setWrapStyleWord(true);
    // Focusing a description text selects its radio button, so clicking the text acts like
    // choosing that option.
    ManualText.addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusGained(FocusEvent e) {
        ManualText_focusGained(e);
      }
    });
    AutoText.setBackground(SystemColor.control);
    AutoText.setBorder(border1);
    AutoText.setPreferredSize(new Dimension(300, 48));
    AutoText.setVerifyInputWhenFocusTarget(false);
    AutoText.setEditable(false);
    AutoText.setMargin(new Insets(2, 2, 2, 2));
    AutoText.setText(RES.s("Automatic update (your machine must be connected to the Internet)"));
    AutoText.setLineWrap(true);
    AutoText.setRows(2);
    AutoText.setWrapStyleWord(true);
    AutoText.addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusGained(FocusEvent e) {
        AutoText_focusGained(e);
      }
    });
    jPanel2.setLayout(gridBagLayout8);
    jPanel7.setLayout(gridBagLayout5);
    jPanel6.setMinimumSize(new Dimension(210, 48));
    jPanel6.setPreferredSize(new Dimension(370, 66));
    jPanel4.setPreferredSize(new Dimension(370, 200));
    jPanel1.setMinimumSize(new Dimension(210, 27));
    jPanel1.setPreferredSize(new Dimension(360, 40));
    DoAuto.setToolTipText("");
    DoAuto.setHorizontalAlignment(SwingConstants.RIGHT);
    // Preselected to agree with SelectedAction = 3 set at the end of init.
    DoAuto.setSelected(true);
    DoAuto.addKeyListener(this);
    DoAuto.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DoAuto_actionPerformed(e);
      }
    });
    DoManual.setHorizontalAlignment(SwingConstants.RIGHT);
    DoManual.addKeyListener(this);
    DoManual.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DoManual_actionPerformed(e);
      }
    });
    MainPanel.setPreferredSize(new Dimension(550, 350));
    Wiz1.setMinimumSize(new Dimension(265, 157));
    Wiz1.setPreferredSize(new Dimension(550, 350));
    Wiz3.setPreferredSize(new Dimension(550, 350));
    Wiz3.setLayout(gridBagLayout10);
    Content1.setPreferredSize(new Dimension(400, 310));
    jPanel7.setPreferredSize(new Dimension(400, 266));
    jPanel3.setPreferredSize(new Dimension(370, 266));
    Buttons1.setPreferredSize(new Dimension(300, 37));
    jPanel2.setPreferredSize(new Dimension(21, 266));
    CancelButton3.setText(RES.s("Cancel"));
    CancelButton3.setPreferredSize(new Dimension(70, 27));
    CancelButton3.setMinimumSize(new Dimension(60, 27));
    CancelButton3.addKeyListener(this);
    CancelButton3.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        CancelButton3_actionPerformed(e);
      }
    });
    PrevButton3.setText("< " + RES.s("Previous"));
    PrevButton3.setPreferredSize(new Dimension(70, 27));
    PrevButton3.setMinimumSize(new Dimension(60, 27));
    PrevButton3.addKeyListener(this);
    PrevButton3.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PrevButton3_actionPerformed(e);
      }
    });
    Buttons3.setPreferredSize(new Dimension(300, 37));
    Buttons3.setLayout(gridBagLayout9);
    UpdateButton3.setMinimumSize(new Dimension(60, 27));
    UpdateButton3.setPreferredSize(new Dimension(70, 27));
    UpdateButton3.setText(RES.s("Get Replacements"));
    UpdateButton3.addKeyListener(this);
    UpdateButton3.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        UpdateButton3_actionPerformed(e);
      }
    });
    jTextArea2.setBackground(SystemColor.control);
    jTextArea2.setPreferredSize(new Dimension(380, 85));
    jTextArea2.setToolTipText("");
    jTextArea2.setText(RES.s("If your machine is connected to the Internet, press the 'Get Replacements' ") + 
                       RES.s("button to have the program contact the Typequick site automatically ") + 
                       RES.s("and pick up replacement Licences."));
    jTextArea2.setLineWrap(true);
    jTextArea2.setRows(5);
    jTextArea2.setWrapStyleWord(true);
    jPanel12.setPreferredSize(new Dimension(400, 80));
    jPanel11.setPreferredSize(new Dimension(540, 230));
    jScrollPane2.setBorder(titledBorder2);
    jScrollPane2.setPreferredSize(new Dimension(530, 200));
    UpdateButton2.setMinimumSize(new Dimension(60, 27));
    UpdateButton2.setPreferredSize(new Dimension(70, 27));
    UpdateButton2.setText(RES.s("Update"));
    UpdateButton2.addKeyListener(this);
    UpdateButton2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        UpdateButton2_actionPerformed(e);
      }
    });
    Wiz2.setLayout(gridBagLayout7);
    Wiz2.setPreferredSize(new Dimension(550, 350));
    Wiz2.setToolTipText("");
    PrevButton2.addKeyListener(this);
    PrevButton2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PrevButton2_actionPerformed(e);
      }
    });
    PrevButton2.setMinimumSize(new Dimension(60, 27));
    PrevButton2.setPreferredSize(new Dimension(70, 27));
    PrevButton2.setText("< " + RES.s("Previous"));
    jPanel9.setMinimumSize(new Dimension(380, 78));
    jPanel8.setPreferredSize(new Dimension(530, 220));
    CancelButton2.addKeyListener(this);
    CancelButton2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        CancelButton2_actionPerformed(e);
      }
    });
    CancelButton2.setMinimumSize(new Dimension(60, 27));
    CancelButton2.setPreferredSize(new Dimension(70, 27));
    CancelButton2.setText(RES.s("Cancel"));
    Buttons2.setLayout(gridBagLayout6);
    Buttons2.setPreferredSize(new Dimension(300, 37));
    jTextArea4.setBackground(SystemColor.control);
    jTextArea4.setPreferredSize(new Dimension(370, 68));
    jTextArea4.setText(RES.s("Insert the replacement Licences you have obtained in the corresponding ") + 
                       RES.s("rows on the right side of the old Licences, and press the 'Update' ") + 
                       RES.s("button when done."));
    jTextArea4.setLineWrap(true);
    jTextArea4.setRows(4);
    jTextArea4.setWrapStyleWord(true);
    jScrollPane1.setPreferredSize(new Dimension(454, 210));
    HelpButton1.setToolTipText("");
    HelpButton1.setText(RES.s("Help"));
    HelpButton1.addKeyListener(this);
    HelpButton1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        HelpButton1_actionPerformed(e);
      }
    });
    HelpButton2.setText(RES.s("Help"));
    HelpButton2.addKeyListener(this);
    HelpButton2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        HelpButton2_actionPerformed(e);
      }
    });
    HelpButton3.setText(RES.s("Help"));
    HelpButton3.addKeyListener(this);
    HelpButton3.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        HelpButton3_actionPerformed(e);
      }
    });
    getContentPane().add(MainPanel, BorderLayout.CENTER);
    MainPanel.add(Wiz1, "Wiz1");
    Buttons1.add(CancelButton1,       new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    Buttons1.add(PrevButton1,       new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    Buttons1.add(NextButton1,       new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    Buttons1.add(HelpButton1,            new GridBagConstraints(4, 0, 1, 1, 1.0, 5.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    Content1.add(jPanel1,      new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jTextArea1, null);
    Content1.add(jPanel7,     new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel2.add(jPanel10,        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel10.add(DoAuto, null);
    jPanel2.add(jPanel5,        new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel5.add(DoManual, null);
    jPanel7.add(jPanel3,         new GridBagConstraints(1, 0, 8, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel7.add(jPanel2,        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel3.add(jPanel6,    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel6.add(AutoText, null);
    jPanel3.add(jPanel4,    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel4.add(ManualText, null);
    Wiz1.add(Buttons1,         new GridBagConstraints(0, 9, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    Wiz1.add(Content1,           new GridBagConstraints(0, 0, 1, 8, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    MainPanel.add(Wiz3, "Wiz3");
    Buttons3.add(CancelButton3,       new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    Buttons3.add(PrevButton3,       new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    Buttons3.add(UpdateButton3,       new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    Wiz3.add(Buttons3,        new GridBagConstraints(0, 9, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    Wiz3.add(jPanel12,        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel12.add(jTextArea2,null);
    Wiz3.add(jPanel11,        new GridBagConstraints(0, 1, 1, 8, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel11.add(jScrollPane2, null);
    MainPanel.add(Wiz2, "Wiz2");
    Wiz2.add(jPanel9,        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel9.add(jTextArea4, null);
    Wiz2.add(jPanel8,            new GridBagConstraints(0, 1, 1, 6, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel8.add(jScrollPane1, null);
    jScrollPane1.getViewport().add(LicenceTable, null);
    Wiz2.add(Buttons2,         new GridBagConstraints(0, 9, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    Buttons2.add(CancelButton2,       new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    Buttons2.add(PrevButton2,       new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    Buttons2.add(UpdateButton2,       new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    jScrollPane2.getViewport().add(ProgressReport, null);
    // HelpButton2 sits on the automatic page (Buttons3) and HelpButton3 on the manual page
    // (Buttons2), which is why their handlers open the automatic and manual topics respectively.
    Buttons3.add(HelpButton2,        new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    Buttons2.add(HelpButton3,        new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
  }

  /**
   * Hides the dialog first, then passes it to a new EndDlg thread; the same sequence ends the
   * wizard from every page.
   */
  void CancelButton1_actionPerformed(ActionEvent e) {
    this.setVisible(false);
    Thread t = new EndDlg(this);
    t.start();
  }

  void PrevButton1_actionPerformed(ActionEvent e) {
    /* Nothing to do here because this is the first page */
  }

  /**
   * Switches to the page for the chosen mode; a SelectedAction other than 2 or 3 leaves Wiz1
   * showing.
   */
  void NextButton1_actionPerformed(ActionEvent e) {
    switch (SelectedAction) {
      case 2 : ManualReplacement();break;
      case 3 : AutomaticReplacement();break;
    }
  }

  /**
   * The two radio buttons are kept exclusive by hand here. If the click cleared DoAuto instead,
   * nothing changes and SelectedAction keeps its last value, so Next still follows that mode.
   */
  void DoAuto_actionPerformed(ActionEvent e) {
    if (DoAuto.isSelected()) {
      DoManual.setSelected(false);
      SelectedAction = 3;
    }
  }

  void DoManual_actionPerformed(ActionEvent e) {
    if (DoManual.isSelected()) {
      DoAuto.setSelected(false);
      SelectedAction = 2;
    }
  }

  void CancelButton2_actionPerformed(ActionEvent e) {
    this.setVisible(false);
    Thread t = new EndDlg(this);
    t.start();
  }

  void PrevButton2_actionPerformed(ActionEvent e) {
    OverlaysLM.show(MainPanel, "Wiz1");
    CurrPanel = "Wiz1";
  }

  /**
   * Only acts when DoAuto is not already selected, forcing the pair into the automatic state as if
   * DoAuto had been clicked.
   */
  void AutoText_focusGained(FocusEvent e) {
    if (!DoAuto.isSelected()) {
      DoManual.setSelected(false);
      DoAuto.setSelected(true);
      SelectedAction = 3;
    }
  }

  void ManualText_focusGained(FocusEvent e) {
    if (!DoManual.isSelected()) {
      DoAuto.setSelected(false);
      DoManual.setSelected(true);
      SelectedAction = 2;
    }
  }

  void CancelButton3_actionPerformed(ActionEvent e) {
    this.setVisible(false);
    Thread t = new EndDlg(this);
    t.start();
  }

  void PrevButton3_actionPerformed(ActionEvent e) {
    OverlaysLM.show(MainPanel, "Wiz1");
    CurrPanel = "Wiz1";
  }

  /**
   * Has three outcomes: after update_done it closes the wizard; when the button shows the
   * localised 'Configure Proxy' label, set by DoUpdate after an I/O error, it asks for proxy
   * settings and retries; otherwise it starts a DoUpdate thread. Previous and this button are
   * disabled before any run so a second query cannot start while one is active.
   */
  void UpdateButton3_actionPerformed(ActionEvent e) {
    if (!update_done) {
      if (UpdateButton3.getText().compareToIgnoreCase(RES.s("Configure Proxy")) != 0) {
	PrevButton3.setEnabled(false);
	UpdateButton3.setEnabled(false);
	DoUpdate d = new DoUpdate(this,this.ProgressReport);
	d.start();
      } else {
	PrevButton3.setEnabled(false);
	UpdateButton3.setEnabled(false);		
	HTTPProxyDialog dlg = new HTTPProxyDialog(this, RES.s("Proxy Server Information"), true);
       
	Dimension dlgSize = dlg.getPreferredSize();
	Dimension frmSize = this.getSize();
	Point loc = this.getLocation();
	// Centres the proxy dialog on this one: with this dialog 550 wide at x=100 and a 300-wide
	// proxy dialog, x = (550 - 300) / 2 + 100 = 225.
	dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
	dlg.setModal(true);
	dlg.pack();
	dlg.show();

	String sProxyIP = dlg.getProxyIPAddress();
	int nProxyPort = dlg.getProxyPortNumber();
	// Either value equal to -1 stops the retry; only UpdateButton3 is re-enabled, so Previous
	// stays disabled and the button still shows 'Configure Proxy'.
	if ((sProxyIP.compareTo("-1") == 0) || (nProxyPort == -1)) {

	  UpdateButton3.setEnabled(true);

	} else {

	  // These are JVM-wide system properties, so later HttpURLConnection calls in the process pick
	  // up the proxy until DoCleanUp or the I/O error path removes them.
	  Properties systemProperties = System.getProperties();
	  systemProperties.setProperty("proxySet", "true");
	  systemProperties.setProperty("http.proxyHost", sProxyIP);
	  systemProperties.setProperty("http.proxyPort", String.valueOf(nProxyPort));

	  DoUpdate d = new DoUpdate(this,this.ProgressReport);
	  d.start();

	}
      }
    } else {
      this.setVisible(false);
      Thread t = new EndDlg(this);
      t.start();
    }
  }

  /**
   * Validates the manual entries and closes the wizard only if every non-blank one decodes. The
   * scan stops at the first invalid entry, showing an error and leaving the dialog open; rows
   * before it have already been written back to OutputList, and blank rows stay empty.
   */
  void UpdateButton2_actionPerformed(ActionEvent e) {
    Licence l1 = new Licence();
    ArrayList r1;
    // Commits a cell still being edited into the model; without this the last typed replacement
    // would not be seen by getValueAt below.
    if (LicenceTable.isEditing()) {
      LicenceTable.getCellEditor().stopCellEditing();
    }
    for (int i=0; i<OutputList.length; i++) {
      // The loop runs over OutputList.length, not the 30 table rows, so the trailing blank rows
      // are never consulted.
      if (!"".equals((String)LicenceTable.getValueAt(i,1))) {
        // A null result from Licence.Decode is treated as an invalid licence.
        r1 = l1.Decode(((String)LicenceTable.getValueAt(i,1)));
	if (r1 == null) {
	  TQOptionPane.showError(
	     "'" + 
	     ((String)LicenceTable.getValueAt(i,1)) +
	     RES.s("' is not a valid licence."),
	     RES.s("TQAdmin")
	  );
	  return; // Une Licence est invalide. Ne pas continuer.
	}
	OutputList[i] = ((String)LicenceTable.getValueAt(i,1));
      }
    }
    this.setVisible(false);
    Thread t = new EndDlg(this);
    t.start();

  }

  /**
   * Each help request runs on its own DoHelp thread keyed by a help topic name.
   */
  void HelpButton1_actionPerformed(ActionEvent e) {
    DoHelp dh = new DoHelp(this,"replace_licence_main");
    dh.start();
  }

  void HelpButton2_actionPerformed(ActionEvent e) {
    DoHelp dh = new DoHelp(this,"replace_licence_automatically");
    dh.start();
  }

  void HelpButton3_actionPerformed(ActionEvent e) {
    DoHelp dh = new DoHelp(this,"replace_licence_manually");
    dh.start();
  }

  /**
   * Worker thread for the automatic path: reads the service address from tq.properties, sends
   * every old licence in one GET query, parses the reply into OutputList and reports progress as
   * HTML in ProgressReport. head and tail wrap the accumulated message s, and each report rewrites
   * the whole pane with head + s + tail.
   */
  static class DoUpdate extends Thread {
    InputStreamReader inp;
    JTextPane ProgressReport;
    String head,tail,s,TQURLText;
    private final ReplaceLicence dialog;
    DoUpdate(ReplaceLicence dialog, JTextPane t) {
      this.dialog = dialog;
      this.ProgressReport = t;
    }
    /**
     * Polls the reader up to 50 times with 300 ms sleeps, about 15 seconds in all, returning true
     * as soon as data is ready and false on timeout, interruption or an I/O error.
     */
    boolean WaitOK() {
      int i;
      try {      
        for (i=0; i<50; i++) {
          if (inp.ready()) {
	    return true;
	  }
	  sleep(300);
        }        
      } catch (InterruptedException e) {
      } catch (IOException e) {
      }
      return false;
    }
    
    /**
     * Ends a run other than an I/O failure: marks update_done, removes the proxy system
     * properties, appends the closing message and sets the buttons. On success UpdateButton3
     * becomes 'Finish', whose next press closes the wizard through the update_done branch; on
     * failure Previous and Update are disabled, leaving Cancel as the way out.
     */
    void DoCleanUp(String s,boolean WasOK) {
      dialog.update_done = true;
      
      System.getProperties().remove("http.proxyHost");
      System.getProperties().remove("http.proxyPort");
      System.getProperties().remove("proxySet");
        
      s += RES.s(" Automatic Licence replacement terminated.") +
           "<br>";
      if (WasOK) {
	s += RES.s("Updates ready. Press the 'Finish' button to exit.");
	dialog.PrevButton3.setEnabled(false);
	dialog.CancelButton3.setEnabled(false);
	dialog.UpdateButton3.setEnabled(true);
	dialog.UpdateButton3.setText(RES.s("Finish"));
      } else {
	s += RES.s("Unable to complete. Press the 'Cancel' button to exit.");
	dialog.PrevButton3.setEnabled(false);
	dialog.UpdateButton3.setEnabled(false);
      }
      ProgressReport.setText(head + s + tail);
    }
    
    /**
     * ProgressReport renders HTML, so text from the server or from licence strings is escaped
     * before it is appended. For example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeHtml(String text) {
      StringBuffer sb = new StringBuffer(text.length());
      for (int k = 0; k < text.length(); k++) {
        char c = text.charAt(k);
        switch (c) {
          case '<': sb.append("&lt;"); break;
          case '>': sb.append("&gt;"); break;
          case '&': sb.append("&amp;"); break;
          case '"': sb.append("&quot;"); break;
          case '\'': sb.append("&#39;"); break;
          default: sb.append(c);
        }
      }
      return sb.toString();
    }

    /**
     * Runs in four stages: load tq.properties, build the query URL, check the HTTP status, then
     * parse the reply. Every failure appends a message and returns; all but the IOException path
     * call DoCleanUp(s,false).
     */
    public void run() {
      Licence l1 = new Licence();
      ProgressReport.setContentType("text/html");
      head = "<html><body><p>";
      tail = "</p></body></html>";
      s = RES.s("Get URL...") +
          "<br>";
      ProgressReport.setText(head + s + tail);
      try {
        Properties TQServerProps = new Properties();
        // A local folder without a trailing separator gets '/' appended, so 'C:\data' becomes
        // 'C:\data/' and the file opened is 'C:\data/tq.properties'; values containing 'http:' are
        // left as they are. The change stays in the dialog field, and a second run sees the
        // trailing '/' and adds nothing.
        if ((dialog.VolatileDataFolder.toLowerCase().indexOf("http:") < 0) && !dialog.VolatileDataFolder.endsWith("/") && !dialog.VolatileDataFolder.endsWith("\\")) {
          dialog.VolatileDataFolder += "/";
        }
        // A missing file and any other read failure get different messages, each ending the run
        // through DoCleanUp.
        TQServerProps.load(new FileInputStream(new File(dialog.VolatileDataFolder + "tq.properties")));
        TQURLText = TQServerProps.getProperty("TQWebReplaceLicence");
        if (TQURLText != null) {
          TQURLText = TQURLText.trim();
        }

        String x = TQServerProps.getProperty("InstallFolder");
        if (x != null) {
          x = x.trim();
        }
        // A missing or blank TQWebReplaceLicence entry ends the run, since there is no address to
        // query.
        if ((TQURLText == null) || (TQURLText.length() == 0)) {
	  s += RES.s("The installed options do not indicate a web site to contact. Re-install is required.") +
	       "<br>";
          DoCleanUp(s,false);
	  return; // Le web site doit etre indique dans le fichier tq.properties
	}
        
      } catch (FileNotFoundException ee) {
	s += RES.s("The TQ.Properties file was not found. The file needs to be created or a re-install done.") +
	     "<br>";
        DoCleanUp(s,false);
	return;
      } catch (IOException ee) {
	s += RES.s("Error reading the TQ.Properties file. Check access rights to this file.") +
	     "<br>";
        DoCleanUp(s,false);
	return;
      }

// Appeler le site web pour obtenir les Licences de remplacement.
	
      s += RES.s("URL found.") + 
           "<br>";
      s += RES.s("Connecting") +
           " ...<br>";
      ProgressReport.setText(head + s + tail);
      // Appends one parameter per old licence, passed through RemoveOrnaments and numbered from
      // l0: two licences give '?l0=<first>&l1=<second>'. An empty InputList leaves just the '?'.
      TQURLText += "?";
      for (int i=0; i<dialog.InputList.length; i++) {
        // The '&' separator goes before every parameter except the first.
        if (i != 0) {
	  TQURLText += "&";
	}
	TQURLText += ("l" + new Integer(i).toString() + "=" + l1.RemoveOrnaments(dialog.InputList[i]));
      }
      try {
	URL TQURL = new URL(TQURLText);
	HttpURLConnection TQConnection = (HttpURLConnection) TQURL.openConnection();
	// Any status other than 200 reports the server's message, escaped, and fails the run.
	if (TQConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	  s += escapeHtml(String.valueOf(TQConnection.getResponseMessage()));
	  ProgressReport.setText(head + s + tail);
          DoCleanUp(s,false);
	  return;
        } else {
          s += RES.s("Connection estabished.") + 
            "<br>";
          s += RES.s("Results of updates:") + 
            "<br>";
        }

	String charset = TQConnection.getContentEncoding();
	// The Content-Encoding header is used as the charset name, with US-ASCII when it is absent; an
	// unsupported name makes InputStreamReader throw UnsupportedEncodingException, an IOException,
	// which lands in the I/O error path.
	if ((charset == null) || (charset == "")) {
	  charset = "US-ASCII";
	}
	// inp is the reader that WaitOK polls, so it must be assigned before the parsing loop starts.
	inp = new InputStreamReader(TQConnection.getInputStream(), charset);
	char buff;
	boolean more = true,started = false;
	int i,j;
	String a;
	// Reponse attendue : ^ancienne=nouvelle; ... termine par '.'
	while (more) {
	  j = -1;
	  a = "";
	  while (true) {
	    // A character is read only when ready() is true or WaitOK sees data within its wait;
	    // otherwise the message depends on whether a '^' was ever seen and whether partial text
	    // was collected.
	    if (!inp.ready() && !WaitOK()) {
	      if (!started) {
	        if (a.compareTo("") == 0) {
	          s += RES.s("No data received from web-site") +
	               "<br>";
	        } else {
	          s += escapeHtml(a) +
	               "<br> " +
	               RES.s("Timed out waiting for complete data from web-site") +
	               "<br>";
	        }
	      } else {
	        s += escapeHtml(a) +
	             "<br> " +
	             RES.s("Timed out waiting for data from web-site") +
	             "<br>";
	      }
	      ProgressReport.setText(head + s + tail);
	      DoCleanUp(s,false);
	      return;
	    }
  	    buff = (char) inp.read();

	    // The '=', '.' and ';' delimiters count only after the first '^'; before that they are
	    // added to a, which the next '^' clears, so text ahead of the first marker is ignored.
	    if ((buff == '=') && (started)) {
	      for (i=0; i<dialog.InputList.length; i++) {
		// Both sides pass through RemoveOrnaments before the exact compareTo; the first match sets
		// j, and j stays -1 if none matches.
		if (l1.RemoveOrnaments(dialog.InputList[i]).compareTo(l1.RemoveOrnaments(a)) == 0) {
	          j = i;
		  break;
		}
	      }
	      break; // Got a license word
	    }
	    // A '.' in the key position marks the end of the reply; j = -2 tells the code after this
	    // loop to stop without looking up a licence.
	    if ((buff == '.') && (started)) {
	      more = false;
	      s += RES.s("Data from web-site completed.") + 
		   "<br>";
              j = -2;
              break;
	    }
	    // A ';' before any '=' means a pair without a new value.
	    if ((buff == ';') && (started)) {
	      s += RES.s("The text '") + 
                  escapeHtml(a) +
                  RES.s("' is garbled.") +
                  "<br>" +
                  RES.s("Unable to communicate with the web-site properly.") +
                  "<br>";
              DoCleanUp(s,false);
	      return;
	    }
	    // A '^' starts a new key and discards whatever was collected, so a '^' cannot be part of a
	    // licence.
	    if (buff == '^') {
  	      a = "";
	      started = true;
	    } else {
	      a += ((new Character(buff)).toString());
	    }
	  }
	  // j = -1 means the old licence named in the reply matches no entry of InputList.
	  if (j == -1) {
	    s += RES.s("The text '") + 
                 escapeHtml(a) +
                 RES.s("' is garbled.") +
                 "<br>" +
                 RES.s("Unable to communicate with the web-site properly.") +
                 "<br>";
            DoCleanUp(s,false);
	    return;
	  }
	  if (j == -2) {
	    break;
	  }
	  a = "";
	  while (true) {
	    // A timeout while reading a replacement ends the run with the messages collected so far
	    // and no extra explanation.
	    if (!inp.ready() && !WaitOK()) {
	      DoCleanUp(s,false);
	      return;
	    }
  	    buff = (char) inp.read();
	    if (buff == ';') {
	      // Each replacement must decode with Licence.Decode before it is stored; a failure stops
	      // the run, but pairs already written to OutputList stay.
	      if (l1.Decode(a) == null) {
	        s += RES.s("The text '") + 
                     escapeHtml(a) +
                     RES.s("' is garbled.") +
                     "<br>" +
                     RES.s("Unable to communicate with the web-site properly.") +
                     "<br>";
                DoCleanUp(s,false);
	        return;
	      }
	      // The stored form is the one passed through RemoveOrnaments; the report shows it again
	      // through AddOrnaments.
	      dialog.OutputList[j] = l1.RemoveOrnaments(a);
              s += RES.s("Licence ") + 
                   escapeHtml(dialog.InputList[j]) +
                   RES.s(" replaced by ") +
                   escapeHtml(l1.AddOrnaments(dialog.OutputList[j])) + 
                   "<br>";
	      break;
	    } else {
	      // A '.' here ends only this inner loop; more stays true, so the outer loop goes on
	      // reading for the next pair.
	      if (buff == '.') {
		s += RES.s("Data from web-site completed.") + 
		     "<br>";
		break;
	      } else {
		a += ((new Character(buff)).toString());
	      }
	    }
	  }
	}
	// Reached once '.' has been read in the key position; the run counts as successful even if no
	// pairs came before it, as with the reply '^.'.
	DoCleanUp(s,true);
	return;
      } catch (IOException eee) {

        // Any IOException, including a malformed URL, clears the proxy properties and relabels
        // UpdateButton3 'Configure Proxy' so the next press opens the proxy dialog; update_done is
        // not set, so the user can retry.
        System.getProperties().remove("http.proxyHost");
        System.getProperties().remove("http.proxyPort");
        System.getProperties().remove("proxySet");

        s += RES.s("I/O Error connecting to web site.") +
             "<br>" +
             RES.s(" This may be because you are behind a firewall or proxy server.") +
             "<br>" +
             RES.s("If you are behind a proxy server please provide configuration information for the server by pressing the 'Configure Proxy' button below.") + 
	     "<br>" +
	     RES.s("Otherwise, please try again later.") +
	     "<br>"; 
	ProgressReport.setText(head + s + tail);
        dialog.PrevButton3.setEnabled(false);
        dialog.UpdateButton3.setText(RES.s("Configure Proxy"));
        dialog.UpdateButton3.setEnabled(true);
	return;
      }
    }
  }
}
