/*
 * Dialog that collects an HTTP proxy address and port and holds them for the code that opened it,
 * which reads them back through getProxyIPAddress and getProxyPortNumber. The port field uses a
 * BoundedNumberDocument limited to the Integer range 0 to 65535, so typed edits that would leave
 * non-integer or out-of-range text are rejected. The OK handler stores both values and closes the
 * dialog only when the address is non-blank and the port parses. Cancel and any rejected OK leave
 * the "-1" and -1 sentinels in place.
 */
package tq.TQServerConnection.Dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class HTTPProxyDialog extends JDialog {
    JPanel mainPanel = new JPanel();
    Border border1;
    JPanel buttonPanel = new JPanel();
    JPanel httpProxyInfoPanel = new JPanel();
    Border border2;
    JButton oKButton = new JButton();
    JButton cancelButton = new JButton();
    JButton helpButton = new JButton();
    JLabel iPAddressLabel = new JLabel();
    JLabel portNumberLabel = new JLabel();
    /**
     * Integer bounds 0 and 65535 also fix the parse type to Integer; the document still lets the
     * user delete every character, so the field can be empty.
     */
    JTextField portNumber = new JTextField(new BoundedNumberDocument ((new Integer(0)), 
		 new Integer (65535)), "", 5);

    /**
     * Sentinel meaning no proxy was accepted; it is replaced only by a successful OK press.
     */
    String m_stProxyIPAddress = "-1";
    /**
     * Sentinel outside the 0 to 65535 range the port field allows, so it cannot be mistaken for a
     * real port.
     */
    int    m_nProxyPortNumber = -1;
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    JTextField iPAddressField = new JTextField();
    GridBagLayout gridBagLayout1 = new GridBagLayout();

    /**
     * jbInit builds and wires the components, then pack sizes the dialog from them; a setup
     * exception is only printed, and the dialog is still constructed.
     */
    public HTTPProxyDialog (JDialog frame, String title, boolean modal) {
	super(frame, title, modal);
	try {
	    jbInit();
	    pack();
	}
	catch(Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * No owner, an empty title and modal set to false.
     */
    public HTTPProxyDialog() {
	this(null, "", false);
    } /* HTTPProxyDialog constructor */

    /**
     * Holds -1 until an OK press is accepted; every OK press resets it to -1 before validating.
     */
    public int getProxyPortNumber ()
    {
	return m_nProxyPortNumber;
    } /* getProxyPortNumber */


    public String getProxyIPAddress ()
    {
        return m_stProxyIPAddress;
    } /* getProxyIPAddress */


    /**
     * Row 0 of the fixed 400 by 300 main panel holds the address and port fields, and row 1 holds
     * the buttons; each button reaches its handler through a small adapter class.
     */
    private void jbInit() throws Exception {
	border1 = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),BorderFactory.createEmptyBorder(10,10,10,10));
	border2 = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED,Color.white,Color.white,new Color(115, 114, 105),new Color(165, 163, 151)),BorderFactory.createEmptyBorder(10,10,10,10));
	mainPanel.setLayout(gridBagLayout3);
	mainPanel.setBorder(border1);
	mainPanel.setMaximumSize(new Dimension(400, 300));
	mainPanel.setMinimumSize(new Dimension(400, 300));
	mainPanel.setPreferredSize(new Dimension(400, 300));
	buttonPanel.setBorder(BorderFactory.createRaisedBevelBorder());
	buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
	buttonPanel.setPreferredSize(new Dimension(100, 100));
	buttonPanel.setToolTipText("");
	buttonPanel.setLayout(gridBagLayout2);
	httpProxyInfoPanel.setLayout(gridBagLayout1);
	httpProxyInfoPanel.setBorder(BorderFactory.createRaisedBevelBorder());
	httpProxyInfoPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
	httpProxyInfoPanel.setMinimumSize(new Dimension(4, 4));
	httpProxyInfoPanel.setPreferredSize(new Dimension(10, 10));
	oKButton.setText("OK");
	oKButton.addActionListener(new HTTPProxyDialog_oKButton_actionAdapter(this));
	cancelButton.setText("Cancel");
	cancelButton.addActionListener(new HTTPProxyDialog_cancelButton_actionAdapter(this));
	helpButton.setToolTipText("");
	helpButton.setText("Help");
	helpButton.addActionListener(new HTTPProxyDialog_helpButton_actionAdapter(this));
	iPAddressLabel.setText("Proxy IP Address");
	portNumberLabel.setText("Proxy Port Number");
	// The default "80" is inside 0 to 65535, so the bounded document accepts it; selecting it
	// makes the first keystroke replace it.
	portNumber.setText("80");
	portNumber.selectAll();
	iPAddressField.setText("");
	// The last two arguments are internal padding added to the minimum size, so the -29 makes the
	// button row shorter than its natural height.
	mainPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(17, 0, 0, 0), 276, -29));
	mainPanel.add(httpProxyInfoPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 366, 172));
	httpProxyInfoPanel.add(iPAddressLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(39, 11, 0, 0), 28, 17));
	httpProxyInfoPanel.add(portNumberLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(34, 11, 34, 0), 19, 17));
	// Column 1 beside its label, with horizontal fill and weightx 1.0 so the field takes the spare
	// width.
	httpProxyInfoPanel.add(portNumber, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(42, 17, 34, 77), 82, 4));
	httpProxyInfoPanel.add(iPAddressField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(39, 17, 0, 7), 201, 4));
	getContentPane().add(mainPanel, BorderLayout.CENTER);
	buttonPanel.add(oKButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 28, 20, 0), 33, 0));
	buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 11, 20, 0), 19, 0));
	buttonPanel.add(helpButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 13, 20, 52), 27, 0));

	/* Make the Port-Number text justified to the right */
	portNumber.setHorizontalAlignment (SwingConstants.RIGHT) ;
    }


    void oKButton_actionPerformed(ActionEvent e) {
    int nProxyPortNumber;

    m_stProxyIPAddress = "-1" ;
    m_nProxyPortNumber = -1 ;

    // A blank address ignores the press and keeps the dialog open; any other trimmed text is taken
    // as the address without format checks.
    if ( iPAddressField.getText().trim().length()!=0)
        {
        try
            {
            // An empty port field makes parseInt throw, so the dialog stays open with both
            // sentinels set.
            nProxyPortNumber  = Integer.parseInt ( portNumber.getText().trim() ) ;

            m_nProxyPortNumber = nProxyPortNumber ;

            m_stProxyIPAddress = iPAddressField.getText().trim() ;

            // The dialog is hidden and disposed only after both values are stored.
            setVisible (false) ;
            dispose() ;
            }
        catch (NumberFormatException nfe)
            {
            /* User did not enter a valid port number */
            }
        }

    }


    /**
     * Restores the sentinels so the getters report that no proxy was chosen, then closes the
     * dialog.
     */
    void cancelButton_actionPerformed(ActionEvent e) {
    m_stProxyIPAddress = "-1" ;
    m_nProxyPortNumber = -1 ;

    setVisible (false) ;
    dispose() ;
    }

    void helpButton_actionPerformed(ActionEvent e) {

    }

}
