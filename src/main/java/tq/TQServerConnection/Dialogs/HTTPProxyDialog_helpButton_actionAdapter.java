/*
 * Forwards the Help button's action events to the owning dialog's helpButton_actionPerformed,
 * letting that package-private handler respond to clicks.
 */
package tq.TQServerConnection.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HTTPProxyDialog_helpButton_actionAdapter implements ActionListener {
    HTTPProxyDialog adaptee;

    HTTPProxyDialog_helpButton_actionAdapter(HTTPProxyDialog adaptee) {
	this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
	adaptee.helpButton_actionPerformed(e);
    }
}
