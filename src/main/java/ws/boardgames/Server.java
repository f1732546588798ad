/*
 * Sends a Request to the server as an HTTP GET and splits the text reply into a Vector of fields.
 * The URL comes from the chess.server system property or a built-in default, with the request's
 * query string appended, and redirects are followed. Parsing fills the static vector and buffer.
 * Each call starts a new vector, which getResults returns afterward. Fields end at '#' or a
 * newline, and a reply that starts with '@' becomes an IOException carrying the rest of the body.
 */
package ws.boardgames;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Server
{
	static StringBuffer buffer = new StringBuffer();
	static Vector vector;
	
	public static Vector getResults(Request r) throws IOException
	{
		String url = System.getProperty("chess.server");
		getViaHttpConnection((url == null ? "http://chess-server.example/server/main.php" : url)+"?"+r);
		return vector;
	}
	
	private static void DEBUG(String s)
	{
	}

	// the query carries the password, so it is left out of the log
	private static String hideQuery(String url)
	{
		if (url == null) return url;
		int q = url.indexOf('?');
		return (q < 0) ? url : url.substring(0, q);
	}
	
	private static void getViaHttpConnection(String url) throws IOException
	{
		vector = new Vector();
        HttpConnection c = null;
        InputStream is = null;
        OutputStream os = null;
        int status;
        try
        {
            status = -1;
            // The loop opens the connection again at each Location header until the status is
            // something other than 307, 302 or 301.
            while (true)
            {
                c = (HttpConnection)Connector.open(url);
                status = c.getResponseCode();
                if (status==HttpConnection.HTTP_TEMP_REDIRECT
                        ||status==HttpConnection.HTTP_MOVED_TEMP
                        ||status==HttpConnection.HTTP_MOVED_PERM)
                {
                    url = c.getHeaderField("location");
                    c.close();
                    System.out.println("Redirecting to "+hideQuery(url));
                }
                else
                {
                	if (status==HttpConnection.HTTP_NOT_IMPLEMENTED
                	    ||status==HttpConnection.HTTP_VERSION
                	    ||status==HttpConnection.HTTP_INTERNAL_ERROR
                	    ||status==HttpConnection.HTTP_GATEWAY_TIMEOUT
                	    ||status==HttpConnection.HTTP_BAD_GATEWAY) 
                	{
                		System.err.print("WARNING: Server error status ["+status+"] ");
                		System.err.println("returned for url ["+hideQuery(url)+"]");
	                	if (is!=null) is.close();
	                	// On these server error statuses the method returns without an exception
	                	// and leaves the vector empty, so callers get an empty result.
	                	return;
                	}
                	else if (status==HttpConnection.HTTP_OK) 
                	{
                		// Response OK, deal with it further down.
                		break;
                	} 
                	else 
                	{
                		throw new IOException("Response status not OK ["+status+"]");
                	}
                }
            }
            is = c.openInputStream();
           	// Clearing the shared buffer keeps leftover characters from an earlier call from being
           	// prepended to the first field.
           	buffer.setLength(0);
            int ch = is.read();
            
            if (ch==-1) 
            {
            	return;
            }

            // a leading '@' marks an error message from the server
            if (ch=='@')
            {
            	StringBuffer error = new StringBuffer();
            	while ((ch = is.read())!=-1)
            	{
            		error.append((char)ch);
            	}
            	
            	// A bare '@' with no text after it throws nothing; ch is then -1, so no fields are
            	// parsed and the vector stays empty.
            	if (error.length()>0)
            	{
            		throw new IOException(error.toString());
            	}
            }
            
            // Parsing stops at the first later '@' and ignores the rest; the reply "12#Room A"
            // yields the fields "12" and "Room A".
            while(ch!=-1 && ch!='@') 
            {
                process((char)ch);
                ch = is.read();
            }

            // Add the latest message left in buffer
            if(buffer!=null && buffer.length()!=0)
                process('\n');
        }
        finally
        {
            // Add the latest message left in buffer
            if(buffer!=null && buffer.length()!=0)
                process('\n');

            if (is!=null) is.close();
            if (c !=null) c.close();
        }
    }

    private static void process(char ch)
    {
    	DEBUG("Processing "+ch+" "+((byte)ch));
        // A separator stores the current text as one field and starts a new buffer, so two
        // separators in a row add an empty string.
        if(ch=='#' || ch=='\n')
        {
            if(buffer!=null)
            {
                vector.addElement(buffer.toString());
                buffer = new StringBuffer();
            }
        }
        else
        {
            if(buffer!=null)
            {
                buffer.append(ch);
            }
            else
            {
                buffer = new StringBuffer();
                buffer.append(ch);
            }
        }
    }

    private static void process(byte[] b)
    {
    	for(int i=0; i<b.length; i++)
    	{
    	    process((char)b[i]);
    	}
    }
}
