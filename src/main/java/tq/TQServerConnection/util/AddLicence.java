/*
 * Modal dialog that takes a licence string, decodes it with Licence, checks its expiry and hands
 * the result back through the caller's one-element array NewLicence. Slot 0 of that array ends as
 * the licence, or as "" when nothing was accepted. The Add button, Enter in the field and a
 * licence passed to the constructor all lead to AddButton_actionPerformed, which may open a
 * ReplaceLicence dialog for an expired licence before closing this dialog through an EndDlg
 * thread. A passed licence is processed while the constructor runs, and show() then closes the
 * dialog without displaying it unless that step rejected the licence.
 */
package tq.TQServerConnection.util;

import java.applet.AppletContext;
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
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import tq.utils.BrowserLauncher;
import tq.utils.ConfigFile;
import tq.utils.DateUtility;
import tq.utils.EndDlg;
import tq.utils.Licence;
import tq.utils.RES;
import tq.utils.TQOptionPane;

public class AddLicence extends JDialog implements KeyListener
{
    /**
     * Folder prefix that is joined directly with "tq.properties" in BuyButton_actionPerformed and
     * passed to ReplaceLicence, so it needs its trailing separator.
     */
    String              VolatileDataFolder;
    /**
     * Caller-owned result array; only slot 0 is read or written, so it needs at least one element,
     * and the caller reads the outcome from it after the modal dialog returns.
     */
    String[]            NewLicence;
    private Frame       ParentFrame;
    private JApplet     ParentApplet;

    /**
     * Product code; a value starting with "b" or "t", in either case, hides the Purchase button.
     */
    String              m_ProductRequired;

    private JButton ExitButton = new JButton();
    private JPanel jPanel2 = new JPanel();
    private JPanel jPanel16 = new JPanel();
    private JButton HelpButton = new JButton();
    private JButton AddButton = new JButton();
    private JPanel jPanel14 = new JPanel();
    private JPanel jPanel12 = new JPanel();
    private GridBagLayout gridBagLayout2 = new GridBagLayout();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JPanel jPanel1 = new JPanel();
    private JPanel jPanel3 = new JPanel();
    private JPanel jPanel4 = new JPanel();
    private GridBagLayout gridBagLayout3 = new GridBagLayout();
    private JLabel jLabel1 = new JLabel();
    private JTextField LicenceString = new JTextField();

    /**
     * Licence supplied by the caller so it can be added without typing; null or "" means manual
     * entry, and jbInit clears it when the automatic add is rejected, so show() then displays the
     * dialog.
     */
    private String m_stAutoLicenceString = "";

    /**
     * Packs the dialog and centres it over ParentFrame in screen coordinates; for example, a
     * 800x600 frame at (100,50) and a 300x200 dialog give location (350,250). ParentFrame must be
     * non-null and on screen for getLocationOnScreen.
     */
    public void CentreDlg( JDialog dlg )
    {
        dlg.pack();

        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frameSize = ParentFrame.getSize();
        Point frameLocation = ParentFrame.getLocationOnScreen();

        dlg.setLocation(
            (frameSize.width - dlgSize.width) / 2 + frameLocation.x,
            (frameSize.height - dlgSize.height) / 2 + frameLocation.y);
    }

    public void keyTyped( KeyEvent e )
    {
        char c = e.getKeyChar();

        // Enter submits only when more than 20 characters have been typed, so an entry of 20
        // characters or fewer is ignored rather than decoded.
        if ( (c == KeyEvent.VK_ENTER))
        {
            if ( LicenceString.getText().length() > 20 )
                AddButton_actionPerformed(null);
        }
    }

    public void keyPressed( KeyEvent e )
    {
    }

    public void keyReleased( KeyEvent e )
    {
        char c = e.getKeyChar();

        // Escape, on key release, behaves like Cancel: it clears the result and closes the dialog.
        if ( (c == KeyEvent.VK_ESCAPE))
        {
            ExitButton_actionPerformed(null);
        }
    }

    /**
     * Column 1 of the button row; it stays empty when the Purchase button is withheld.
     */
    JPanel jPanel5 = new JPanel();
    JButton BuyButton = new JButton();

    /**
     * Parameter b is the JDialog modal flag; ls must have at least one element because its slot 0
     * is written here.
     */
    public AddLicence( Frame f, boolean b,
        String fp_ProductRequired,
        String[] ls,
        String fpVolatileDataFolder,
        String fp_stLicenceString,
        JApplet fpParentApplet )
    {
        super(f,b);

        m_ProductRequired = fp_ProductRequired;
        ParentFrame = f;
        NewLicence = ls;
        ParentApplet = fpParentApplet;
        VolatileDataFolder = fpVolatileDataFolder;
        m_stAutoLicenceString = fp_stLicenceString;

        // The reset has to come before jbInit, because jbInit may already run the automatic add,
        // which writes slot 0; it also means a cancelled or closed dialog reports no licence.
        NewLicence[0] = "";

        try
        {
            // Builds the UI and, when a licence string was passed, runs the add step; exceptions
            // are only printed, so the dialog object is still constructed.
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lays out the content pane as a label-and-field area (jPanel1, rows 0 to 1) above a button
     * row (jPanel2, row 2). The button row's columns 0 to 3 hold Add, Purchase, Cancel and Help,
     * each inside its own panel. Once the layout is built, the automatic add runs if a licence
     * string was supplied.
     */
    private void jbInit()
    {
        jPanel2.setLayout(gridBagLayout2);

        ExitButton.setMnemonic('C');
        ExitButton.setText(RES.s("Cancel"));
        ExitButton.addKeyListener(this);
        ExitButton.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                ExitButton_actionPerformed(e);
            }
        });

        HelpButton.setMnemonic('H');
        HelpButton.setText(RES.s("Help"));
        HelpButton.addKeyListener(this);
        HelpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                HelpButton_actionPerformed(e);
            }
        });

        AddButton.setMnemonic('A');
        AddButton.setText(RES.s("Add a Licence"));
        AddButton.addKeyListener(this);
        AddButton.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                AddButton_actionPerformed(e);
            }
        });

        getContentPane().setLayout(gridBagLayout1);
        jPanel1.setLayout(gridBagLayout3);

        jLabel1.setDisplayedMnemonic('E');
        jLabel1.setLabelFor(LicenceString);
        jLabel1.setText(RES.s("Enter a licence string below:"));
        LicenceString.setPreferredSize(new Dimension(200, 25));
        LicenceString.addKeyListener(this);
        // Closing from the window frame disposes the dialog without clearing NewLicence, unlike
        // Cancel.
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle(RES.s("Add a Licence"));
        BuyButton.setMnemonic('P');
        BuyButton.setText(RES.s("Purchase a Licence"));
        BuyButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                BuyButton_actionPerformed(e);
            }
        });

        jPanel2.add(jPanel12,
            new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        jPanel12.add(AddButton,null);
        jPanel2.add(jPanel14,
            new GridBagConstraints(3,0,1,1,1.0,0.01,GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        jPanel14.add(HelpButton,null);
        jPanel2.add(jPanel16,
            new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        jPanel16.add(ExitButton,null);
        jPanel2.add(jPanel5,
            new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.CENTER,
                GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        java.util.Locale currLocale = Locale.getDefault();
        // The Purchase button appears only when the default locale's ISO3 country code lacks "jpn"
        // and the product is null or does not start with "b" or "t". For example, product "Trial"
        // in a non-Japanese locale gets no button.
        if ( currLocale.
            getISO3Country().
            toLowerCase().
            indexOf("jpn") < 0 )
        {
            if ( m_ProductRequired != null )
            {
                if ( m_ProductRequired.toLowerCase().startsWith("b") ||
                    m_ProductRequired.toLowerCase().startsWith("t"))
                {
                }
                else
                {
                    jPanel5.add(BuyButton,null);
                }
            }
            else
            {
                jPanel5.add(BuyButton,null);
            }
        }

        getContentPane().add(jPanel2,
            new GridBagConstraints(0,2,1,1,1.0,0.0,GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));

        getContentPane().add(jPanel1,
            new GridBagConstraints(0,0,1,2,1.0,0.0,GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

        jPanel1.add(jPanel3,
            new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,new Insets(10,5,5,5),0,0));

        jPanel3.add(jLabel1,null);
        jPanel1.add(jPanel4,
            new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.CENTER,
            GridBagConstraints.BOTH,new Insets(10, 5, 10, 5),0,0));

        jPanel4.add(LicenceString,null);

        //---------------------------
        // Licence string was passed
        //---------------------------

        if ( m_stAutoLicenceString != null )
        {
            if ( m_stAutoLicenceString.length() == 0 )
            {
                // Nothing
            }
            else
            {
                // The passed licence is put in the field and submitted as if Add were pressed, so
                // an invalid one shows its error message while the dialog is still being
                // constructed.
                LicenceString.setText( (String) m_stAutoLicenceString );
                LicenceString.selectAll();

                AddButton_actionPerformed(null);
                // A rejected licence leaves slot 0 holding the "" literal; clearing the automatic
                // string in that case makes show() display the dialog for manual entry instead of
                // closing it.
                if ( "" == NewLicence[0] )
                    m_stAutoLicenceString = "";
            }
        }
    }

    /**
     * Cancel clears the result before closing, so the caller sees no licence.
     */
    void ExitButton_actionPerformed( ActionEvent e )
    {
        NewLicence[0] = "";
        Thread t = new EndDlg(this);
        t.start();
    }

    void HelpButton_actionPerformed( ActionEvent e )
    {
        // Help runs on its own thread and opens the "add_a_licence" topic with this dialog as its
        // activation window.
        DoHelp  dh = new DoHelp(this,"add_a_licence");        
        dh.start();
    }

    /**
     * Decodes the field text and, when it is valid, closes the dialog with the licence or its
     * replacement left in NewLicence[0]. An invalid licence clears slot 0, shows an error and
     * keeps the dialog open. Decode returns null on failure; otherwise it returns a list whose
     * element 1 is read as a Date and element 2 as an Integer day count.
     */
    void AddButton_actionPerformed( ActionEvent e )
    {
        ArrayList           r1;
        Licence             l1 = new Licence();

        String              Replacement[] = new String[1];

        //------------------------------
        // Get the new Licence to check
        //------------------------------

        NewLicence[0] = LicenceString.getText();

        //------------------------------
        // Check it out
        //------------------------------

        r1 = l1.Decode(NewLicence[0]);
        if ( r1 == null )
        {
            NewLicence[0] = "";
            TQOptionPane.showError(
                RES.s("The licence entered is invalid."),
                RES.s("TQAdmin"));

            return;
        }

        // Check Expiry
        Calendar expiry = Calendar.getInstance();

        // Get TODAY
        Date today = new DateUtility().Today();

        // Expiry is the start date plus the day count: a start on day 10 of a year with 30 days
        // gives day 40. The licence counts as expired only when today is strictly after that
        // instant.
        expiry.setTime( (Date) r1.get(1) );
        expiry.add( Calendar.DAY_OF_YEAR, (Integer) r1.get(2) );

        // If we are later in time than the expiry date -> expired
        if ( today.after ( expiry.getTime() ) )
        {
            //----------------
            // Expired Licence
            //----------------

            TQOptionPane.showInformation(
                RES.s("The licence has expired. You can get a new one from Typequick."),
                RES.s("TQAdmin"));

            // Pass in the one to be replaced and the client comes back
            // with the replacement

            // Japanese cant buy

            java.util.Locale currLocale = Locale.getDefault();

            // Outside Japanese locales, a modal ReplaceLicence dialog is shown and blocks until it
            // closes; its Replacement[0] then becomes the result and the field text. In Japanese
            // locales the expired licence stays in slot 0, and the dialog still closes below.
            if ( currLocale.
                getISO3Country().
                toLowerCase().
                indexOf("jpn") < 0 )
            {
                ReplaceLicence rlw = new ReplaceLicence(ParentFrame, true, NewLicence, Replacement, VolatileDataFolder);
                CentreDlg(rlw);
                rlw.show();
                NewLicence[0] = Replacement[0];
                LicenceString.setText(NewLicence[0]);
            }
        }

        // Reached only with a decoded licence or its replacement; unless slot 0 is the "" literal,
        // the dialog is closed by an EndDlg thread.
        if ( NewLicence[0] != "" )
        {
            //---------------------------
            // Close the dialog
            //---------------------------

            Thread t = new EndDlg(this);
            t.start();
        }
    }

    // -----------------------------------------------------------------------------
    // - Go to the vendor website
    // -----------------------------------------------------------------------------

    void BuyButton_actionPerformed( ActionEvent e )
    {
        // Reads the purchase URL from the TQWebBuy key of tq.properties in VolatileDataFolder,
        // with a built-in fallback address when the key is absent. It then opens that URL through
        // the applet's context or, as an application, through BrowserLauncher. In an applet the
        // path is used as given; otherwise it is prefixed with "file:".
        String s;
        ConfigFile cf;

        // Put the config file in the volatile directory

        if ( ParentApplet != null )
            cf = new ConfigFile(VolatileDataFolder + "tq.properties");
        else
            cf = new ConfigFile("file:" + VolatileDataFolder + "tq.properties");

        // Read and Close the file

        cf.openFile();

        s = cf.getString("TQWebBuy");;
        if ( s == null )
            s = "http://www.vendor.example";

        cf.closeFile();

        // Use the internal Browser Launcher

        if ( ParentApplet != null )
        {
            AppletContext ac = ParentApplet.getAppletContext();

            try
            {
                // Opens the page in a browser window targeted by that name; a malformed TQWebBuy
                // value opens nothing and reports nothing.
                ac.showDocument(new URL(s), "Vendor Website");
            }
            catch (MalformedURLException exc)
            {
            }

            // The applet path ends here, so BrowserLauncher is only reached when there is no
            // parent applet.
            return;
        }

        // Try and launch the browser

        String os = System.getProperty("os.name");
        os = os.toLowerCase();

        try
        {
            // An IOException from the launch is dropped, so the button then has no visible effect.
            BrowserLauncher.openURL(s);
        }
        catch( IOException e1 )
        {
        }

        return;
    }

    /**
     * While a non-empty automatic licence is still set, meaning the add in jbInit was not
     * rejected, the dialog is hidden and closed instead of shown. A modal show therefore returns
     * at once to the caller, which finds the result in NewLicence[0].
     */
    public void show()
    {
        if ( m_stAutoLicenceString != null )
        {
            if ( m_stAutoLicenceString.length() == 0 )
            {
                // Nothing
            }
            else
            {
                setVisible(false);
                Thread t = new EndDlg(this);
                t.start();
                return;
            }
        }

        // Displays the dialog normally; for a modal dialog this blocks until it is closed.
        super.show();
    }
}
