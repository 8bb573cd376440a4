/*
 * Runnable that applies a fixed enabled state to a TQServerConnection's m_CancelButton; enabling
 * always shows the button, while disabling hides it only when m_bRemoveButton is set and otherwise
 * leaves it visible but greyed.
 */
package tq.TQServerConnection;

/*
 * Enables/Disables the "Cancel" button.
 */
class SetCancelButtonRunnable implements Runnable
{
    private final boolean m_bEnabled;
    private final TQServerConnection connection;
    
    SetCancelButtonRunnable (TQServerConnection connection, boolean fp_bEnabled)
    {
      this.connection = connection;
      this.m_bEnabled = fp_bEnabled;
    } /* SetCancelButtonRunnable constructor */


    public void run()
    {
      this.connection.m_CancelButton.setEnabled(m_bEnabled);

      if ( this.connection.m_bRemoveButton || m_bEnabled )
        this.connection.m_CancelButton.setVisible(m_bEnabled);
    } /* run */
}
