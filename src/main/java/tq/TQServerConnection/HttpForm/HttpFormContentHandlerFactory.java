/*
 * Chooses the response parser by MIME type. text/xml or text/html, in any letter case, gets a new
 * handler; anything else, including null, gets null.
 */
package tq.TQServerConnection.HttpForm;

public class HttpFormContentHandlerFactory
{
	public static HttpFormContentHandler createContentHandler(String fp_stMimeType)
	{
		if ((null!=fp_stMimeType) && ((fp_stMimeType.equalsIgnoreCase("text/xml")) || (fp_stMimeType.equalsIgnoreCase("text/html"))))
		{
			return (new HttpFormContentHandler());
		}
		else
		{
			return (null);
		}
	}
}
