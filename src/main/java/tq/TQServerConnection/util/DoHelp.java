/*
 * Thread that opens a JavaHelp window at one topic. run loads the TQAdminHelp help set through
 * this class's class loader, then displays it with the given ID over the parent window. Callers
 * start it with start(), as AddLicence does, so the loading runs on this thread rather than the
 * caller's. Failures are logged and end the thread without showing anything.
 */
package tq.TQServerConnection.util;

import java.awt.Window;
import java.net.URL;

import javax.help.BadIDException;
import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;

import tq.utils.TQDebug;

public class DoHelp extends Thread
{
    // HelpSet instances
    final static String helpsetName   = "TQAdminHelp";
    final static String helpsetLabel  = "Vendor - Help";
    HelpBroker          mainHB;
    HelpSet             mainHS;

    String              ID;
    Window              Parent;

    // Cached DoHelp class, loaded on first use
    static Class doHelpClass;

    public DoHelp( Window fp_Parent, String fp_ID)
    {
        Parent = fp_Parent;
        ID = fp_ID;
    }

    public void run()
    {
        try {

            // The class object is looked up on first use and cached in doHelpClass for later runs.
            ClassLoader cl = (doHelpClass == null ?
                (doHelpClass = classForName("tq.TQServerConnection.util.DoHelp")) :
                    doHelpClass).getClassLoader();

            URL url = HelpSet.findHelpSet(cl, helpsetName);
            mainHS = new HelpSet(cl, url);

        } catch (Exception ee) {
            // A missing or unreadable help set is logged at info level and nothing is shown.
            TQDebug.TQLogger.info("Help Set " + helpsetName + " not found");
            return;
        } catch (ExceptionInInitializerError ex) {
            TQDebug.TQLogger.severe("Help initialization error:");
            return;
        }
        
        DefaultHelpBroker hb = new DefaultHelpBroker( mainHS );

        try {
            hb.setActivationWindow( Parent );
            hb.setCurrentID( ID );
            hb.setDisplayed( true );
            hb.setCurrentID( ID );
            
        } catch (BadIDException ex ) {
            // An ID absent from the help set's map is logged and the thread ends.
            TQDebug.TQLogger.severe("Help ID missing:" + ID);
            return;
        }
    }

//_____ classForName
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, which neither catch clause in run
            // handles.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
