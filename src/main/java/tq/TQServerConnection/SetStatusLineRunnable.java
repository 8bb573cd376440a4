/*
 * Runnable that writes a fixed message into a TQServerConnection's m_StatusLine when run; a null
 * or empty message clears the line to an empty string, so null never reaches setText.
 */
package tq.TQServerConnection;

/*
 * Changes the status line text the the indicated text.
 */
class SetStatusLineRunnable implements Runnable
{
    private final String m_stMessage;
    private final TQServerConnection connection;
    
    SetStatusLineRunnable (TQServerConnection connection, String fp_stMessage)
    {
      this.connection = connection;
      this.m_stMessage = fp_stMessage;
    } /* SetStatusLineRunnable constructor */


    public void run()
    {
      if ( m_stMessage == null || m_stMessage.length() == 0 )
        this.connection.m_StatusLine.setText ("") ;
      else
        this.connection.m_StatusLine.setText(m_stMessage);
    } /* run */
    
}
