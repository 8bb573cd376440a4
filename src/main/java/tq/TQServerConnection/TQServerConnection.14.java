package tq.TQServerConnection;

import java.util.logging.Level;

import org.w3c.dom.Document;
import tq.TQServerConnection.HttpForm.HttpForm;
import tq.TQServerConnection.TQProperties.TQProperties;
import tq.utils.ManagePassword;
import tq.utils.RES;
import tq.utils.StringConverter;
import tq.utils.TQDebug;

public class TQServerConnection {
	private String	m_stLoginID = null;
	public 	static  TQProperties	sm_TQProperties;

	private HttpForm m_HttpForm = null;

	private boolean m_bIsInitialised = false;

	private String	m_stEncryptedUserName = null;
	private String	m_stEncryptedUserPassword = null;

	/**
	 * Asks the server to shut down with the given credentials. Returns 0 on success, -1 for server
	 * exception code 4002, -2 for any other server exception, -3 when not set up or the server
	 * stays unreachable, -4 for a bad or missing reply or a thrown error, and -5 when the server
	 * reports the shutdown failed. The error buffer is cleared first, so it only ever holds this
	 * call's message.
	 */
	public synchronized int Shutdown(String fp_stUserName, String fp_stUserPassword, StringBuffer fp_stErrorString) {
		// -3 is the result of every early return below until a server reply is read.
		int nRetCode = -3;
		try {
			fp_stErrorString.setLength(0);

			// This parses as (true == m_bIsInitialised) == false, so it holds only when the
			// connection is not initialised.
			if (true == m_bIsInitialised == false){
				String stErrorMessage = "TQServerConnection not initialised";
				if (TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
						TQDebug.TQLogger.severe(stErrorMessage);
					}
				}
				fp_stErrorString.append(RES.s(stErrorMessage));
				return nRetCode;
			}

			if (m_HttpForm == null){
				String stErrorMessage = "TQServer not Located";
				if(TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
						TQDebug.TQLogger.severe(stErrorMessage);
					}
				}
				fp_stErrorString.append(RES.s(stErrorMessage));
				return nRetCode;
			}

			String stMyLoginID					= m_stLoginID;

			String stMyEncryptedUserName		= m_stEncryptedUserName;
			String stMyEncryptedUserPassword	= m_stEncryptedUserPassword;

			int nAttemptTX = 0;
			// Each attempt rebuilds and resends the whole request; a failed send or receive reconnects first
			while(true){
				nAttemptTX++;
				// Cleared on every attempt so arguments from a failed attempt are not sent twice.
				m_HttpForm.clearForm();
				String stPath = "/class-bin/tq.TQServer.Extensions.Shutdown";
				m_HttpForm.setPath(stPath);

				ManagePassword managePassword = new ManagePassword();
				// Only the user name is upper-cased; the password is encoded with its case kept.
				String stEncryptedUserName = managePassword.Encode(StringConverter.unicodeToAscii(fp_stUserName.toUpperCase()).toString());
				String stEncryptedUserPassword = managePassword.Encode(StringConverter.unicodeToAscii(fp_stUserPassword).toString());

				m_HttpForm.addRequestArgument("User Name", stEncryptedUserName);
				m_HttpForm.addRequestArgument("User Password", stEncryptedUserPassword);

				if (true == m_HttpForm.send(fp_stErrorString) ){
					if (true == m_HttpForm.receive(fp_stErrorString) ){
						break;
					}
					// One counter covers both send and receive failures. With
					// MaxTransactionAttempts at 3, the third failure of either kind returns -3
					// without reconnecting.
					if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts")){
						if (TQDebug.bLogging){
							if(TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
								TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
							}
						}
						// The low-level detail goes only to the log; the caller sees the generic
						// message.
						fp_stErrorString.setLength(0);
						fp_stErrorString.append(RES.s("TQServer is not responding"));
						return nRetCode;
					}

					if (TQDebug.bLogging){
						if(TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
							TQDebug.TQLogger.severe("Attempt " + nAttemptTX + " to receive failed - " + fp_stErrorString);
							TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
						}
					}

					if (true != this.reConnect(this.getHost(), this.getPort(), fp_stErrorString)){
						if (TQDebug.bLogging){
							if(TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
								TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
							}
						}
						fp_stErrorString.setLength(0);
						fp_stErrorString.append(RES.s("TQServer is not responding"));
						return nRetCode;
					}
					continue;
				}

				if (nAttemptTX >= sm_TQProperties.getInt("MaxTransactionAttempts")) {
					if (TQDebug.bLogging){
						if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
							TQDebug.TQLogger.severe("TQServer not responding: attempt " + nAttemptTX + " to send failed - " + fp_stErrorString);
						}
					}
					fp_stErrorString.setLength(0);
					fp_stErrorString.append(RES.s("TQServer is not responding"));
					return nRetCode;
				}

				if (TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
						TQDebug.TQLogger.severe("Attempt " + nAttemptTX +" to send failed - " + fp_stErrorString);
						TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
					}
				}

				if (true != this.reConnect(this.getHost(), this.getPort(), fp_stErrorString)){
					if (TQDebug.bLogging){
						if(TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
							TQDebug.TQLogger.severe("TQServer not responding: Re-connection attempt failed - " + fp_stErrorString);
						}
					}
					fp_stErrorString.setLength(0);
					fp_stErrorString.append(RES.s("TQServer is not responding"));
					return nRetCode;
				}
			}

			// The transport status is checked before the body is parsed. Server exceptions are
			// reported with their own message.
			if (m_HttpForm.getResponseMessage().equalsIgnoreCase("OK")) {
				if (TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.FINE)){
						TQDebug.TQLogger.fine("Shutdown(): RECEIVE OK ");
					}
				}
			} else {
				if (TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
						TQDebug.TQLogger.severe("Shutdown(): RECEIVE NOT OK - " + m_HttpForm.getExceptionMessage());
					}
				}
				if(4002 == m_HttpForm.getExceptionCode()){
					nRetCode = -1;
				}else{
					nRetCode = -2;
				}
				fp_stErrorString.append(m_HttpForm.getExceptionMessage());
				return nRetCode;
			}

			// Content that is not a Document throws ClassCastException, which is reported as -4.
			Document doc = (Document)m_HttpForm.getContent(fp_stErrorString);
			if (doc == null) {
				nRetCode = -4;
				String stErrorMessage = "Null document returned";
				if(TQDebug.bLogging){
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
						TQDebug.TQLogger.severe(stErrorMessage);
					}
				}
				fp_stErrorString.append(RES.s(stErrorMessage));
				return nRetCode;
			}

			// The reply's root tag alone decides the outcome, compared without regard to case.
			String stRoot = doc.getDocumentElement().getTagName();

			if (stRoot.equalsIgnoreCase("ShutdownSuccessful")) {
				nRetCode = 0;
				String stErrorMessage = "Shutdown Successful";
				if(TQDebug.bLogging){
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
						TQDebug.TQLogger.severe(stErrorMessage);
					}
				}
				return nRetCode;
			} else if (stRoot.equalsIgnoreCase("ShutdownFailed")) {
				nRetCode = -5;
				String stErrorMessage = "Shutdown Failed";
				if(TQDebug.bLogging){
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
						TQDebug.TQLogger.severe(stErrorMessage);
					}
				}
				fp_stErrorString.append(RES.s(stErrorMessage));
				return nRetCode;
			} else {
				nRetCode = -4;
				String stErrorMessage = "Unexpected Document root tag from TQServer - ";
				if(TQDebug.bLogging){
					if (TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
						TQDebug.TQLogger.severe(stErrorMessage + stRoot);
					}
				}
				fp_stErrorString.append(RES.s(stErrorMessage) + stRoot);
				return nRetCode;
			}
		} catch (Exception e) {
			nRetCode = -4;
			String stErrorMessage = "General Exception. Cannot process TQServer response - ";
			if(TQDebug.bLogging){
				if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
			return nRetCode;
		} catch (OutOfMemoryError e) {
			nRetCode = -4;
			String stErrorMessage = "Out of memory. Cannot process TQServer response - ";
			if(TQDebug.bLogging){
				if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
			return nRetCode;
		} catch (VirtualMachineError e) {
			nRetCode = -4;
			String stErrorMessage = "Java Virtual Machine Error. Cannot process TQServer Response - ";
			if(TQDebug.bLogging){
				if (TQDebug.TQLogger.isLoggable(Level.SEVERE)){
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
			return nRetCode;
		} catch (Error e) {
			nRetCode = -4;
			String stErrorMessage = "Java Virtual Machine General Error. Cannot process TQServer Response - ";
			if(TQDebug.bLogging){
				if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
					TQDebug.TQLogger.severe(stErrorMessage + e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
			fp_stErrorString.append(RES.s(stErrorMessage) + e.getMessage());
			return nRetCode;
		} finally {
			// Every negative result logs the user off, including the early -3 returns.
			if (nRetCode < 0) {
				if (TQDebug.bLogging){
					if(TQDebug.TQLogger.isLoggable(Level.SEVERE)){
						TQDebug.TQLogger.severe("User has become a zombie");
					}
				}
				this.Logoff();
			}
		}
	}

	public TQProperties getTQProperties(){
		return TQServerConnection.sm_TQProperties;
	}

	/**
	 * Logs off only when the connection was initialised and a server form exists.
	 */
	public synchronized void close() {
		if (true == m_bIsInitialised){
			if (m_HttpForm != null){
				this.Logoff();
			}
		}
	}

}
