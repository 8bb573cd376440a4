/*
 * Forwards the OK button's action events to the owning dialog's oKButton_actionPerformed, letting
 * that package-private handler respond to clicks.
 */
package tq.TQServerConnection.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HTTPProxyDialog_oKButton_actionAdapter implements ActionListener {
    HTTPProxyDialog adaptee;

    HTTPProxyDialog_oKButton_actionAdapter(HTTPProxyDialog adaptee) {
	this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
	adaptee.oKButton_actionPerformed(e);
    }
}
