/*
 * Runs a UDP echo service that returns every datagram it receives to the address it came from. The
 * port comes from the first argument, or DEFAULT_PORT if there is none. The constructor binds the
 * socket and then enters an endless receive-and-send loop on the calling thread, so a successful
 * start never returns from main.
 */
package jc.net.udp.mirror.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class JcUdpMirrorServer
{	
	public static final int VERSION = 1;
	public static String TITLE = "JC UDP Mirror Server v"+VERSION;
	public static final int DEFAULT_PORT = 10111;
	
	private final DatagramSocket mSocket;
	
	/**
	 * Entry point. Reads the optional udp listening port argument.
	 * @param args optional listening port, defaults to DEFAULT_PORT
	 */
	public static void main(final String args[])
	{
		System.out.println(TITLE+" Parameters: [udp listening port]");
		int port = -1;
		try
		{
			if(args.length > 0)
				port = Integer.parseInt(args[0]);
			else
				port = DEFAULT_PORT;
			
			// Control stays inside this constructor for as long as the server runs.
			new JcUdpMirrorServer(port);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("Wrong number of parameters specified!");
			e.printStackTrace();
		}
		catch (NumberFormatException e) {
			System.out.println("Wrong number format of of parameter specified!");
			e.printStackTrace();
		}
		catch (SocketException e) {
			System.out.println("Could not bind to port "+port);
			e.printStackTrace();
		}
		catch (Exception e) {
			System.out.println("Unknown Exception: ");
			e.printStackTrace();
		}
	}
		
	public JcUdpMirrorServer(final int pPort) throws SocketException
	{
		mSocket = new DatagramSocket(pPort);
		System.out.println("Listening on port "+pPort);
		runMainLoop();
	}

	private void runMainLoop()
	{
		// One buffer and packet are reused for every datagram, and only one datagram is handled at
		// a time. Any datagram longer than 10240 bytes is truncated.
		final byte[] packetBuffer = new byte[10240];
		final DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
		
		// echo every received packet back to its sender
		while(true)
		{
			try {
				// This blocks until a datagram arrives, then fills the packet with its data,
				// length and sender address.
				mSocket.receive(packet);
				packet.setSocketAddress(packet.getSocketAddress());
				mSocket.send(packet);
			} 
			catch (IOException e) {
				// An I/O failure is only logged, and the loop goes on to wait for the next
				// datagram.
				System.err.println("Exception: "+e);
			}
		}
	}

}
