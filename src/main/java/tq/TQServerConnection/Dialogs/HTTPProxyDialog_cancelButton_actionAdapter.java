/*
 * Forwards the Cancel button's action events to the owning dialog's cancelButton_actionPerformed,
 * letting that package-private handler respond to clicks.
 */
package tq.TQServerConnection.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HTTPProxyDialog_cancelButton_actionAdapter implements ActionListener {
    HTTPProxyDialog adaptee;

    HTTPProxyDialog_cancelButton_actionAdapter(HTTPProxyDialog adaptee) {
	this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
	adaptee.cancelButton_actionPerformed(e);
    }
}
