package tq.TQServerConnection.HttpForm;

/** 
 * Definitions specific to the HTTP protocol
 *
 */
public class HTTP
{
  //Default location of compiled classes or equivalent
  public static final String CLASS_BIN = "/class-bin/";
  /**
   * This concatenates to "/class-bin/tq.TQServer.Extensions.", and the trailing dot leaves it
   * ready for a name to be appended.
   */
  public static final String TYPEQUICK_BIN = CLASS_BIN + "tq.TQServer.Extensions.";

  //------Request Method (incomplete)----
  public static final String METHOD_GET = "GET";
  public static final String METHOD_POST = "POST";
  public static final String METHOD_HEAD = "HEAD";
  //Add other methods as necessary

  //--------Client Type------
  public static final String CLIENT_AS_STANDALONE_APPLICATION = "StandAlone";
  public static final String CLIENT_AS_NETWORKED_APPLICATION = "Networked";
  public static final String CLIENT_AS_APPLET = "Browser";
  public static final String CLIENT_AS_UNKNOWN = "Unknown";

  //--------Network Addressing------
  public static final String LOCAL_UNICAST_IPADDRESS = "127.0.0.1";

  //--------Headers-----------
  public static final String HEADER_CLIENT_CONFIGURATION = "client-configuration";
  public static final String HEADER_ACCEPT = "accept";
  public static final String HEADER_USER_AGENT = "user-agent";
  public static final String HEADER_CONTENT_LENGTH = "content-length";
  public static final String HEADER_CONTENT_TYPE = "content-type";
  public static final String HEADER_CONTENT_ENCODING = "content-encoding";
  public static final String HEADER_DATE = "date";
  public static final String HEADER_EXPIRES = "expires";
  public static final String HEADER_LAST_MODIFIED = "last-modified";

  public static final String HEADER_HOST = "host";

  public static final String HEADER_EXCEPTION_MESSAGE = "exception-message";
  public static final String HEADER_EXCEPTION_CODE = "exception-code";

  public static final String HEADER_VALUE_TYPEQUICK_CLIENT = "tqserverconnection";

  public static final String HEADER_TQSERVER = "Typequick Database Server";
  public static final String HEADER_TQSERVER_STATUS = "TQServer Status";

  public static final String HEADER_VALUE_TQSERVER_VERSION = "1.0";

  /**
   * This evaluates to "Typequick Database Server/1.0".
   */
  public static final String SERVER_INFO = HEADER_TQSERVER + "/" + HEADER_VALUE_TQSERVER_VERSION;

  //--------Protocol Values----------
  public static final int DEFAULT_UNICAST_PORT = 4774;

  /**
   * 255 is the largest IP TTL, so network multicasts are not limited by hop count. The
   * single-machine value of 10 keeps packets to at most ten hops.
   */
  public static final int DEFAULT_NETWORK_MULTICAST_TTL = 255;
  public static final int DEFAULT_SINGLEMACHINE_MULTICAST_TTL = 10;
  public static final int DEFAULT_MULTICAST_PORT = 2001;
  public static final String DEFAULT_MULTICAST_IPADDRESS = "239.40.87.2";

  public static final String DEFAULT_REQUEST_METHOD = METHOD_POST;
  public static final String DEFAULT_REQUEST_PATH = "/";

  public static final float DEFAULT_HTTP_VERSION = 1.1f;

  /**
   * The reference is qualified as HTTP.STATUS_OKAY because a simple-name forward reference to a
   * static field declared later would not compile. It is a constant, so the value is 200.
   */
  public static final int DEFAULT_RESPONSE_CODE = HTTP.STATUS_OKAY;
  public static final String DEFAULT_RESPONSE_MESSAGE = "OK";

  
  public static final String DEFAULT_AGENT = HEADER_VALUE_TYPEQUICK_CLIENT;

  //Five Minute keep alive
  public static final int DEFAULT_KEEP_ALIVE_INTERVAL = 1000 * 60 * 5;

  //Infinite locate server timeout
  public static final int DEFAULT_LOCATE_SERVER_TIMEOUT = 0;

  //Three Minute locate server timeout (should be more or eqaul to default UDP socket read timeout)
  public static final int DEFAULT_SILENT_LOCATE_SERVER_TIMEOUT = 1000 * 60 * 3;

  //Twenty second (20,000 ms) socket open timeout
  public static final int DEFAULT_TCP_SOCKET_OPEN_TIMEOUT = 20000;

  //One minute socket read timeout
  public static final int DEFAULT_TCP_SOCKET_READ_TIMEOUT = 60000;

  //Ten second (10,000 ms) socket read timeout
  public static final int DEFAULT_UDP_SOCKET_READ_TIMEOUT = 10000;

  //Maximum number of transaction attempts
  public static final int DEFAULT_MAX_TRANSACTION_ATTEMPTS = 2;

  //--------Content Methods----------
  public static final String MIME_FORMAT_URLENCODED = "application/x-www-form-urlencoded";
  public static final String MIME_FORMAT_TEXTXML = "text/xml";
  public static final String MIME_FORMAT_TEXTPLAIN = "text/plain";
  public static final String MIME_FORMAT_TEXTHTML = "text/html";

  //--------Content Charsets----------
  public static final String CHARSET_US_ASCII = "us-ascii";
  public static final String CHARSET_UTF8 = "utf-8";

  //--------Response Status Code----------
  //Successful Actions
  public static final int STATUS_OKAY = 200;
    public static final int STATUS_NO_CONTENT = 204;
  //Calling function should redirect response
  public static final int STATUS_MOVED_PERMANENTLY = 301;
  public static final int STATUS_MOVED_TEMPORARILY = 302;
  //Call Function probably made an error
  public static final int STATUS_BAD_REQUEST = 400;
  public static final int STATUS_FORBIDDEN = 403;
  public static final int STATUS_NOT_FOUND = 404;
  public static final int STATUS_NOT_ALLOWED = 405;
  //Server Errors
  public static final int STATUS_INTERNAL_ERROR = 500;
  public static final int STATUS_NOT_IMPLEMENTED = 501;
  //TypeQuick defined error codes
  public static final int STATUS_SAX_ERROR = 4001;
  public static final int STATUS_SQL_ERROR = 4002;
  public static final int STATUS_UNSUPPORTED_ENCODING = 4003;
  public static final int STATUS_BAD_HEADER = 4004;
  public static final int STATUS_LINKAGE_ERROR = 4005;
  public static final int STATUS_CLASS_NOT_FOUND_ERROR = 4006;
  public static final int STATUS_INITIALIZER_ERROR = 4007;
  public static final int STATUS_EXTENSION_CLASS_GENERAL_ERROR = 4008;

  //add any other status codes as required.
}
