/*
 * Opens TCP client sockets and exchanges single lines of text over them. connect resolves the host
 * and applies one timeout in milliseconds to both connecting and reading, with 0 meaning no limit;
 * it returns null on any failure. sendMessage and sendAndReceive build on connect, opening one
 * connection per call and closing it before they return.
 */
package norderia.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketUtils {
	
	public static Socket connect(String hostName, int port, int timeOut) {
    	try{
	    	Socket sock = new Socket();
	        sock.connect(new InetSocketAddress(InetAddress.getByName(hostName), port), timeOut);
	        sock.setSoTimeout(timeOut);
	        return sock;
    	} catch(Exception e) {}
    	
    	return null;
    }
	
	public static Socket connect(String hostName, int port) {
		return connect(hostName, port, 0);
	}
	
	public static void closeSocket(Socket socket) {
		try {
			socket.close();
		} catch (Exception e) {}
	}
	
	public static boolean sendMessage(String hostName, int port, String message, int timeOut) {
		Socket socket = connect(hostName, port, timeOut);
		if (socket == null) {
			return false;
		}
		
		PrintWriter out = null;
		
		try {
			// Auto-flush is on, so println sends the message at once. Closing the writer also
			// closes the socket's stream and, with it, the socket.
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
			out.println(message);
			// PrintWriter keeps a write error to itself until asked.
			if (out.checkError()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (out != null) {
				out.close();
			}
		}
		
		// The socket is already closed by the writer, and a repeated close has no effect.
		closeSocket(socket);
		return true;
	}
	
	public static boolean sendMessage(String hostName, int port, String message) {
		return sendMessage(hostName, port, message, 0);
	}
	
	public static String sendAndReceive(String hostName, int port, String message, int timeOut) {
		Socket socket = connect(hostName, port, timeOut);
		if (socket == null) {
			return "";
		}
		
		BufferedReader in = null;
		PrintWriter out = null;
		String receivedMessage = "";
		
		try {
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			out.println(message);
			
			// Only the first line of the reply is read. If the peer closes without sending a line,
			// readLine gives null, and null is returned.
			receivedMessage = in.readLine();
		} catch (Exception e) {
			// A read timeout raises an exception here and so also returns "".
			return "";
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
			}
			if (out != null) {
				out.close();
			}
		}
		
		closeSocket(socket);
		return receivedMessage;
	}
	
	public static String sendAndReceive(String hostName, int port, String message) {
		return sendAndReceive(hostName, port, message, 0);
	}
}
