/*
 * Reads text lines from a byte array held in memory, such as a received datagram, and records how
 * many bytes each line used, terminator included. Each readLine call resets that count and
 * getTrueLineLength reports it afterwards, so the caller knows how far the stream advanced.
 */
package tq.TQServerConnection.TQServerFinder;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Byte array input stream over datagram data that can read text lines.
 */

public class DatagramInputStream extends ByteArrayInputStream
{
	
	private int m_TrueLineLength = 0;

	public DatagramInputStream(byte[] fp_Data, int  fp_nOffset, int  fp_nLength)
	{
		super(fp_Data, fp_nOffset, fp_nLength);
	}
	
	/**
	 * Read a Line from the Datagram InputStream
	 * @return String as line read
	 * @throws IOException thrown by read
	 */
	public String readLine() throws IOException 
	{
		StringBuffer line = new StringBuffer();
		// The count covers only the line just read; it starts again on every call.
		m_TrueLineLength = 0;
	    int c;

	    while ((c = read()) != -1 && c != '\n' && c!= '\r') 
	    {
	      line.append((char) c);
	      ++m_TrueLineLength;
	    }


	    if (c != -1)
	    {
	    	// A line ended by CR LF counts two terminator bytes, so "abc\r\n" gives 5.
	    	++m_TrueLineLength;  // the EOL	
	    }

	    if (c == '\r') 
	    {
	      c = read();
	      if (c == '\n' || c == -1)
	      {
	    	  if (c != -1)
	    	  {
	    		  ++m_TrueLineLength; // added unix ver of EOL
	    	  }
	      }
	      else
	      { // mac style 
	    	  // After a lone CR, this steps the inherited pos cursor back over the byte just read,
	    	  // so the next readLine starts with it.
	    	  --pos;
	      }
	    }
		
		return (c == -1 && line.length() == 0) ? null : line.toString();
	}
	
	
	public int getTrueLineLength()
	{
		return m_TrueLineLength;
	}

}// DatagramInputStream
