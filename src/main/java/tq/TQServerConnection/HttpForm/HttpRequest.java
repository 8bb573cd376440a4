package tq.TQServerConnection.HttpForm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import tq.TQServerConnection.DocumentBuilderServer.DocumentBuilderServer;
import tq.TQServerConnection.DocumentBuilderServer.TreeToXML;
import tq.TQServerConnection.TQServerConnection;
import tq.utils.StringConverter;
import tq.utils.TQDebug;

/**
 *
 *<pre>
 * generation and sending of Http requests, provides tools for manipulating the prepared Http requests.
 * POST requests carry their arguments as an xml body, GET requests carry them url-encoded in the uri.
 *
 *</pre>
 */
public class HttpRequest {
    //---Members---
    private HttpForm m_HttpForm = null; // parent
    private Hashtable m_RequestHeaders = new Hashtable(); // request headers hashtable
    /**
     * Each entry is one "name=value" string built by the argument methods below.
     */
    private LinkedList m_Arguments = new LinkedList(); // POST/GET  arguments
    private HttpOutputStream m_HttpFormOutputStream = new HttpOutputStream(4096);
    private HttpOutputStream m_BodyStream = new HttpOutputStream(4096);
    private OutputStream m_SocketOutputStream = null;
    private String m_stMethod = "POST"; // PUT, GET, POST, etc.
    private String m_stPath = "/"; // uri target, TQServerExtension name, Resource name, etc
    private String m_stHost = "127.0.0.1"; // ipaddress or dns name of the target TQServer
    private int m_nPort = HTTP.DEFAULT_UNICAST_PORT; // tq server default port
    private float m_fHttpVersion = 1.1F; // HTTP version
    private Socket m_Socket = null;
    private String m_stClientConfiguration = "StandAlone";

    //---End Members---

    //---Public---

    public class HttpOutputStream extends ByteArrayOutputStream {
        public HttpOutputStream(int fp_nSize) {super(fp_nSize);};
        /**
         * Strings are written as UTF-8 bytes, so size() counts bytes, not characters.
         */
        public void write(String msg) throws IOException{ write(msg.getBytes("utf-8"));}
        public void rewind(int fp_nCount) throws IOException {
            // The count must be strictly less than the bytes written, so the buffer can never be
            // emptied completely; for example, with 10 bytes, rewind(10) throws.
            if( (fp_nCount >= 0) && (fp_nCount < count)) {
                count -= fp_nCount;
            } else {
                throw new IOException("Cannot rewind past buffer start");
            }
        }
    }

    /**
     * Constructor, clears headers, arguments and buffers
     */
    public HttpRequest(HttpForm fp_HttpForm) { m_HttpForm = fp_HttpForm; clear();}

    /**
     * clears the form, resets headers, arguments and buffers
     */
    public void clear(){
        m_RequestHeaders.clear();
        m_Arguments.clear();
        m_HttpFormOutputStream.reset();
        m_BodyStream.reset();
    }

    /**
     * sends the constructed HttpRequest, sends all default header values;
     * write failures are reported through fp_stErrorString
     *
     * @return boolean to indicate if the send operation was successful
     */
    public boolean send(StringBuffer fp_stErrorString, boolean IsRelay) {
        // Stays false unless every step, including the flush, completes.
        boolean bOK = false;
        try {

            /*
             * ------- Request Header -----------
             */
            // Build Request
            m_HttpFormOutputStream.write(m_stMethod + ' ' + m_stPath);
            
            // make uris for get requests
            if( (m_stMethod.equals("GET") == true) && (m_Arguments.isEmpty() == false) ) {
            	m_HttpFormOutputStream.write("?");
            	ListIterator arguments = m_Arguments.listIterator(0);
                while(arguments.hasNext()){
                	String stArgument = (String)arguments.next();
	                // The whole "name=value" string is encoded, so the "=" between them goes out
	                // as %3D.
	                stArgument = URLEncoder.encode(stArgument, "utf-8");
                	m_HttpFormOutputStream.write(stArgument.concat("&"));
                }
                // Drops the "&" left after the last argument; the buffer already holds at least
                // the method, path and "?", so the rewind cannot fail here.
                m_HttpFormOutputStream.rewind(1);
            }
            
            // For example, 1.1F prints as "1.1" and 1.0F as "1.0".
            m_HttpFormOutputStream.write(" HTTP/" + Float.toString(m_fHttpVersion) + "\r\n");


            /*
             * ------- Now Add All Default Headers -----------
             */
            // Remove Undefined Headers As necessary
            if( (m_stMethod.equals("GET") == true) && (m_Arguments.isEmpty() == false) ) {
                // GET carries its arguments in the uri and has no body, so a length left over from
                // an earlier POST must not be sent.
                m_RequestHeaders.remove("content-length");
                // add form encoded headers
                m_RequestHeaders.put("content-type", "application/x-www-form-urlencoded");
                m_RequestHeaders.put("content-encoding", "utf-8");
            }

            // Standard Headers for Get and Post
            m_RequestHeaders.put("user-agent", "tqserverconnection");
            m_RequestHeaders.put("accept", "text/xml");
            m_RequestHeaders.put("client-configuration", m_stClientConfiguration);

            // write the Host number in hostname:port format (required in http 1.1)
            if(m_fHttpVersion >= 1.1F){
                // setVersion limits the version to 0.9..1.1, so only 1.1 reaches this branch.
                m_RequestHeaders.put("host", m_stHost + ":" + Integer.toString(m_nPort));
            }

            if(m_stMethod.equals("POST")){
                // add the xml argument body headers
                m_RequestHeaders.put("content-type", "text/xml");
                m_RequestHeaders.put("content-encoding", "utf-8");

                // this is where the xml body is generated
                if(m_Arguments.size() != 0){
                    try{
                        DocumentBuilder docBuilder = DocumentBuilderServer.getDocumentBuilder(false);
                        // Create a new document
                        Document doc = docBuilder.newDocument();
                        Element rootTag = doc.createElement("TQServerExtensionArguments");
                        doc.appendChild(rootTag);

                        int nArg = 0;
                        for(ListIterator arguments = m_Arguments.listIterator(0); arguments.hasNext(); nArg++) {
                            String stArgument = (String) arguments.next();
                            Element argumentTag = doc.createElement("Argument");
                            rootTag.appendChild(argumentTag);
                            CDATASection argumentText = doc.createCDATASection(stArgument);
                            argumentTag.appendChild(argumentText);
                        }

                        Element argumentCountTag = doc.createElement("Argument-Count");
                        rootTag.appendChild(argumentCountTag);
                        // nArg ends equal to the number of Argument elements appended above.
                        Text argumentCountText = doc.createTextNode(String.valueOf(nArg));
                        argumentCountTag.appendChild(argumentCountText);

                        // dump xml to m_BodyStream
                        TreeToXML ttxml = new TreeToXML(doc, 1.0F, true);
                        // With arguments present, anything the caller wrote through
                        // getOutputStream() is discarded and replaced by the xml body.
                        m_BodyStream.reset();
                        ttxml.write(m_BodyStream);

                    } catch(ParserConfigurationException e) {
                        // Rethrown as IOException so the message reaches fp_stErrorString through
                        // the catch below.
                        throw new IOException("ParserConfigurationException in client while sending(POST): " + e.getMessage());
                    }
                }
                // Counts UTF-8 bytes, not characters. A POST with no arguments still gets this
                // header, 0 for an empty body.
                m_RequestHeaders.put("content-length", Integer.toString(m_BodyStream.size()));
            }

            // Write Any Headers
            if( (false == m_RequestHeaders.isEmpty()) && (m_fHttpVersion >= 1.0F) ){
                for(Enumeration attr = m_RequestHeaders.keys(); attr.hasMoreElements();) {
                    String attr1 = (String)attr.nextElement();
                    m_HttpFormOutputStream.write(attr1 + ": " + m_RequestHeaders.get(attr1)+"\r\n");
                }
            }

            /*
             * ------- Request Body -----------
             */
            m_HttpFormOutputStream.write("\r\n");

            // Only POST sends m_BodyStream; bytes written there for other methods are ignored.
            if(m_stMethod.equals("POST")){
                m_BodyStream.writeTo(m_HttpFormOutputStream);
            }

            // adjust request if this communication is part of a web relay session
            if(IsRelay){
                // hex encode the whole request as the relay body
                String hexRequest = StringConverter.byteToHex(m_HttpFormOutputStream.toByteArray()) + "\r\n\r\n";

                // Build Request
                String relayHeader = "POST " + TQServerConnection.sm_TQProperties.getString("WebRelayPath") + " HTTP/1.0\r\n";
                relayHeader += "Content-Type: application/x-www-form-urlencoded\r\n";
                // 10 covers the "Session=" prefix (8 chars) plus its CRLF; for example, a 32-char
                // SessionID and a 50-byte request give 104 hex chars + 4, so 108 + 10 + 32 = 150.
                int nRelayHeaderSize = hexRequest.length() + 10 + TQServerConnection.SessionID.length();
                relayHeader += "Content-Length: " + Integer.toString(nRelayHeaderSize) + "\r\n\r\n";

                // Body Data
                relayHeader += "Session=" + TQServerConnection.SessionID + "\r\n";

                // Reset Output Stream
                m_HttpFormOutputStream.reset();
                m_HttpFormOutputStream.write(relayHeader + hexRequest);
            }

            // Write to Socket
            m_HttpFormOutputStream.writeTo(m_SocketOutputStream);
            m_SocketOutputStream.flush();

            // Some Logging
            if( (true == TQDebug.bLogging) && (true == TQDebug.TQLogger.isLoggable(Level.FINEST)) ){
                TQDebug.TQLogger.finest("--> REQUEST TRANSACTION DUMP for TQServer");
                // Runs after the relay branch, so the dump shows the bytes actually written to the
                // socket.
                TQDebug.TQLogger.finest(m_HttpFormOutputStream.toString("utf-8"));
                TQDebug.TQLogger.finest("--> END REQUEST TRANSACTION DUMP for TQServer");
            }
            bOK = true;
        } catch(SocketException e) {
            fp_stErrorString.append("write failure on port " + m_Socket.getLocalPort() + " - " + e.getMessage());
        } catch(IOException e) {
            fp_stErrorString.append(e.getMessage());
        }
        return bOK;
    }

    /**
     * binds this object to fp_Socket
     *
     * @param fp_Socket (a valid http compatible socket connection)
     * @throws IOException
     */
    public void bind(Socket fp_Socket) throws IOException {
        m_Socket = fp_Socket;
        m_SocketOutputStream = fp_Socket.getOutputStream();
    }

    /**
     * used for clearing and unbinding for fatal error conditions
     * @throws IOException
     */
    public void unBind() throws IOException {
        // Does nothing if the request is not bound, so repeated calls are harmless.
        if(m_SocketOutputStream != null) {
            m_SocketOutputStream.close(); // good bye
            m_SocketOutputStream = null;
            m_Socket = null;
        }
    }

    // outputstream-like access to the request body
    public OutputStream getOutputStream() throws IOException {return m_BodyStream;}

    // request header manipulation
    public Hashtable getRequestHeaders()                 { return new Hashtable(m_RequestHeaders); }
    public void clearRequestHeaders()                    { m_RequestHeaders.clear(); }
    public String getRequestHeader(String fp_stKey)      { return (String)m_RequestHeaders.get(fp_stKey); }
    public void removeRequestHeader(String fp_stKey)     { m_RequestHeaders.remove(fp_stKey); }
    public void setRequestHeader(String fp_stKey, String fp_stValue) {m_RequestHeaders.put(fp_stKey, fp_stValue);}

    // arguments manipulation
    public void ClearArguments()                                         throws IOException { m_Arguments.clear(); }
    public void removeArgument(int fp_nIndex)                            { m_Arguments.remove(fp_nIndex); }
    public String getArgument(int fp_nIndex)                             { return (String)m_Arguments.get(fp_nIndex); }
    public void addArgument(String fp_stName, String fp_stValue)         {
        String stArgument = fp_stName + "=" + fp_stValue;
        m_Arguments.add(stArgument);
    }
    public void replaceArgument(int fp_nIndex, String fp_stName, String fp_stValue){
        String stArgument = fp_stName + "=" + fp_stValue;
        // An out-of-range index throws here before anything is added.
        m_Arguments.remove(fp_nIndex);
        m_Arguments.add(fp_nIndex, stArgument);
    }
    public void insertArgument(int fp_nIndex, String fp_stName, String fp_stValue){
        String stArgument = fp_stName + "=" + fp_stValue;
        m_Arguments.add(fp_nIndex,stArgument);
    }
    public int getArgumentsCount()                                       { return m_Arguments.size(); }

    // Method getters and setters (GET, POST, etc)
    public String getMethod()                                            { return m_stMethod; };
    public void setMethod(String fp_stMethod)                            { m_stMethod = fp_stMethod; };

    // URI manipulation
    public void setPath(String fp_stPath)                                { m_stPath=fp_stPath; };
    public String getPath()                                              { return m_stPath;};

    // Host Info
    public void setHost(String fp_stHost)                                { m_stHost = fp_stHost; }
    public void setClientConfiguration(String fp_stClientConfiguration){
        // A null configuration is sent as "Unknown".
        if(fp_stClientConfiguration != null)
            m_stClientConfiguration = fp_stClientConfiguration; else
            m_stClientConfiguration = "Unknown";
    }

    public String getClientConfiguration() {return m_stClientConfiguration;};
    public String getHost()                                              { return m_stHost; };
    public void setPort(int fp_nPort)                                    { m_nPort = fp_nPort; }
    public int getPort()                                                 { return m_nPort; }

    // Version
    public void setVersion(float fp_fVersion){ if((fp_fVersion >= 0.9F) && (fp_fVersion <= 1.1F)) 
                                                    m_fHttpVersion = fp_fVersion; }
    public float getVersion()                   { return m_fHttpVersion; }

};

//---End Public---
